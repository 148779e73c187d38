/*
 * Builds its view once and keeps it when the view is recreated, optionally wrapped in a
 * StateLayoutManager that switches between content, empty, network-error and error views. Calls
 * come in lifecycle order: onCreate stores the host as a BaseActivity, onCreateView returns the
 * cached or new root, onViewCreated binds ButterKnife, and onActivityCreated runs init every time
 * but firstInit only once. Navigation, toast and loading calls are forwarded to the host activity,
 * so the host must be a BaseActivity.
 */
package com.obrotor.Library.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.obrotor.Library.utils.statusview.OnRetryListener;
import com.obrotor.Library.utils.statusview.StateLayoutManager;
import com.simga.simgalibrary.R;
import com.trello.rxlifecycle2.components.support.RxFragment;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public abstract class BaseFragment extends RxFragment {
    protected View mRootView;
    /**
     * Stays true for the life of this fragment instance, so firstInit is not run again when the
     * view is rebuilt, while init still is.
     */
    protected boolean mIsCreated;
    /**
     * 所在Activity源
     */
    protected BaseActivity mContext;
    /**
     * Built only when isUseStatusView is true, which is the default here.
     */
    protected StateLayoutManager mStatusLayoutManager;

    public BaseFragment() {

    }

    protected abstract int getViewId();

    /**
     * 初始化
     */
    protected abstract void init(Bundle savedInstanceState);

    protected abstract void firstInit(Bundle savedInstanceState);

    /**
     * 当前Fragment是否对activity中返回键处理事件,Fragment重写并返回true
     *
     * @return
     */
    protected boolean onBackKeyPressed() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the host is not a BaseActivity; mContext stays
        // null until this runs.
        mContext = (BaseActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return setContentView(inflater, getViewId());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Bound against the given view each time, so fields point into the current root.
        ButterKnife.bind(this, view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init(savedInstanceState);
        if (!mIsCreated) {
            firstInit(savedInstanceState);
            mIsCreated = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    public <T> ObservableTransformer<T, T> setThread() {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> upstream) {
                // RxFragment's bindToLifecycle disposes the chain at the lifecycle event that
                // closes the one active when it was subscribed; work then runs on io and results
                // arrive on the main thread.
                return upstream.compose(bindToLifecycle())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        };
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    protected boolean isUseStatusView() {
        // Defaults to true here, unlike BaseActivity, so fragments get the status layouts unless
        // they opt out.
        return true;
    }


    public View setContentView(LayoutInflater inflater, int layoutId) {
        // Built only on the first call; later calls return the same root, so view state survives
        // view recreation.
        if (mRootView == null) {
            if (isUseStatusView()) {
                mStatusLayoutManager = StateLayoutManager.newBuilder(getContext())
                        .contentView(layoutId)
                        .emptyDataView(R.layout.error_nodata)
                        .netWorkErrorView(R.layout.error_net)
                        .netWorkErrorRetryViewId(R.id.ll_network_error)
                        .errorView(R.layout.layout_error)
                        .onRetryListener(new OnRetryListener() {
                            @Override
                            public void onRetry() {
                                BaseFragment.this.onRetry();
                            }
                        })
                        .build();
                mRootView = mStatusLayoutManager.getRootLayout();
            } else {
                mRootView = inflater.inflate(layoutId, null);
            }
        }
        // A kept root may still be attached to the previous container, and Android throws
        // IllegalStateException when a view that already has a parent is added, so it is detached
        // first.
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null)
            parent.removeView(mRootView);
        return mRootView;
    }

    public View getContentView() {
        return mRootView;
    }

    protected void finish() {
        // Forwards to the host, so the host's finish and its exit animation apply.
        mContext.finish();
    }

    protected void finishSimple() {
        mContext.finishSimple();
    }

    public void finishResult(Intent mResultIntet) {
        mContext.finishResult(mResultIntet);
    }

    public void finishResult() {
        mContext.finishResult();
    }

    public void startActivity(Bundle bundle, Class<?> cls) {
        mContext.startActivity(bundle, cls);
    }

    public void startForResult(Bundle bundle, int requestCode, Class<?> cls) {
        Intent intent = new Intent(mContext, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // Uses the fragment's own startActivityForResult, so the result is delivered to this
        // fragment's onActivityResult; the entry animation is set on the host.
        startActivityForResult(intent, requestCode);
        mContext.overridePendingTransition(R.anim.slide_left_in,
                R.anim.slide_left_out);
    }


    public void showLoading() {
        showLoading(true);
    }

    public void dismissLoading() {
        mContext.dismissLoading();
    }

    public void showLoading(boolean cancelable) {
        mContext.showLoading(cancelable);
    }

    public void showToast(int resId) {
        mContext.showToast(getString(resId));
    }

    public void showToast(Object message) {
        mContext.showToast(message);
    }

    public void showErrorMsg(String code, String message) {
        showErrorMsg(code, message, false);
    }

    public void showErrorMsg(String code, String message, boolean isShowErrorView) {
        // Same code rules as BaseActivity.showErrorMsg, but the error views switched are this
        // fragment's own; the toast goes through the host.
        showToast(message);
        if (!"5000104".equals(code) && !"5000103".equals(code)) {
            if (isShowErrorView) {
                if ("-10001".equals(code)) {
                    showDataErrorView();
                } else {
                    showNetworkErrorView();
                }
            }
        }
    }

    public void showContent() {
        if (isUseStatusView()) {
            if (mStatusLayoutManager != null) {
                mStatusLayoutManager.showContent();
            }
        }
    }


    public void showDataEmptyView() {
        if (isUseStatusView()) {
            if (mStatusLayoutManager != null) {
                mStatusLayoutManager.showEmptyData();
            }
        }
    }

    public void showDataErrorView() {
        if (isUseStatusView()) {
            if (mStatusLayoutManager != null) {
                mStatusLayoutManager.showError();
            }
        }
    }

    public void showNetworkErrorView() {
        if (isUseStatusView()) {
            if (mStatusLayoutManager != null) {
                mStatusLayoutManager.showNetWorkError();
            }

        }
    }

    protected void onRetry() {
        // Default retry only shows the content again; override it to reload data.
        showContent();
    }
}
