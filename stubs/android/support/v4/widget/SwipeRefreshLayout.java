/*
 * Stand-in for the support library's SwipeRefreshLayout, which no registry here serves: a FrameLayout
 * that takes every touch on it and, when a touch is released at least PULL_DISTANCE_DP below where it
 * went down, shows itself refreshing and calls the listener's onRefresh(). It draws no spinner.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int PULL_DISTANCE_DP = 64;
    private OnRefreshListener listener;
    private boolean refreshing;
    private float downY;

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Takes every touch, unlike the library, which intercepts only a pull its child can't
        // scroll.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && !refreshing
                && event.getY() - downY >= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        PULL_DISTANCE_DP, getResources().getDisplayMetrics())) {
            setRefreshing(true);
            if (listener != null) {
                listener.onRefresh();
            }
        }
        return true;
    }
}
