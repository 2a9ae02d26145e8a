package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garrotor.droid.journalcourier.v2.NavigationActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;

/**
 * Test support (the tests that run the app from its start, and the start command): a user of the app. Launches the
 * manifest's launcher activity as Android does, then taps, types and goes back on what the screen shows. Meanwhile
 * the main looper (its clock going on) and the background work run, each activity the app starts is launched over
 * the current one, one that finishes hands its result back to the one under it, which comes back to the front, and a
 * runtime-permission request is answered as a user tapping "Allow" (AndroidHost). The pages web views are given are
 * reported loaded by AndroidHost.WebEngine, which the tests name in their {@code @Config(shadows = ...)}.
 */
public final class AppUser {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack =
            new ArrayList<ActivityController<? extends Activity>>();
    private final Map<Activity, Intent> startedBy = new IdentityHashMap<Activity, Intent>();
    /** What the user went through: each activity launched, each one come back to, each start nothing answers. */
    private final List<String> path = new ArrayList<String>();

    private AppUser() {
    }

    /** Starts the stand-in server and the app, and waits for the app's main screen. */
    public static AppUser start() throws Exception {
        StandInServer.start();
        AppUser user = launch();
        user.top(NavigationActivity.class);
        return user;
    }

    /** Launches the manifest's launcher activity. */
    public static AppUser launch() throws Exception {
        AppUser user = new AppUser();
        user.open(user.app.getPackageManager().getLaunchIntentForPackage(user.app.getPackageName()));
        return user;
    }

    /** Opens the intent's activity of the manifest over the current one (the launcher, a link). */
    public void open(Intent intent) throws Exception {
        if (intent == null || !resolve(intent)) {
            throw new AssertionError("no activity of the manifest answers " + intent);
        }
        push(intent);
    }

    /** The activity in front. */
    public Activity top() {
        return controller().get();
    }

    /** The lifecycle of the activity in front, for what Android does to it besides the user (pause and resume it). */
    public ActivityController<? extends Activity> controller() {
        return stack.get(stack.size() - 1);
    }

    /** The activity in front once it is of the type. */
    public <T extends Activity> T top(Class<T> type) throws Exception {
        await(type.getSimpleName() + " in front", () -> type.isInstance(top()));
        return type.cast(top());
    }

    /** The activities launched and come back to, in order. */
    public List<String> path() {
        return path;
    }

    /** The texts the screen shows (its dialogs' after "[dialog]", a web view's page after "[web]"). */
    public List<String> texts() {
        return texts(top());
    }

    /** Waits until the screen shows all these texts. */
    public void sees(String... texts) throws Exception {
        await("the screen to show " + Arrays.toString(texts), () -> texts().containsAll(Arrays.asList(texts)));
    }

    /** Waits for a shown view with the id, on a dialog over the screen first, and returns it. */
    @SuppressWarnings("unchecked")
    public <T extends View> T view(int id) throws Exception {
        return (T) shown("a shown view " + app.getResources().getResourceEntryName(id), view -> view.getId() == id);
    }

    /** The shown views of the type on the screen. */
    public <T extends View> List<T> views(Class<T> type) {
        List<T> views = new ArrayList<T>();
        collect(top().getWindow().getDecorView(), type, views);
        return views;
    }

    /** Taps the view showing the text (or described by it), on a dialog over the screen first. */
    public void tap(String text) throws Exception {
        View[] found = new View[1];
        await("a view showing " + text, () -> (found[0] = find(text)) != null);
        tap(found[0]);
    }

    /** Taps the shown view with the id, on a dialog over the screen first. */
    public void tap(int id) throws Exception {
        tap(view(id));
    }

    /** Taps the view (or the clickable view, or the list item, it is part of). */
    public void tap(View view) throws Exception {
        View v = view;
        while (v != null && !v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        if (v == null) {
            view.performClick();
        } else if (v.hasOnClickListeners()) {
            v.performClick();
        } else {
            // as a touch does, only on an item the list lets be chosen (not on a header, say)
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            if (!(list.getAdapter() instanceof ListAdapter) || ((ListAdapter) list.getAdapter()).isEnabled(position)) {
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
            }
        }
        step();
    }

    /** Touches the view (a finger down on it). */
    public void touch(View view) throws Exception {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        step();
    }

    /** Types the texts into the shown text fields, in order, those of a dialog over the screen first. */
    public void type(String... texts) throws Exception {
        List<EditText> fields = new ArrayList<EditText>();
        for (View root : roots()) {
            collect(root, EditText.class, fields);
        }
        for (int i = 0; i < texts.length; i++) {
            fields.get(i).setText(texts[i]);
        }
        step();
    }

    /** The back key. */
    public void back() throws Exception {
        top().onBackPressed();
        step();
    }

    /** Waits for a shown web view given a page that holds the text, and returns that page. */
    public String page(String text) throws Exception {
        return shadowOf(pageView(text)).getLastLoadDataWithBaseURL().data;
    }

    /** Taps the link to the url in a shown page: the web view asks its client whether the app takes the link. */
    public void tapLink(String url) throws Exception {
        WebView page = pageView("href=\"" + url + "\"");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        step();
    }

    /** Lets the app run until the condition holds (at most 20 s). */
    public void await(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what + "; the screen shows " + texts());
            }
            step();
            Thread.sleep(20);
        }
    }

    /**
     * The main looper's clock moves on a little; an activity started is launched, a permission asked for is allowed,
     * those finished leave. True if an activity was started.
     */
    public boolean step() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            // Android's permission dialog: the user taps "Allow"
            AndroidHost.allowPermissionRequest(top());
        } else if (next != null && resolve(next)) {
            push(next);
        } else if (next != null) {
            path.add("(no activity here for " + next + ")");
        }
        while (stack.size() > 1 && top().isFinishing()) {
            ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
            done.pause().stop().destroy();
            ActivityController<? extends Activity> back = stack.get(stack.size() - 1);
            try {
                shadowOf(back.get()).receiveResult(startedBy.get(done.get()), shadowOf(done.get()).getResultCode(),
                        shadowOf(done.get()).getResultIntent());
            } catch (RuntimeException notForResult) {
                // started without asking for a result
            }
            path.add("back to " + back.get().getClass().getSimpleName());
            back.restart().resume();
        }
        return next != null;
    }

    /** The user leaves the app: each activity still there finishes and is destroyed, its views off the screen. */
    public void leave() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (!stack.get(i).get().isDestroyed()) {
                stack.get(i).get().finish();
                if (i == stack.size() - 1) {
                    stack.get(i).pause().stop();
                }
                stack.get(i).destroy();
            }
        }
        stack.clear();
    }

    /** Makes the intent explicit with the manifest's activity that answers it; false if none does. */
    private boolean resolve(Intent intent) {
        if (intent.getComponent() == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) {
                return false;
            }
            intent.setClassName(app, info.activityInfo.name);
        }
        return app.getPackageName().equals(intent.getComponent().getPackageName());
    }

    /** Launches the intent's activity over the one in front, which stops (and leaves if it is finishing). */
    private void push(Intent intent) throws Exception {
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> current = stack.get(stack.size() - 1);
            current.pause().stop();
            if (current.get().isFinishing()) {
                current.destroy();
                stack.remove(current);
            }
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        path.add(type.getSimpleName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        startedBy.put(controller.get(), intent);
        stack.add(controller);
        step();
    }

    /** The windows shown: the dialogs over the screen, the topmost first, then the screen's own. */
    private List<View> roots() {
        List<View> roots = new ArrayList<View>();
        List<Dialog> dialogs = dialogs(top());
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            roots.add(dialogs.get(i).getWindow().getDecorView());
        }
        roots.add(top().getWindow().getDecorView());
        return roots;
    }

    /** Waits for a shown view that passes the test, on a dialog over the screen first. */
    private View shown(String what, Predicate<View> test) throws Exception {
        View[] found = new View[1];
        await(what, () -> {
            List<View> views = new ArrayList<View>();
            for (View root : roots()) {
                collect(root, View.class, views);
            }
            found[0] = views.stream().filter(test).findFirst().orElse(null);
            return found[0] != null;
        });
        return found[0];
    }

    private WebView pageView(String text) throws Exception {
        return (WebView) shown("a page with " + text, view -> {
            ShadowWebView.LoadDataWithBaseURL page = view instanceof WebView
                    ? shadowOf((WebView) view).getLastLoadDataWithBaseURL() : null;
            return page != null && page.data.contains(text);
        });
    }

    /** The shown view with the text, a clickable one first, else the one it describes (an image, say). */
    private View find(String text) {
        for (View root : roots()) {
            List<View> views = new ArrayList<View>();
            collect(root, View.class, views);
            View first = null;
            for (View view : views) {
                if (text.equals(textOf(view))) {
                    if (view.isClickable()) {
                        return view;
                    }
                    first = first == null ? view : first;
                }
            }
            for (int i = 0; first == null && i < views.size(); i++) {
                first = text.equals(String.valueOf(views.get(i).getContentDescription())) ? views.get(i) : null;
            }
            if (first != null) {
                return first;
            }
        }
        return null;
    }

    /** A text view's text; the text a view that draws its own tells accessibility services. */
    private static String textOf(View view) {
        CharSequence text = view instanceof TextView ? ((TextView) view).getText()
                : view instanceof ViewGroup ? null : view.createAccessibilityNodeInfo().getText();
        return text == null ? null : text.toString().trim();
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (!view.isShown()) {
            return;
        }
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }

    /** The visible texts of the activity's window and of the dialogs shown over it. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        for (Dialog dialog : dialogs(activity)) {
            texts.add("[dialog]");
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /** The dialogs the activity shows. */
    public static List<Dialog> dialogs(Activity activity) {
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

    private static void collectTexts(View view, List<String> texts) {
        // a web view here has no height of its own (its page is not laid out): its place is its parent's
        View place = view instanceof WebView ? (View) view.getParent() : view;
        if (!view.isShown() || !place.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof WebView) {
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
                collectTexts(group.getChildAt(i), texts);
            }
        } else {
            String text = textOf(view);
            if (text != null && !text.isEmpty()) {
                texts.add(text);
            }
        }
    }
}
