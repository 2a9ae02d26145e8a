package com.garrotor.capi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import standin.StandInServer;

public class RegistrationTest extends CapiTestCase {

    @Test
    public void editionsAreListedAndTheChosenOneIsRegistered() throws Exception {
        api.getLocales(recorder);
        List<Locale> editions = recorder.result();
        assertEquals("Journal Courier", editions.get(0).getName());
        assertEquals("valley", editions.get(1).getKey());

        api.registerWithVerve(recorder);
        assertEquals(3, recorder.<List<Locale>>result().size());
        assertFalse(api.isRegistered());

        api.registerWithVerve(editions.get(1), recorder);
        assertEquals("registered", recorder.result());
        assertTrue(api.isRegistered());
        assertEquals("valley", api.getLocale().getKey());
        assertEquals("verve,dfp,adx", api.getUserPreferences().getValue("ad_mediation_chain", null));
        assertEquals(StandInServer.url("/advert/banner?b=journalcourier&p=anap"), api.getAdApi().getBaseAdUrl());
        api.getContetHierarchy(recorder);
        assertEquals("Valley Edition", recorder.<DisplayBlock>result().getName());
    }

    @Test
    public void aRefusedSignatureMakesTheClientRegisterAgain() throws Exception {
        api.setCapiStatusListener(recorder);
        register();
        int registrations = service.requests("registration");

        // the edition in use keeps its registration
        api.registerWithVerve(recorder);
        recorder.result();
        assertEquals(registrations, service.requests("registration"));

        service.forgetRegistrations();
        api.getContetHierarchy(recorder);
        assertNotNull(recorder.error());
        assertTrue(recorder.reregistrationRequired);

        api.registerWithVerve(recorder);
        recorder.result();
        assertEquals(registrations + 1, service.requests("registration"));
        api.getContetHierarchy(recorder);
        assertEquals(269443, recorder.<DisplayBlock>result().getId());
    }

    @Test
    public void anUnknownEditionIsARegistrationError() throws Exception {
        api.registerWithVerve(new Locale("atlantis", "Atlantis", 3, null), recorder);
        VerveError error = recorder.error();
        assertEquals(VerveError.Cause.RegistrationError, error.getCause());
        assertFalse(api.isRegistered());
    }
}
