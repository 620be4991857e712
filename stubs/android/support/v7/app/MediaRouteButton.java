// Stand-in for the support MediaRouteButton (a device): a plain button; a click toggles between the TV and the default route.
package android.support.v7.app;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.List;

public class MediaRouteButton extends Button {
    private MediaRouteSelector selector;
    private final MediaRouter.Callback callback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            refresh();
        }
    };

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Cast");
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.GRAY);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        // Where the support button opens a route chooser or controller dialog, this click switches
        // the route itself with no dialog, and it always returns true.
        if (selector != null) {
            MediaRouter router = MediaRouter.getInstance(getContext());
            List<MediaRouter.RouteInfo> routes = router.getRoutes();
            // default -> last route (the TV, if discovered); otherwise back to the default route
            router.selectRoute(routes.get(router.getSelectedRoute().isDefault() ? routes.size() - 1 : 0));
        }
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        MediaRouter.getInstance(getContext()).addCallback(selector, callback, 0);
        refresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MediaRouter.getInstance(getContext()).removeCallback(callback);
    }

    private void refresh() {
        boolean connected = !MediaRouter.getInstance(getContext()).getSelectedRoute().isDefault();
        setBackgroundColor(connected ? Color.rgb(0x19, 0x76, 0xD2) : Color.GRAY);
    }
}
