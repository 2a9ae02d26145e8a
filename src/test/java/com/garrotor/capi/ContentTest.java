package com.garrotor.capi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import standin.StandInServer;

public class ContentTest extends CapiTestCase {

    @Test
    public void theHierarchyHoldsTheSections() throws Exception {
        DisplayBlock root = hierarchy();

        assertEquals("Journal Courier", root.getName());
        assertEquals("Top Stories", root.getDisplayBlocks().get(0).getName());
        assertTrue(root.getDisplayBlocks().get(0).isDisplayDefault());
        assertEquals("#1B5E20", block(root, 1003).getBlockBackgroundColor());
        assertEquals("Photo", block(root, 1010).getContentType());
        assertTrue(block(root, 1045).getXmlUrl().startsWith("wlappurl://wdtweather?latitude="));
        assertEquals(1040, block(root, 1045).getParentId());

        DisplayBlock breaking = block(root, 1020);
        assertTrue(breaking.isBreaking());
        api.getContent(new ContentRequest(breaking), recorder);
        assertEquals("Downtown water main break closes Superior Avenue",
                recorder.<ContentResponse>result().getItemAt(0).getTitle());

        // a second load comes from the database
        int requests = service.requests("api/hierarchy");
        api.getContetHierarchy(recorder);
        assertEquals(10, recorder.<DisplayBlock>result().getDisplayBlocks().size());
        assertEquals(requests, service.requests("api/hierarchy"));
    }

    @Test
    public void aSectionsStoriesArePagedAndCached() throws Exception {
        DisplayBlock top = block(hierarchy(), 1001);
        int requests = service.requests("api/contentlist/db_1001");

        api.getContent(new ContentRequest(top, 5, 0), recorder);
        ContentResponse first = recorder.result();
        assertEquals(5, first.getItemCount());
        ContentItem bridge = first.getItemAt(0);
        assertEquals("Lakefront bridge reopens after two years of repairs", bridge.getTitle());
        assertEquals("100101", bridge.getExternalId());
        assertEquals("Maria Lindqvist", bridge.getCreator());
        assertEquals(3, bridge.getCategoryKeywords().size());
        MediaItem photo = bridge.getMediaItems().get(0);
        assertEquals(StandInServer.url("/files/capi/photo1.jpg"), photo.getUrl());
        assertEquals("image/jpeg", photo.getMediaType());
        assertEquals("The reopened bridge at dawn.", photo.getCaption());
        assertEquals(640, photo.getWidth());
        assertTrue(bridge.getPlainBody().startsWith("The Lakefront bridge opened"));
        assertTrue(first.getItemAt(4).isSponsored());

        api.getContent(new ContentRequest(top, 5, 1), recorder);
        ContentResponse second = recorder.result();
        assertEquals("City council delays vote on parking rates", second.getItemAt(0).getTitle());
        assertEquals(1, second.getPageNum());

        // within the cache time the stories come from the database, both pages
        api.getContent(new ContentRequest(top, 5, 0), recorder);
        ContentResponse cached = recorder.result();
        assertEquals(requests + 2, service.requests("api/contentlist/db_1001"));
        assertEquals(10, cached.getItemCount());
        assertEquals(guids(first.getItems()), guids(cached.getItems()).subList(0, 5));
        assertEquals("The reopened bridge at dawn.", cached.getItemAt(0).getMediaItems().get(0).getCaption());
    }

    @Test
    public void withoutAnAnswerTheStoriesComeFromTheDatabaseWhereAllowed() throws Exception {
        DisplayBlock local = block(hierarchy(), 1002);
        api.getContent(new ContentRequest(local), recorder);
        recorder.result();
        service.forgetRegistrations();

        api.getContent(new ContentRequest(local), 0, recorder);
        assertEquals("jc-1002-01", recorder.<ContentResponse>result().getItemAt(0).getGuid());
        ContentRequest online = new ContentRequest(local);
        online.setAllowOffline(false);
        api.getContent(online, 0, recorder);
        assertEquals(VerveError.Cause.NetworkConnectionError, recorder.<VerveError>error().getCause());
    }

    @Test
    public void highlightedBlocksComeWithTheMainBlockInOneRequest() throws Exception {
        DisplayBlock top = block(hierarchy(), 1001);
        int requests = service.requests("api/multilist");

        api.getContentWithHighlight(new ContentRequest(top, 10, 0), recorder);
        ContentResponse response = recorder.result();
        assertEquals(requests + 1, service.requests("api/multilist"));
        assertEquals(10, response.getItemCount());
        List<ContentItem> highlights = response.getHighlightedItems();
        assertEquals(2, highlights.size());
        assertEquals("Sports Extra", highlights.get(0).getTitle());
        assertEquals(3, highlights.get(0).getHighlightPosition());
        assertFalse(highlights.get(0).isStaticHighlight());
        assertEquals("AccuWeather", highlights.get(1).getTitle());
        assertEquals(5, highlights.get(1).getHighlightPosition());
        assertTrue(highlights.get(1).isStaticHighlight());
        assertEquals(1041, highlights.get(1).getDisplayBlockId());
    }

    @Test
    public void aFullCacheStillTakesAFileWhenTheOldestCannotBeDeleted() throws Exception {
        File dir = new File(app.getCacheDir(), "limited");
        File old = new File(dir, "old");
        assertTrue(old.mkdirs());
        Files.write(new File(old, "kept").toPath(), new byte[] {1});
        FileCache cache = new FileCache(dir, 1);

        FutureTask<InputStream> put = new FutureTask<InputStream>(
                () -> cache.put("new", new ByteArrayInputStream(new byte[] {2})));
        Thread putter = new Thread(put);
        putter.setDaemon(true);
        putter.start();
        put.get(10, TimeUnit.SECONDS).close();
        assertTrue(cache.getFile("new").exists());
    }
}
