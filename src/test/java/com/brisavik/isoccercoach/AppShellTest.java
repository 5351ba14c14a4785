package com.brisavik.isoccercoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppShellTest extends AppRunner {

    @Test
    public void signInOpensTheDrawerWithTheAccountStored() {
        NavDrawerActivity drawer = signIn();
        Session session = Session.getInstance(drawer);
        assertEquals(7, session.accountId);
        assertEquals("U12 Strikers", session.currentTeamName);
        assertTrue(session.csrfToken.length() > 0);
    }
}
