/*
 * The Builder collects the layout ids and the retry listener. build inflates the content into a
 * new FrameLayout and appends a stub for each state view after it. The caller places getRootLayout
 * in its own hierarchy. Each show method makes one child VISIBLE and all the others GONE. A state
 * view is inflated the first time it is shown, takes its stub's place in the root, and is reused
 * after that.
 */
package com.obrotor.Library.utils.statusview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * One root, filling its parent, holding the content and the empty, error and network error
 * views, one shown at a time. The state views wait in ViewStubs until first shown; a tap on the
 * network error view's retry view calls the OnRetryListener.
 */
public class StateLayoutManager {
    /**
     * Its children are the content first, then the empty, error and network error stubs (or their
     * inflated views), in that order.
     */
    private final FrameLayout mRootLayout;
    private final View mContent;
    private final StateView mEmptyDataView;
    private final StateView mErrorView;
    private final StateView mNetWorkErrorView;

    private StateLayoutManager(Builder builder) {
        mRootLayout = new FrameLayout(builder.context);
        mRootLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Passing the root with attachToRoot false keeps the layout params from the content's XML;
        // addView then makes the content the first child. A contentView must be set before build,
        // because inflating resource id 0 fails.
        mContent = LayoutInflater.from(builder.context).inflate(builder.contentLayoutResId, mRootLayout, false);
        mRootLayout.addView(mContent);
        mEmptyDataView = new StateView(builder, builder.emptyDataResId, 0);
        mErrorView = new StateView(builder, builder.errorResId, 0);
        mNetWorkErrorView = new StateView(builder, builder.netWorkErrorResId, builder.netWorkErrorRetryViewId);
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public View getRootLayout() {
        return mRootLayout;
    }

    public void showContent() {
        show(mContent);
    }

    public void showEmptyData() {
        show(mEmptyDataView.inflate());
    }

    public void showError() {
        show(mErrorView.inflate());
    }

    public void showNetWorkError() {
        show(mNetWorkErrorView.inflate());
    }

    /**
     * Stubs that are not yet inflated are children too and are set GONE, which does not inflate
     * them. Example: on a fresh manager, showError inflates only the error view, so the children
     * are content, empty stub, error view and network stub, and only the error view is VISIBLE.
     */
    private void show(View shown) {
        for (int i = 0; i < mRootLayout.getChildCount(); i++) {
            View child = mRootLayout.getChildAt(i);
            child.setVisibility(child == shown ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A state view kept in a ViewStub inside the root until it is first shown.
     */
    private class StateView extends VLayout {
        private final int mRetryViewId;
        private final OnRetryListener mOnRetryListener;

        /**
         * This must run inside the manager's constructor after the content has been added, because
         * it appends its stub to mRootLayout. Every state view takes the builder's listener, but
         * only a view that finds its retry view uses it.
         */
        StateView(Builder builder, int layoutRes, int retryViewId) {
            mRetryViewId = retryViewId;
            mOnRetryListener = builder.onRetryListener;
            initLayout(layoutRes, builder.context);
            mRootLayout.addView(getLayoutVs(), new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        /**
         * The check relies on setView storing the inflated view in mContentView, so later calls
         * return that same view and never touch the stub, which has already left the root.
         */
        View inflate() {
            if (mContentView == null) {
                setView(getLayoutVs().inflate());
                // The retry view is looked up only inside the inflated state view, and its click
                // handler is set once, on the first inflation. Without a matching view or a
                // listener, the state view just shows.
                View retryView = mContentView.findViewById(mRetryViewId);
                if (retryView != null && mOnRetryListener != null) {
                    retryView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mOnRetryListener.onRetry();
                        }
                    });
                }
            }
            return mContentView;
        }

        /**
         * The state views show fixed layouts and take no data.
         */
        @Override
        protected void setData(Object... args) {
        }
    }

    /**
     * Each setter returns the builder for chaining; ids that are never set stay 0. Each build call
     * makes a new manager with its own root.
     */
    public static class Builder {
        private final Context context;
        private int contentLayoutResId;
        private int emptyDataResId;
        private int netWorkErrorResId;
        private int netWorkErrorRetryViewId;
        private int errorResId;
        private OnRetryListener onRetryListener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder contentView(int layoutResId) {
            this.contentLayoutResId = layoutResId;
            return this;
        }

        public Builder emptyDataView(int layoutResId) {
            this.emptyDataResId = layoutResId;
            return this;
        }

        public Builder netWorkErrorView(int layoutResId) {
            this.netWorkErrorResId = layoutResId;
            return this;
        }

        public Builder netWorkErrorRetryViewId(int viewId) {
            this.netWorkErrorRetryViewId = viewId;
            return this;
        }

        public Builder errorView(int layoutResId) {
            this.errorResId = layoutResId;
            return this;
        }

        public Builder onRetryListener(OnRetryListener listener) {
            this.onRetryListener = listener;
            return this;
        }

        public StateLayoutManager build() {
            return new StateLayoutManager(this);
        }
    }
}
