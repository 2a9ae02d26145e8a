package com.garrotor.droid.journalcourier.v2.paywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrotor.capi.Locale;
import com.garrotor.capi.RegistrationListener;
import com.garrotor.capi.UserPreferences;
import com.garrotor.capi.VerveError;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.paywall.dispatch.DispatchPaywallHandler;
import com.garrotor.droid.journalcourier.v2.paywall.dispatchsyncronex.DispatchSolroraPaywallHandler;
import com.garrotor.droid.journalcourier.v2.paywall.evteno.EvteNoPaywallHandler;
import com.garrotor.droid.journalcourier.v2.paywall.gristmill.GristmillPaywallHandler;
import com.garrotor.droid.journalcourier.v2.paywall.lee.StLouisPaywallHandler;
import com.garrotor.droid.journalcourier.v2.paywall.quadevia.QuadeviaPaywallHandler;
import com.garrotor.droid.journalcourier.v2.paywall.solrora.SolroraPaywallHandler;
import com.garrotor.droid.journalcourier.v2.paywall.townnews.TownNewsPaywallHandler;
import com.garrotor.droid.journalcourier.v2.paywall.wehco.WehcoPaywallHandler;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.CapiService;
import standin.StandInServer;
import testsupport.Await;

/** PaywallUtils picks the paywall handler from the content API's "paywall" user preference. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VerveApplication.class)
public class PaywallUtilsTest {

    private UserPreferences prefs;

    @Before
    public void register() throws Exception {
        StandInServer.start().service(CapiService.class);
        VerveApplication app = (VerveApplication) RuntimeEnvironment.getApplication();
        final Object[] outcome = new Object[1];
        app.getCAPI().register(new Locale("journalcourier", "Journal Courier", 1, null), new RegistrationListener() {
            @Override
            public void onRegistrationFinished() {
                outcome[0] = Boolean.TRUE;
            }

            @Override
            public void onRegistrationFailed(VerveError error) {
                outcome[0] = error;
            }

            @Override
            public void onRegistrationLocaleNeeded(List<Locale> locales) {
                outcome[0] = locales;
            }
        });
        Await.until("registration", () -> outcome[0] != null);
        assertEquals(Boolean.TRUE, outcome[0]);
        prefs = app.getCAPI().getUserPreferences();
    }

    private PaywallHandler handlerFor(String paywall, String... settings) {
        prefs.setValue(PaywallUtils.PAYWALL_KEY, paywall);
        for (int i = 0; i < settings.length; i += 2) {
            prefs.setValue(settings[i], settings[i + 1]);
        }
        return PaywallUtils.createPaywallHandler();
    }

    @Test
    public void eachPaywallIdWithItsSettingsGivesItsHandler() {
        assertTrue(handlerFor("solrora", "solrora_authorize_url", "http://localhost/a",
                "solrora_sign_in_url", "http://localhost/s", "solrora_password_url", "http://localhost/p")
                instanceof SolroraPaywallHandler);
        assertTrue(handlerFor("technavia", "quadevia_app_id", "app") instanceof QuadeviaPaywallHandler);
        assertTrue(handlerFor("gristmill", "gristmill_paywall_app_id", "app", "gristmill_paywall_host", "http://localhost")
                instanceof GristmillPaywallHandler);
        assertTrue(handlerFor("evteno", "evteno_zoneuuid", "zone-news") instanceof EvteNoPaywallHandler);
        assertTrue(handlerFor("stl", "stl_paywall_solrora_url", "u", "stl_paywall_solrora_company", "c",
                "stl_paywall_solrora_property", "p", "stl_paywall_blox_url", "b", "stl_paywall_blox_key", "k",
                "stl_paywall_blox_secret", "s") instanceof StLouisPaywallHandler);
        assertTrue(handlerFor("wehco", "wehco_authentication_url", "u", "wehco_registration_url", "r",
                "wehco_pub_group", "g", "wehco_free_page_views", "3") instanceof WehcoPaywallHandler);
        assertTrue(handlerFor("dispatch", "dispatch_pw_base_url", "b", "dispatch_pw_register_url", "r",
                "dispatch_pw_forgot_password_url", "f", "dispatch_pw_contact_support_url", "c",
                "dispatch_pw_privacy_policy_url", "p", "dispatch_pw_subscribe_url", "s",
                "dispatch_pw_product_name", "n") instanceof DispatchPaywallHandler);
        assertTrue(PaywallUtils.isPaywallConfigured());
    }

    @Test
    public void aMissingSettingOrUnknownIdGivesTheOpenDefault() {
        assertTrue(handlerFor("evteno", "evteno_zoneuuid", " ") instanceof DefaultPaywallHandler);
        assertFalse(PaywallUtils.isPaywallConfigured());
        assertTrue(handlerFor("no-such-paywall") instanceof DefaultPaywallHandler);
    }

    @Test
    public void townNewsAndDispatchSolroraTakeTheirSettingsChainedInThePreference() {
        assertTrue(handlerFor("town-news") instanceof DefaultPaywallHandler);
        assertTrue(handlerFor("town-news, api=http://localhost/tn, key=k, secret=s") instanceof TownNewsPaywallHandler);
        assertTrue(handlerFor("dispatch-solrora, authorization_url=http://localhost/a, login_url=http://localhost/l")
                instanceof DefaultPaywallHandler);
        assertTrue(handlerFor("dispatch-solrora, authorization_url=http://localhost/a, login_url=http://localhost/l, "
                + "forgot_my_password_url=http://localhost/f") instanceof DispatchSolroraPaywallHandler);
    }

    @Test
    public void chainedOptionsAreHandedToTheHandler() {
        PaywallHandler handler = handlerFor("evteno, premium=1, photo=1, video=0, free=4, reset=monthly",
                "evteno_zoneuuid", "zone-news");
        assertEquals("handleIsPremium: true, showOnPhotoGallery: true, showOnVideoGallery: false, "
                + "freeViewsCount: 4, reset: monthly", handler.toString());
    }
}
