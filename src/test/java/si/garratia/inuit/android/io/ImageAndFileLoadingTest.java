package si.garratia.inuit.android.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import si.garratia.inuit.android.util.Descriptor;
import standin.FilesService;
import standin.StandInServer;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class ImageAndFileLoadingTest {

    private Activity activity;
    private FilesService files;

    @Before
    public void setUp() {
        files = StandInServer.start().service(FilesService.class);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private BitmapDrawable loadInto(String url) throws Exception {
        final ImageView view = new ImageView(activity);
        ImageHelper.onImageView(view, url).load();
        Await.until("image shown", () -> view.getDrawable() instanceof BitmapDrawable);
        return (BitmapDrawable) view.getDrawable();
    }

    @Test
    public void imageIsDownloadedOnceThenServedFromMemoryAndDiskCache() throws Exception {
        String url = StandInServer.url("/files/photo-red.png");
        int before = files.hits("photo-red.png");

        BitmapDrawable first = loadInto(url);
        assertEquals(64, first.getBitmap().getWidth());
        assertEquals(48, first.getBitmap().getHeight());
        assertEquals(before + 1, files.hits("photo-red.png"));

        loadInto(url);
        ImageService.get(activity).onMemoryLow();
        BitmapDrawable fromDisk = loadInto(url);

        assertEquals(48, fromDisk.getBitmap().getHeight());
        assertEquals("no second download", before + 1, files.hits("photo-red.png"));
    }

    @Test
    public void fileDownloadReportsProgressAndEndsWithTheFile() throws Exception {
        final List<String> events = new ArrayList<String>();
        final File[] result = new File[1];
        FileRequest request = FileService.get(activity).createRequest(this, StandInServer.url("/files/report.txt"));
        request.addFileLoadListener(new FileRequestListener() {
            public void onFileLoaded(FileRequest r, Descriptor<File> file) {
                events.add("loaded");
                result[0] = file.getValue();
            }

            public void onFileLoadingCanceled(FileRequest r) {
                events.add("canceled");
            }

            public void onFileLoadFailed(FileRequest r, Throwable error) {
                events.add("failed " + error);
            }

            public void onFileLoadingStarted(FileRequest r) {
                events.add("started");
            }

            public void onFileLoadingProgress(FileRequest r) {
                events.add("progress");
            }
        });
        request.load();
        Await.until("download finished", () -> events.contains("loaded") || events.contains("canceled")
                || events.stream().anyMatch(e -> e.startsWith("failed")));

        assertEquals("started", events.get(0));
        assertTrue(events.toString(), events.contains("progress"));
        assertEquals("loaded", events.get(events.size() - 1));
        assertArrayEquals(Files.readAllBytes(StandInServer.data("files/report.txt").toPath()),
                Files.readAllBytes(result[0].toPath()));
    }

    @Test
    public void imageAskedForWhileLoadingIsSuspendedShowsOnceResumed() throws Exception {
        ImageService service = ImageService.get(activity);
        service.suspend();
        final ImageView view = new ImageView(activity);
        ImageHelper.onImageView(view, StandInServer.url("/files/photo-red.png?while-suspended")).load();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(Constants.LOADER_IDLE_THREAD_TIMEOUT + 1000);

        service.resume();
        Await.until("image shown", () -> view.getDrawable() instanceof BitmapDrawable);
    }
}
