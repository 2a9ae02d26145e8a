package com.garrotor.capi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class SavedTest extends CapiTestCase {

    private DisplayBlock root;

    @Before
    public void loadHierarchy() throws Exception {
        root = hierarchy();
    }

    /** A section's stories; the saved lists, as the app adds them to the hierarchy, by their id alone. */
    private ContentResponse content(int blockId) throws Exception {
        DisplayBlock block = block(root, blockId);
        if (block == null) {
            block = new DisplayBlock();
            block.setId(blockId);
        }
        api.getContent(new ContentRequest(block), recorder);
        return recorder.result();
    }

    @Test
    public void aSavedStoryIsListedUntilUnsaved() throws Exception {
        ContentItem story = content(1003).getItemAt(1);
        ContentItem video = content(1011).getItemAt(0);

        api.save(story, false);
        api.save(video, true);
        ContentResponse saved = content(DisplayBlock.SAVED_STORIES_ID);
        assertEquals(1, saved.getItemCount());
        assertEquals("Cavaliers sign first-round pick", saved.getItemAt(0).getTitle());
        assertTrue(saved.getItemAt(0).isSaved());
        assertEquals("jc-1011-01", content(DisplayBlock.SAVED_VIDEOS_ID).getItemAt(0).getGuid());

        api.unsave(story, false);
        assertEquals(0, content(DisplayBlock.SAVED_STORIES_ID).getItemCount());
        assertFalse(content(1003).getItemAt(1).isSaved());
    }

    @Test
    public void aSavedPhotoIsKeptWithItsImageUntilUnsaved() throws Exception {
        MediaItem photo = content(1010).getItemAt(0).getMediaItems().get(0);
        assertEquals(2, photo.getGroupItems().size());

        api.saveMedia(photo, 80, 45, 160, 90);
        api.getMedia(recorder, true);
        List<MediaItem> photos = recorder.result();
        assertEquals(1, photos.size());
        assertEquals(photo.getUrl(), photos.get(0).getUrl());
        assertEquals("Crowds cross the Lakefront bridge on its first day open.", photos.get(0).getCaption());
        api.isMediaSaved(recorder, photo.getUrl());
        assertTrue(recorder.<Boolean>result());
        api.getFullImagePath(recorder, photo.getUrl(), 160, 90);
        assertTrue(new File(recorder.<String>result()).length() > 0);

        api.unsaveMedia(photo);
        api.getMedia(recorder, true);
        assertTrue(recorder.<List<MediaItem>>result().isEmpty());
        api.isMediaSaved(recorder, photo.getUrl());
        assertFalse(recorder.<Boolean>result());
    }
}
