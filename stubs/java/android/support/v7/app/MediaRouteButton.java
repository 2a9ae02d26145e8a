/*
 * Stand-in for mediarouter-v7's MediaRouteButton: a button that is shown only while a route other than the
 * device's own matches its selector, and that selects such a route when pressed.
 */
package android.support.v7.app;

import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

public class MediaRouteButton extends ImageButton {

    private final MediaRouter router;
    private MediaRouteSelector selector;
    private final MediaRouter.Callback callback = new MediaRouter.Callback() {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            refresh();
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            refresh();
        }
    };

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        router = MediaRouter.getInstance(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaRouter.RouteInfo route = firstRoute();
                if (route != null) {
                    route.select();
                }
            }
        });
        refresh();
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        router.removeCallback(callback);
        this.selector = selector;
        router.addCallback(selector, callback, 0);
        refresh();
    }

    private MediaRouter.RouteInfo firstRoute() {
        if (selector != null) {
            for (MediaRouter.RouteInfo route : router.getRoutes()) {
                if (!route.isDefault() && route.matchesSelector(selector)) {
                    return route;
                }
            }
        }
        return null;
    }

    private void refresh() {
        setVisibility(firstRoute() != null ? VISIBLE : GONE);
    }
}
