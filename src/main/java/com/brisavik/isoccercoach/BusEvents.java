package com.brisavik.isoccercoach;

/**
 * Events posted on the BusProvider bus.
 */
public class BusEvents {

    /**
     * Session re-read the current team's fields from the server.
     */
    public static class TeamUpdatedEvent {
    }

    /**
     * The coach made another team current.
     */
    public static class TeamChangedEvent {
    }
}
