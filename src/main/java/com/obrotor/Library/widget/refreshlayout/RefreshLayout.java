/*
 * The layout takes over a vertical drag once it passes the touch slop toward an edge the child can
 * no longer scroll past. It moves the child by half the finger's travel, and on release it shows
 * the progress bar and calls the listener if the child was dragged 64 dp. mPull holds the pull
 * from the move that starts it until the finger lifts, and it tells setRefreshing which edge to
 * use. The caller must call setRefreshing(false) when its work ends, since no new pull starts
 * until then.
 */
package com.obrotor.Library.widget.refreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Wraps one scrolling view (a list). Pulled down while the list is at its top it refreshes, pulled
 * up while the list is at its end it loads more, as the direction allows. A progress bar shows at
 * that edge until setRefreshing(false).
 */
public class RefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onPullDownToRefresh();

        void onPullUpToRefresh();
    }

    /**
     * The sign follows the finger: a down pull has positive y travel and an up pull negative.
     */
    private static final int PULL_NONE = 0;
    private static final int PULL_DOWN = 1;
    private static final int PULL_UP = -1;

    private final int mTouchSlop;
    /**
     * This is 64 dp in pixels. At density 2.0 it is 128 px, so the child must move 128 px, which
     * takes 256 px of finger travel.
     */
    private final int mTriggerDistance;
    private final ProgressBar mProgressBar;
    private RefreshLayoutDirection mDirection = RefreshLayoutDirection.BOTH;
    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private float mDownY;
    private int mPull = PULL_NONE;

    public RefreshLayout(Context context) {
        this(context, null);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTriggerDistance = (int) (64 * getResources().getDisplayMetrics().density);
        mProgressBar = new ProgressBar(context);
        mProgressBar.setVisibility(GONE);
        addView(mProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public void setDirection(RefreshLayoutDirection direction) {
        mDirection = direction;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    /**
     * mPull is read at the time of the call, so only the release that starts an up pull puts the
     * bar at the bottom; any other call, including setRefreshing(true) from outside, puts it at
     * the top. bringToFront draws the bar above the list, which was added after it.
     */
    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        LayoutParams params = (LayoutParams) mProgressBar.getLayoutParams();
        params.gravity = Gravity.CENTER_HORIZONTAL | (mPull == PULL_UP ? Gravity.BOTTOM : Gravity.TOP);
        mProgressBar.setLayoutParams(params);
        mProgressBar.setVisibility(refreshing ? VISIBLE : GONE);
        mProgressBar.bringToFront();
    }

    /**
     * The constructor adds the progress bar first, so the list from XML comes after it. The result
     * is null while there is no other child.
     */
    private View getTarget() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != mProgressBar) {
                return getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Starts a pull once the finger has moved past the touch slop toward an edge the list has
     * reached and the direction allows.
     */
    private boolean startPull(float y) {
        View target = getTarget();
        // No pull starts while refreshing, so a second callback cannot fire before
        // setRefreshing(false).
        if (mRefreshing || target == null) {
            return false;
        }
        float dy = y - mDownY;
        // canScrollVertically(-1) being false means the list is at its top. BOTTOM forbids down
        // pulls, TOP forbids up pulls, and BOTH allows either. Example: with an 8 px slop, a move
        // 10 px below the down point starts a down pull.
        if (dy > mTouchSlop && mDirection != RefreshLayoutDirection.BOTTOM && !target.canScrollVertically(-1)) {
            mPull = PULL_DOWN;
        } else if (dy < -mTouchSlop && mDirection != RefreshLayoutDirection.TOP && !target.canScrollVertically(1)) {
            mPull = PULL_UP;
        }
        return mPull != PULL_NONE;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            // The down event is never taken, so the child still gets it; a leftover pull from the
            // last gesture is cleared.
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mPull = PULL_NONE;
                return false;
            case MotionEvent.ACTION_MOVE:
                // Returning true takes the rest of the gesture: the child gets ACTION_CANCEL and
                // later events come to onTouchEvent.
                return mPull != PULL_NONE || startPull(ev.getY());
            default:
                return mPull != PULL_NONE;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The target can be null, but it is used only while a pull is set, and startPull sets one
        // only when the target is non-null.
        View target = getTarget();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mPull = PULL_NONE;
                return isEnabled();
            case MotionEvent.ACTION_MOVE:
                if (mPull != PULL_NONE || startPull(ev.getY())) {
                    // Clamping stops a down pull from moving the child above its rest and an up
                    // pull from moving it below. Example: 100 px of finger travel down gives 50 px
                    // of translation.
                    float dy = (ev.getY() - mDownY) / 2;
                    target.setTranslationY(mPull == PULL_DOWN ? Math.max(0, dy) : Math.min(0, dy));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPull != PULL_NONE) {
                    target.setTranslationY(0);
                    boolean far = Math.abs(ev.getY() - mDownY) / 2 >= mTriggerDistance;
                    // A CANCEL never triggers, even if the drag went far enough; in either case
                    // the child snaps back.
                    if (far && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        setRefreshing(true);
                        if (mListener != null) {
                            if (mPull == PULL_DOWN) {
                                mListener.onPullDownToRefresh();
                            } else {
                                mListener.onPullUpToRefresh();
                            }
                        }
                    }
                    // mPull is cleared only after setRefreshing(true) has used it to place the bar
                    // at the pulled edge.
                    mPull = PULL_NONE;
                }
                return true;
            default:
                return true;
        }
    }
}
