package com.garrotor.droid.journalcourier.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.util.Pair;

import com.garrotor.capi.Locale;
import com.garrotor.capi.RegistrationListener;
import com.garrotor.capi.VerveError;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.managers.SettingsManager.CategoryLayoutMode;

import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * The deep-link parameters of the ad preview, QA preview and CSS diagnostics links, as NotificationRoutingActivity
 * hands them to the settings, and the "config sub-parameters" of the content API user preferences.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VerveApplication.class)
public class VerveUtilsTest {

    private VerveApplication app;
    private SettingsManager settings;

    @Before
    public void setUp() {
        app = (VerveApplication) RuntimeEnvironment.getApplication();
        settings = SettingsManager.getInstance();
    }

    private static ArrayList<Pair<String, String>> query(String deepLink) {
        return VerveUtils.parsePreviewUrlParameters(Uri.parse(deepLink).getQuery());
    }

    @Test
    public void adPreviewLinkParametersAreKeptInOrder() {
        ArrayList<Pair<String, String>> params = query("jc://preview?zone=home&kw=local%20news&test");
        assertEquals(Arrays.asList(Pair.create("zone", "home"), Pair.create("kw", "local news"), Pair.create("test", "")), params);

        settings.storeAdPreviewParameters(params);
        assertEquals(params.subList(0, 2), settings.getAdPreviewParameters().subList(0, 2));
        assertTrue(query("jc://preview").isEmpty());
    }

    @Test
    public void qaPreviewLinkNeedsAKnownAdUnitAndThenSetsItsMediationChain() {
        String adUnit = app.getString(R.string.qa_preview_adunit);
        String size = app.getString(R.string.qa_preview_size);
        assertFalse(VerveUtils.checkQAPreviewParameters(query("jc://qapreview?" + size + "=320x50"), app));
        assertFalse(VerveUtils.checkQAPreviewParameters(query("jc://qapreview?" + adUnit + "=popup"), app));
        ArrayList<Pair<String, String>> params = query("jc://qapreview?" + adUnit + "=banner&" + size + "=320x50&kw=x");
        assertTrue(VerveUtils.checkQAPreviewParameters(params, app));

        // QA preview off: every network of the chain is asked
        settings.setQAPreviewEnabledInChain("banner", "320x50", "dfp", false);
        assertTrue(VerveUtils.isQAPreviewAdNetworkMediationChainEnabled("banner", "320x50", "dfp"));

        settings.setQAPreviewActivated(true);
        settings.storeQAPreviewSize(params, app);
        settings.storeQAPreviewParameters(params, app);
        assertEquals(Arrays.asList("320x50"), settings.getAdunitSizes("banner"));
        assertEquals(Arrays.asList(Pair.create("kw", "x")), settings.getAQPreviewParametersForRequest("banner", "320x50"));
        // the enabled size follows its own chain, the other sizes the global one
        assertFalse(VerveUtils.isQAPreviewAdNetworkMediationChainEnabled("banner", "320x50", "dfp"));
        assertTrue(VerveUtils.isQAPreviewAdNetworkMediationChainEnabled("banner", "320x50", "verve"));
        settings.setQAPreviewGlobalEnabledInChain("verve", false);
        assertFalse(VerveUtils.isQAPreviewAdNetworkMediationChainEnabled("banner", "728x90", "verve"));
        assertTrue(VerveUtils.isQAPreviewAdNetworkMediationChainEnabled("banner", "728x90", "dfp"));
    }

    @Test
    public void cssDiagnosticsLinkSetsTheStyleSheetToPoll() {
        VerveUtils.parseCssDiagnosticsQuery(Uri.parse("jc://diagnostics?url=http://localhost/style.css&refresh=30").getQuery());

        assertEquals("http://localhost/style.css", settings.getCSSDiagnosticsUrl());
        assertEquals(30, settings.getCSSDiagnosticsRefreshTime());
        assertTrue(settings.isCSSAutoRefreshEnabled());
    }

    private void register() throws Exception {
        StandInServer.start().service(CapiService.class);
        final List<Boolean> done = new ArrayList<Boolean>();
        app.getCAPI().register(new Locale("journalcourier", "Journal Courier", 1, null), new RegistrationListener() {
            @Override
            public void onRegistrationFinished() {
                done.add(true);
            }

            @Override
            public void onRegistrationFailed(VerveError cause) {
                done.add(false);
            }

            @Override
            public void onRegistrationLocaleNeeded(List<com.garrotor.capi.Locale> locales) {
                done.add(false);
            }
        });
        Await.until("the registration", () -> !done.isEmpty());
        assertTrue(done.get(0));
    }

    @Test
    public void layoutConfigSubParameterChoosesThePhoneLayout() throws Exception {
        register();
        assertEquals(CategoryLayoutMode.THUMBNAILS, settings.getDefaultCategoryLayoutMode());

        app.getCAPI().getUserPreferences().setValue("layout_config", "Tablet=photo, PHONE = CSS");
        assertEquals("css", VerveUtils.getConfigSubParamValue("layout_config", "phone", true, true));
        assertEquals(CategoryLayoutMode.CSS, settings.getDefaultCategoryLayoutMode());

        // an entry for the other kind of device only: the phone falls back to "category_layout"
        app.getCAPI().getUserPreferences().setValue("layout_config", "tablet=summaries");
        assertEquals(CategoryLayoutMode.THUMBNAILS, settings.getDefaultCategoryLayoutMode());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void layoutConfigSubParameterChoosesTheTabletLayout() throws Exception {
        register();
        app.getCAPI().getUserPreferences().setValue("layout_config", "phone=css, tablet=summaries");

        assertEquals(CategoryLayoutMode.SUMMARIES, settings.getDefaultCategoryLayoutMode());
    }
}
