package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host support (the start command and the tests that start the app): Android's part that Robolectric leaves out.
 * Each service of the app's manifest that the app starts or binds is created once, on the main looper as Android
 * does; each start reaches its onStartCommand and each bind is answered with the binder of its own onBind (one per
 * intent); the alarms they set go off when their time comes. Services of no manifest keep Robolectric's handling.
 * {@link #allowPermissionRequest} answers a runtime-permission request as a user tapping "Allow" does.
 * {@link WebEngine} is the web engine's part. Used with
 * {@code @Config(shadows = {AndroidHost.class, AndroidHost.WebEngine.class})}.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class AndroidHost extends ShadowContextImpl {

    private static Application app;
    private static final Map<ComponentName, ServiceController<? extends Service>> SERVICES =
            new HashMap<ComponentName, ServiceController<? extends Service>>();
    private static final Map<Intent.FilterComparison, IBinder> BINDERS = new HashMap<Intent.FilterComparison, IBinder>();
    private static int startId;
    private static ShadowActivity.PermissionsRequest answered;

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        ComponentName recorded = super.startService(intent);
        final ComponentName component = appService(intent);
        if (component == null) {
            return recorded;
        }
        final Intent started = new Intent(intent);
        post(() -> service(component).withIntent(started).startCommand(0, ++startId));
        return component;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, final ServiceConnection connection, int flags) {
        final ComponentName component = appService(intent);
        if (component == null) {
            return super.bindService(intent, connection, flags);
        }
        final Intent.FilterComparison bind = new Intent.FilterComparison(new Intent(intent));
        post(() -> {
            Service service = service(component).get();
            if (!BINDERS.containsKey(bind)) {
                BINDERS.put(bind, service.onBind(bind.getIntent()));
            }
            connection.onServiceConnected(component, BINDERS.get(bind));
        });
        return true;
    }

    /** The user taps "Allow" on the runtime-permission request the activity made last, if not answered yet. */
    public static void allowPermissionRequest(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
    }

    /** Destroys the services created, as Android does when the app's process ends. */
    public static void stopAll() {
        for (ServiceController<? extends Service> service : SERVICES.values()) {
            service.destroy();
        }
        SERVICES.clear();
        BINDERS.clear();
    }

    /** The component of the app's manifest that answers the intent, or null. */
    private static ComponentName appService(Intent intent) {
        Application current = RuntimeEnvironment.getApplication();
        if (current != app) {
            app = current;
            SERVICES.clear();
            BINDERS.clear();
            ShadowAlarmManager.setAutoSchedule(true);
        }
        ResolveInfo info = current.getPackageManager().resolveService(intent, 0);
        return info == null || info.serviceInfo == null ? null
                : new ComponentName(current.getPackageName(), info.serviceInfo.name);
    }

    private static ServiceController<? extends Service> service(ComponentName component) {
        ServiceController<? extends Service> service = SERVICES.get(component);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class),
                        new Intent().setComponent(component));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("the manifest names a service the app lacks: " + component, e);
            }
            // kept before its creation, which runs the main looper: the starts and binds queued meanwhile reach it
            SERVICES.put(component, service);
            service.create();
        }
        return service;
    }

    private static void post(Runnable work) {
        new Handler(Looper.getMainLooper()).post(work);
    }

    /**
     * The web engine's part: Robolectric's web views render nothing, so each page a web view is given (not a
     * javascript: call) is reported to its clients as loaded, on the main looper, as a web view does once the page
     * has loaded, on screen or not.
     */
    @Implements(WebView.class)
    public static class WebEngine extends ShadowWebView {

        @Implementation
        @Override
        protected void loadUrl(String url) {
            if (url.startsWith("javascript:")) {
                performNoPageLoadClientCallbacks();
            } else {
                performSuccessfulPageLoadClientCallbacks();
            }
            super.loadUrl(url);
        }

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
                String historyUrl) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }
}
