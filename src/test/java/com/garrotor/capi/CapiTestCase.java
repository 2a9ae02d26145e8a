package com.garrotor.capi;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CapiService;
import standin.StandInServer;

/** The content API as the app creates it, against the content stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class CapiTestCase {

    static final Locale EDITION = new Locale("journalcourier", "Journal Courier", 1, null);

    protected Application app;
    protected CapiService service;
    protected VerveImpl api;
    protected final Recorder recorder = new Recorder();

    @Before
    public void startApi() {
        app = RuntimeEnvironment.getApplication();
        service = StandInServer.start().service(CapiService.class);
        api = new VerveImpl(app, "journalcourier-test", "1.0");
    }

    @After
    public void closeApi() {
        api.close();
    }

    /** Registers the API for the Journal Courier edition. */
    void register() throws Exception {
        api.registerWithVerve(EDITION, recorder);
        recorder.result();
    }

    /** Registers the API and loads the hierarchy; hands back the root block. */
    DisplayBlock hierarchy() throws Exception {
        register();
        api.getContetHierarchy(recorder);
        return recorder.result();
    }

    static List<String> guids(List<ContentItem> items) {
        List<String> guids = new ArrayList<String>();
        for (ContentItem item : items) {
            guids.add(item.getGuid());
        }
        return guids;
    }

    /** The block with the id at or under a block. */
    static DisplayBlock block(DisplayBlock root, int id) {
        if (root.getId() == id) {
            return root;
        }
        for (DisplayBlock child : root.getDisplayBlocks()) {
            DisplayBlock found = block(child, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
