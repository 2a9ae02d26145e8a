/*
 * Stand-in for mediarouter-v7's MediaRouter. It knows the routes that providers publish; on this host no cast
 * receiver publishes one, so only the device's own (default) route is there. Routes added with
 * {@link #addRoute} are announced to the callbacks whose selector they match.
 */
package android.support.v7.media;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouter {

    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;

    private static MediaRouter instance;

    private final List<RouteInfo> routes = new ArrayList<RouteInfo>();
    private final List<Callback> callbacks = new ArrayList<Callback>();
    private final List<MediaRouteSelector> selectors = new ArrayList<MediaRouteSelector>();
    private final RouteInfo defaultRoute;
    private RouteInfo selected;

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }

    public abstract static class ControlRequestCallback {
        public void onResult(Bundle data) {
        }

        public void onError(String error, Bundle data) {
        }
    }

    /** A route; a provider answers its control requests and volume changes. */
    public static class RouteInfo {
        private final MediaRouter router;
        private final String id;
        private final String name;
        private final List<String> categories;
        private int volume;

        RouteInfo(MediaRouter router, String id, String name, List<String> categories) {
            this.router = router;
            this.id = id;
            this.name = name;
            this.categories = categories;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isDefault() {
            return this == router.defaultRoute;
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            return categories.containsAll(selector.getControlCategories());
        }

        public void select() {
            router.selectRoute(this);
        }

        public int getVolume() {
            return volume;
        }

        public void requestUpdateVolume(int delta) {
            volume = Math.max(0, volume + delta);
        }

        /** The device's own route takes no remote playback requests. */
        public void sendControlRequest(Intent intent, ControlRequestCallback callback) {
            if (callback != null) {
                callback.onError("route " + id + " does not take " + intent.getAction(), null);
            }
        }
    }

    private MediaRouter() {
        defaultRoute = new RouteInfo(this, "DEFAULT_ROUTE", "Phone",
                Collections.singletonList(MediaControlIntent.CATEGORY_LIVE_AUDIO));
        routes.add(defaultRoute);
        selected = defaultRoute;
    }

    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null) {
            instance = new MediaRouter();
        }
        return instance;
    }

    public List<RouteInfo> getRoutes() {
        return Collections.unmodifiableList(new ArrayList<RouteInfo>(routes));
    }

    public RouteInfo getSelectedRoute() {
        return selected;
    }

    public RouteInfo getDefaultRoute() {
        return defaultRoute;
    }

    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
            selectors.add(selector);
        }
    }

    public void removeCallback(Callback callback) {
        int i = callbacks.indexOf(callback);
        if (i >= 0) {
            callbacks.remove(i);
            selectors.remove(i);
        }
    }

    public void selectRoute(RouteInfo route) {
        if (route == selected) {
            return;
        }
        RouteInfo old = selected;
        selected = route;
        for (Callback callback : new ArrayList<Callback>(callbacks)) {
            callback.onRouteUnselected(this, old);
            callback.onRouteSelected(this, route);
        }
    }
}
