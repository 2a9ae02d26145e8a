package com.garrotor.capi;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class SearchTest extends CapiTestCase {

    private DisplayBlock root;

    @Before
    public void loadHierarchy() throws Exception {
        root = hierarchy();
    }

    @Test
    public void searchFindsStoriesOnlineAndInTheLocalDatabase() throws Exception {
        api.search(new SearchRequest(root, "Bridge"), recorder);
        SearchResponse online = recorder.result();
        assertEquals(Arrays.asList("jc-1001-01", "jc-1002-04", "jc-1003-04", "jc-1010-01", "jc-1011-01"),
                guids(online.getItems()));

        // offline the search covers the stories loaded so far
        api.getContent(new ContentRequest(block(root, 1002)), recorder);
        recorder.result();
        SearchRequest offline = new SearchRequest(null, "bridge");
        offline.setSearchOffline(true);
        api.search(offline, recorder);
        assertEquals(Arrays.asList("jc-1002-04"), guids(recorder.<SearchResponse>result().getItems()));
    }

    @Test
    public void aStoryIsLookedUpByExternalIdAndByUrl() throws Exception {
        api.contentLookup(new ContentLookupRequest(root, "100302"), recorder);
        ContentLookupResponse byId = recorder.result();
        assertEquals(1, byId.getItemCount());
        assertEquals("Cavaliers sign first-round pick", byId.getItemAt(0).getTitle());
        assertEquals(1003, byId.getItemAt(0).getDisplayBlockId());

        api.contentLookup(new ContentLookupRequest(root, "https://journalcourier.example/news/mural-restored"),
                recorder);
        assertEquals("jc-1001-10", recorder.<ContentLookupResponse>result().getItemAt(0).getGuid());
    }
}
