package com.garrotor.droid.journalcourier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garrotor.droid.journalcourier.managers.PageviewHandler;
import com.garrotor.droid.journalcourier.managers.VervePageViewHandler;
import com.garrotor.droid.journalcourier.v2.chartbeat.ChartbeatPageViewHandler;
import com.garrotor.droid.journalcourier.v2.flurry.FlurryPageViewHandler;
import com.garrotor.droid.journalcourier.v2.googleanalytics.GoogleAnalyticsPageViewHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.garrotor.droid.journalcourier.v2.VerveApplication;
/** The app's config.properties names the page view handlers and the publisher the app runs with. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VerveApplication.class)
public class ConfigurationTest {

    @Test
    public void loadsTheHandlersAndPublisherTheFileNames() throws Exception {
        Configuration configuration = new Configuration();
        configuration.load();
        List<Class<?>> handlers = new ArrayList<Class<?>>();
        for (PageviewHandler handler : configuration.getPageviewHandlers()) {
            handlers.add(handler.getClass());
        }
        assertEquals(new HashSet<Class<?>>(Arrays.<Class<?>>asList(VervePageViewHandler.class,
                GoogleAnalyticsPageViewHandler.class, ChartbeatPageViewHandler.class, FlurryPageViewHandler.class)),
                new HashSet<Class<?>>(handlers));
        assertTrue(configuration.getVideoPlayHandlers().isEmpty());
        assertTrue(configuration.getPublisher() instanceof DefaultPublisher);
    }

    @Test
    public void classesThatCannotBeMadeAreLeftOut() throws Exception {
        Configuration configuration = new Configuration();
        configuration.loadPageviewHandler("no.such.Handler");
        // an interface cannot be instantiated
        configuration.loadPageviewHandler(PageviewHandler.class.getName());
        assertTrue(configuration.getPageviewHandlers().isEmpty());
        configuration.loadPublisher("no.such.Publisher");
        configuration.load();
        assertTrue(configuration.getPublisher() instanceof DefaultPublisher);
        assertEquals(4, configuration.getPageviewHandlers().size());
    }
}
