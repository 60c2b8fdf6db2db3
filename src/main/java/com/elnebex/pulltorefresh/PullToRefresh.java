/*
 * Adds a SwipeRefreshLayout above the Cordova web view, in the web view's parent, so that pulling
 * it reloads the current page. Setup runs once from initialize and is posted to the UI thread. The
 * layout normally stays small at the top centre. Touching it enlarges it so the pull has room, and
 * a delayed task shrinks it again after the timeout. A completed pull reloads the URL and shrinks
 * it at once. swipeLayoutIsLarge records which size was last applied and is shared by these
 * callbacks.
 */
package com.elnebex.pulltorefresh;

import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

/**
 * Adds a small SwipeRefreshLayout over the web view; pulling it reloads the current URL.
 */
public class PullToRefresh extends CordovaPlugin {
    private static String TAG = "PullToRefresh";
    private static int LAYOUT_SWIPE_REFRESH_LARGE = 1;
    private static int LAYOUT_SWIPE_REFRESH_SMALL = 2;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * 5 * 1000 = 5000 ms, the delay before an enlarged layout is shrunk back.
     */
    private static int REFRESH_TIMEOUT_MILLIS = 5 * 1000;
    /**
     * Set by setSwipeRefreshSize; while true, further touches neither re-grow the layout nor
     * schedule another shrink.
     */
    private boolean swipeLayoutIsLarge;
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        setUpPullToRefresh();
    }

    private void setUpPullToRefresh() {
        // View hierarchy and layout changes are posted to the UI thread.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Adding the layout after the web view places it last among the parent's children,
                // so it is drawn above the page.
                ViewGroup parent = (ViewGroup)webView.getView().getParent();
                swipeRefreshLayout = new SwipeRefreshLayout(cordova.getContext());
                parent.addView(swipeRefreshLayout, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

                // An empty ScrollView gives the SwipeRefreshLayout a child to track the pull
                // gesture against.
                ScrollView scrollView = new ScrollView(cordova.getContext());
                swipeRefreshLayout.addView(scrollView, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
                // setSwipeRefreshSize edits the existing layout params, so it must run after
                // addView has attached them.
                setSwipeRefreshSize(LAYOUT_SWIPE_REFRESH_SMALL);

                swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        Log.d("[PullToRefresh]", "On Refresh");
                        String currentUrl = webView.getUrl();
                        webView.loadUrlIntoView(currentUrl, false);
                        // The spinner is cleared right after the reload starts rather than when
                        // the page finishes loading.
                        swipeRefreshLayout.setRefreshing(false);
                        setSwipeRefreshSize(LAYOUT_SWIPE_REFRESH_SMALL);
                    }
                });

                // Grow the layout on touch so the pull gesture has room, then shrink it back after a timeout
                swipeRefreshLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if(!swipeLayoutIsLarge) {
                            setSwipeRefreshSize(LAYOUT_SWIPE_REFRESH_LARGE);
                            swipeLayoutIsLarge = true;
                            // A Handler created without a Looper runs on the current thread, which
                            // is the UI thread here.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Skips the shrink if onRefresh has already restored the small
                                    // size.
                                    if(swipeLayoutIsLarge) {
                                        Log.d(TAG, "Shrinking back the swipeRefreshLayout");
                                        setSwipeRefreshSize(LAYOUT_SWIPE_REFRESH_SMALL);
                                    }
                                }
                            }, REFRESH_TIMEOUT_MILLIS);
                        }
                        // Returning false leaves the event to the SwipeRefreshLayout, so the same
                        // touch can still start the pull.
                        return false;
                    }
                });
            }
        });
    }

    private void setSwipeRefreshSize(int size) {
        // Only the height changes; the width stays 48 dp in both sizes.
        int heightInDP, widthInDP = 48;
        if(size == LAYOUT_SWIPE_REFRESH_LARGE) {
            heightInDP = 130;
            swipeLayoutIsLarge = true;
        } else {
            heightInDP = 56;
            swipeLayoutIsLarge = false;
        }
        // Converts dp to pixels; at density 2.0, 130 dp becomes 260 px and 56 dp becomes 112 px,
        // and the cast truncates any fraction.
        int height = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                heightInDP,
                cordova.getActivity().getResources().getDisplayMetrics()
        );
        int width = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                widthInDP,
                cordova.getActivity().getResources().getDisplayMetrics()
        );
        // The existing params are reused so the top and centre gravity set in setup is kept.
        ViewGroup.LayoutParams layoutParams = swipeRefreshLayout.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        swipeRefreshLayout.setLayoutParams(layoutParams);
        Log.d(TAG, "Setting size to: Width="+widthInDP+" Height="+heightInDP);
    }

}
