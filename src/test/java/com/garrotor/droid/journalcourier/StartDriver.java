package com.garrotor.droid.journalcourier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;
import testsupport.AndroidHost;

/**
 * The start command (mvn -Pstart test; not part of the normal test run): does the host's part of starting the app
 * and nothing more. Starts the stand-in server, launches the manifest's launcher activity, lets the main looper and
 * the background work run, follows each activity started, and when the screen has settled (or -Dstart.wait ms have
 * passed) prints its visible texts and saves it as target/screens/[activity].png. Android's part for the app's
 * services (created, started and bound with their own binders), the user's "Allow" on a runtime-permission request
 * and the web engine's page loads are AndroidHost's; an activity that finishes hands back to the one under it. With
 * -Dstart.uri=[deep link] the user then leaves the app and opens the link: the activity of the app's VIEW intent
 * filter starts from it (a link into an app never started finds no edition registered, and the app answers with its
 * error).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {AndroidHost.class, AndroidHost.WebEngine.class})
public class StartDriver {

    private static final long WAIT = Long.getLong("start.wait", 30000);
    /** Settled: nothing changed on the screen for this long (ms), on the real clock and on the app's. */
    private static final long SETTLED = 2000;
    private static final long SETTLED_CLOCK = 15000;
    /** The app's clock moves on by this much (ms) each step, five times the real time a step takes. */
    private static final long STEP = 100;

    @Test
    public void start() throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        String uri = System.getProperty("start.uri", "");
        List<String> path = new ArrayList<String>();
        List<ActivityController<? extends Activity>> started = new ArrayList<ActivityController<? extends Activity>>();
        boolean settled = run(app, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), started,
                path);
        if (!uri.isEmpty()) {
            // the link is opened on a device where the app was started before: the user leaves it, then a link in
            // another app opens it through its VIEW intent filter
            for (int i = started.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = started.get(i);
                if (!controller.get().isDestroyed()) {
                    controller.get().finish();
                    controller.pause().stop().destroy();
                }
            }
            started.clear();
            path.add("| " + uri);
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            settled = run(app, link, started, path);
        }

        Activity screen = started.get(started.size() - 1).get();
        File png = new File("target/screens/" + screen.getClass().getSimpleName() + ".png");
        save(screen, png);
        StringBuilder out = new StringBuilder("\n==== Start: ").append(String.join(" -> ", path)).append('\n');
        out.append("Screen: ").append(screen.getClass().getName())
                .append(settled ? "" : " (still changing after " + WAIT + " ms)").append('\n');
        for (String text : texts(screen)) {
            out.append("  ").append(text.replace("\n", "\n  ")).append('\n');
        }
        out.append("PNG: ").append(png.getPath()).append('\n');
        System.out.println(out);
    }

    /**
     * Launches the intent's activity, then runs the main looper and the background work and launches each activity
     * started, until nothing has changed on the screen for a while or the wait is over. False if it never settled.
     */
    private static boolean run(Application app, Intent intent, List<ActivityController<? extends Activity>> started,
            List<String> path) throws Exception {
        if (intent == null || !resolve(app, intent)) {
            throw new AssertionError("no activity of the manifest answers " + intent);
        }
        ActivityController<? extends Activity> current = launch(intent, path);
        started.add(current);
        long start = System.currentTimeMillis();
        long changed = start;
        long unchanged = 0;
        String shown = "";
        while (System.currentTimeMillis() - start < WAIT && (unchanged < SETTLED_CLOCK
                || System.currentTimeMillis() - changed < SETTLED)) {
            // the app's clock runs ahead of the real one, so that its own timeouts come within the wait
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
            unchanged += STEP;
            Thread.sleep(STEP / 5);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                // Android's permission dialog: the user taps "Allow"
                AndroidHost.allowPermissionRequest(current.get());
            } else if (next != null) {
                if (resolve(app, next)) {
                    if (current.get().isFinishing()) {
                        current.pause().stop().destroy();
                    } else {
                        current.pause().stop();
                    }
                    current = launch(next, path);
                    started.add(current);
                } else {
                    path.add("(no activity here for " + next + ")");
                }
            }
            if (current.get().isFinishing() && started.size() > 1) {
                current.pause().stop().destroy();
                started.remove(current);
                current = started.get(started.size() - 1);
                path.add("back to " + current.get().getClass().getSimpleName());
                current.restart().resume();
            }
            String texts = String.join("\n", texts(current.get()));
            if (next != null || !texts.equals(shown)) {
                shown = texts;
                changed = System.currentTimeMillis();
                unchanged = 0;
            }
        }
        return unchanged >= SETTLED_CLOCK && System.currentTimeMillis() - changed >= SETTLED;
    }

    /** Makes the intent explicit with the manifest's activity that answers it; false if none does. */
    static boolean resolve(Application app, Intent intent) {
        if (intent.getComponent() == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) {
                return false;
            }
            intent.setClassName(app, info.activityInfo.name);
        }
        return app.getPackageName().equals(intent.getComponent().getPackageName());
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> launch(Intent intent, List<String> path) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        path.add(type.getSimpleName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The visible texts of the activity's window and of the dialogs shown over it. */
    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        for (Dialog dialog : dialogs(activity)) {
            texts.add("[dialog]");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /** The dialogs the activity shows. */
    static List<Dialog> dialogs(Activity activity) {
        List<Dialog> shown = new ArrayList<Dialog>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (context != activity && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (dialog.isShowing() && context == activity) {
                shown.add(dialog);
            }
        }
        return shown;
    }

    private static void collect(View view, List<String> texts) {
        // a web view here has no height of its own (its page is not laid out): its place is its parent's
        View place = view instanceof WebView ? (View) view.getParent() : view;
        if (!view.isShown() || !place.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) {
                texts.add(text);
            }
        } else if (view instanceof WebView) {
            ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            if (page != null) {
                String text = Html.fromHtml(page.data.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", ""))
                        .toString().replaceAll("[\\s\\uFFFC]+", " ").trim();
                if (!text.isEmpty()) {
                    texts.add("[web] " + text);
                }
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        } else {
            // views that draw their text themselves tell it to accessibility services
            CharSequence text = view.createAccessibilityNodeInfo().getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
    }

    /** Draws the activity's window and the dialogs over it (dimmed behind them, centred) into a PNG. */
    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog dialog : dialogs(activity)) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            canvas.save();
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
