package com.brisavik.isoccercoach;

import com.squareup.otto.Bus;

/**
 * The one event bus of the process.
 */
public final class BusProvider {
    private static final Bus BUS = new Bus();

    public static Bus getInstance() {
        return BUS;
    }

    private BusProvider() {
    }
}
