package si.garratia.inuit.android.ui.webvideo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import si.garratia.inuit.android.log.Logger;

/**
 *
 * Android WebView fullscreen html5 video player for android API 8+
 * <br><br>
 *
 * <b>Usage:</b>
 * <code>
 * <pre><br>
 * @Override
 * protected void onResume() {
 *     super.onResume();
 *     mWebView.onActivityResume();
 * }
 *
 * @Override
 * protected void onPause() {
 *     mWebView.onActivityPause();
 *     super.onPause();
 * }
 *
 * @Override
 * protected void onDestroy() {
 *     mWebView.onActivityDestroy();
 *     super.onDestroy();
 * }
 *
 * @Override
 * public Object getSystemService(String name) {
 *     Object result = mWebView.onActivityGetSystemService(name);
 *     if (result != null) {
 *         return result;
 *     }
 *     return super.getSystemService(name);
 * }
 * </pre>
 * </code>
 *
 */
public class VideoWebView extends WebView {

    /**
     * Video chrome client instance
     */
    private VideoWebChromeClient videoWebChromeClient;

    /**
     * Video handler
     */
    private VideoHandler videoHandler;

    /**
     * Fullscreen activity context
     */
    private WeakReference<Context> fullscreenActivityContext = new WeakReference<>(null);

    /**
     * Is web view paused
     */
    private boolean paused = false;

    /**
     * Is web view destroyed
     */
    private boolean destroyed = false;

    /**
     * Context where this web view resides
     */
    private Activity activity;

    /**
     * Android WebView fullscreen html5 video player for android API 8+
     *
     * @param activity Activity where WebView resides
     */
    public VideoWebView(Activity activity) {
        // From API 19 the activity is the WebView context. Below that, the WebView gets a context
        // built from the application context, and the activity is kept in a separate field.
        super(Build.VERSION.SDK_INT >= 19 ? activity : VideoFactory.createVideoContext(activity.getApplicationContext()));
        // Assigned before init, which reads the application context through this field.
        this.activity = activity;
        init(activity);
    }

    /**
     * Dont use this constructor. DEPRICATED!!!
     *
     * @param context     The Context the view is running in, through which it can access the current theme, resources, etc.
     * @param attrs       The attributes of the XML tag that is inflating the view.
     * @param defStyle    An attribute in the current theme that contains a reference to a style resource that supplies
     *                    default values for the view. Can be 0 to not look for defaults.
     */
    protected VideoWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The super constructor runs before the throw, so these constructors, and XML inflation
        // with them, always fail.
        throw new IllegalStateException("dont use this constructor");
    }

    /**
     * Dont use this constructor. DEPRICATED!!!
     *
     * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    protected VideoWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        throw new IllegalStateException("dont use this constructor");
    }

    /**
     * Initialize everything
     *
     * @param activity Activity context where web view resides
     */
    @SuppressWarnings("deprecation")
    private void init(Activity activity) {
        // Inject web view to context if needed
        Context context = getContext();
        // A VideoContext gets a reference back to this view; other contexts are left as they are.
        if (context instanceof VideoContext) {
            ((VideoContext) context).setVideoWebView(this);
        }

        // Create appropriate video handler
        videoHandler = VideoFactory.createVideoHandler(getAppContext(), this);

        // Disable password
        if (Build.VERSION.SDK_INT <= 18) { // < 19
            // Only on API 18 and below.
            getSettings().setSavePassword(false);
        }
    }

    /**
     * Set activity context where WebView resides
     *
     * @param context Activity context where WebView resides
     */
    public void setActivityContext(Activity context) {
        activity = context;
    }

    /**
     * Get activity context where WebView resides
     *
     * @return Activity context
     */
    public Context getActivityContext() {
        return activity;
    }

    /**
     * Get context where web view resides
     *
     * @return Context
     */
    public Context getOriginalContext() {
        // Reads the same field as getActivityContext; both return null after destroy.
        return activity;
    }

    /**
     * Get application context
     *
     * @return Application context
     */
    public Context getAppContext() {
        // Throws NullPointerException once destroy has cleared the activity.
        return activity.getApplicationContext();
    }

    /**
     * Set fullscreen activity context where web view resides
     *
     * @param context Fullscreen activity context
     */
    public void setFullscreenActivityContext(Context context) {
        // A weak reference keeps the web view from holding a closed fullscreen activity in memory.
        fullscreenActivityContext = new WeakReference<>(context);
    }

    /**
     * On activity resume
     */
    public void onActivityResume() {
        videoHandler.onResume();
    }

    /**
     * On activity pause
     */
    public void onActivityPause() {
        // Finishing state and changing configurations are read from the activity, so this needs
        // the activity still set.
        onActivityPause(false, activity.isFinishing(), activity.getChangingConfigurations());
    }

    /**
     * On activity pause
     */
    public void onActivityPause(boolean isRetaining) {
        onActivityPause(isRetaining, activity.isFinishing(), activity.getChangingConfigurations());
    }

    /**
     * On activity pause
     */
    public void onActivityPause(boolean isFinishing, int changingConfiguration) {
        // Always passes isRetaining as false.
        onActivityPause(false, isFinishing, changingConfiguration);
    }

    /**
     * On activity pause
     */
    public void onActivityPause(boolean isRetaining, boolean isFinishing, int changingConfiguration) {
        videoHandler.onPause(isRetaining, isFinishing, changingConfiguration);
    }

    /**
     * On activity destroy
     */
    public void onActivityDestroy() {
        videoHandler.onDestroy();
    }

    /**
     * On activity getSystemService
     */
    public Object onActivityGetSystemService(String name) {
        // The audio service always comes from the application context, fullscreen or not. A null
        // name throws NullPointerException.
        if (name.equals(Context.AUDIO_SERVICE) && activity != null) {
            return activity.getApplicationContext().getSystemService(name);
        }

        // The window service is redirected only while in fullscreen mode and while the fullscreen
        // activity is still reachable.
        if (videoWebChromeClient != null && videoWebChromeClient.isInFullscreenVideoMode()) {
            Context fullscreenContext = fullscreenActivityContext.get();
            if (fullscreenContext != null) {
                if (name.equals(Context.WINDOW_SERVICE)) {
                    return fullscreenContext.getSystemService(name);
                }
            }
        }

        // Null tells the activity to fall back to its own getSystemService.
        return null;
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // Set valid web view client with extends to each class
        if (!(client instanceof VideoWebViewClient)) {
            // Null is rejected too, since instanceof is false for null.
            throw new IllegalStateException("client is not instance of VideoWebViewClient");
        }

        super.setWebViewClient(client);
        // The hook runs only after the client is installed on the WebView.
        onSetWebViewClientEx(client);
    }

    /**
     * This callback gets executed in <code>setWebViewClient()</code> method
     *
     * @param client WebViewClient instance
     */
    protected void onSetWebViewClientEx(WebViewClient client) {
        // Do your stuff ...
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        // Set valid web chrome client with extends to each class
        if (!(client instanceof VideoWebChromeClient)) {
            // Null throws here, so a chrome client cannot be cleared through this method.
            throw new IllegalStateException("client is not instance of VideoWebChromeClient");
        }

        // Kept so that pause and onActivityGetSystemService can check fullscreen mode.
        videoWebChromeClient = (VideoWebChromeClient) client;
        super.setWebChromeClient(client);
    }

    /**
     * Resume state of web view
     */
    @SuppressLint("NewApi")
    public void resume() {
        // Does nothing unless pauseNow recorded a pause; the state is tracked in this class.
        if (!paused) {
            return;
        }

        if (Build.VERSION.SDK_INT >= 11) { // 11
            onResume();
        } else {
            try {
                // Below API 11 onResume is called through reflection; failures are ignored, and
                // paused is still cleared.
                Method method = WebView.class.getMethod("onResume");
                method.invoke(this);
            } catch (Exception ignore) {
            }
        }

        paused = false;
    }

    /**
     * Pause state of web view
     */
    public void pause() {
        // Don't pause video if in fullscreen mode
        if (videoWebChromeClient != null && videoWebChromeClient.isInFullscreenVideoMode()) {
            // The paused flag is left unchanged, so the fullscreen video keeps playing.
            Logger.d("Pausing video web view " + hashCode() + " - CANCELED!!!");
            return;
        }

        // Normal pause
        pauseNow();
    }

    /**
     * Pause web view immediately
     */
    @SuppressLint("NewApi")
    public void pauseNow() {
        // This pauses even in fullscreen mode; pause is the method that checks for it.
        if (Build.VERSION.SDK_INT >= 11) { // 11
            onPause();
        } else {
            try {
                Method method = WebView.class.getMethod("onPause");
                method.invoke(this);
            } catch (Exception ignore) {
            }
        }

        // Set even when the reflective call failed.
        paused = true;
    }

    @Override
    public void destroy() {
        if (videoWebChromeClient != null) {
            // The chrome client is destroyed and dropped before the WebView itself.
            videoWebChromeClient.destroy();
            videoWebChromeClient = null;
        }

        super.destroy();
        destroyed = true;
        // After this, getActivityContext returns null and getAppContext and onActivityPause()
        // throw.
        activity = null;
    }

    /**
     * Is web view paused
     *
     * @return True if web view is paused
     */
    public boolean isPaused() {
        return paused;
    }

    /**
     * Is web view destroyed
     *
     * @return True if web view is destroyed
     */
    public boolean isDestroyed() {
        return destroyed;
    }
}
