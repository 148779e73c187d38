/*
 * Wraps every subclass layout in one shared container. onCreate inflates activity_base, optionally
 * adds the widget_title bar, then adds either the plain content layout or a StateLayoutManager
 * root that can swap between content, empty, network-error and error views. Subclasses supply the
 * layout id and flags through the abstract and overridable hooks, receive Intent extras in
 * onGetBundle and do their setup in init, in that order. The class also keeps one loading dialog
 * and one reusable toast, posts UI changes through runOnUiThread, adds slide animations to
 * navigation, and stays registered with AppManager from the end of onCreate until onDestroy.
 */
package com.obrotor.Library.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.obrotor.Library.utils.AppManager;
import com.obrotor.Library.utils.LogUtil;
import com.obrotor.Library.utils.StatusBarUtil;
import com.obrotor.Library.utils.statusview.OnRetryListener;
import com.obrotor.Library.utils.statusview.StateLayoutManager;
import com.obrotor.Library.widget.DialogLoading;
import com.simga.simgalibrary.R;
import com.trello.rxlifecycle2.RxLifecycle;
import com.trello.rxlifecycle2.android.ActivityEvent;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public abstract class BaseActivity extends RxAppCompatActivity {
    /**
     * Set to this at the start of onCreate, so it is null before then; it is the Context used for
     * inflating, dialogs and toasts.
     */
    protected BaseActivity mContext;
    public boolean isAnswer = false;
    protected ImageView mIvBack;
    protected TextView mTvTitle;
    /**
     * Created in onCreate and set to null in onDestroy; the show and dismiss methods check for
     * null, so calls made after destruction do nothing.
     */
    private DialogLoading mLoading;
    /**
     * Built only when isUseStatusView returns true; otherwise it stays null and every show*View
     * method below does nothing.
     */
    protected StateLayoutManager mStatusLayoutManager;
    /**
     * 是否使用状态布局
     */
    protected boolean isUseStatusView(){
        // Defaults to false, so a subclass gets its plain layout unless it overrides this.
        return false;
    }

    /**
     * 获取布局id
     */
    protected abstract int getViewId();

    /**
     * 是否使用基础标题栏
     */
    protected abstract boolean isUseBaseTitleBar();

    /**
     * 获取Intent Bundle
     */
    protected abstract void onGetBundle(Bundle bundle);

    /**
     * 初始化
     */
    protected abstract void init(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // The layout id and title flag are read once here, so values an override returns later
        // have no effect on this screen.
        int layoutId = getViewId();
        boolean isUseTitle = isUseBaseTitleBar();


        // Inflated with a null root; the title bar is added before the content, so it comes first
        // in the container's child order.
        ViewGroup baseLayout = (ViewGroup) LayoutInflater.from(mContext).inflate(
                R.layout.activity_base,null);
        if(isUseTitle){
            View titleLayout = LayoutInflater.from(mContext).inflate(R.layout.widget_title,null);
            baseLayout.addView(titleLayout);
        }

        if(isUseStatusView()) {
            // The retry listener forwards to the overridable onRetry, whose default only switches
            // back to the content view.
            mStatusLayoutManager = StateLayoutManager.newBuilder(this)
                    .contentView(layoutId)
                    .emptyDataView(R.layout.error_nodata)
                    .netWorkErrorView(R.layout.error_net)
                    .netWorkErrorRetryViewId(R.id.ll_network_error)
                    .errorView(R.layout.layout_error)
                    .onRetryListener(new OnRetryListener() {
                        @Override
                        public void onRetry() {
                            BaseActivity.this.onRetry();
                        }
                    })
                    .build();
            View rootLayout =mStatusLayoutManager.getRootLayout();
            baseLayout.addView(rootLayout);
        } else {
            // Inflated with a null parent, so MATCH_PARENT in both directions is passed explicitly
            // when adding it.
            View view = LayoutInflater.from(mContext).inflate(layoutId,null);
            baseLayout.addView(view,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Goes through the overridden setContentView(View) below, which also runs
        // ButterKnife.bind, so bound fields are ready before init runs.
        setContentView(baseLayout);
        // When a subclass returns true, the call it makes is StatusBarUtil.setLightMode.
        if (isSetStatusBarDarkMode()) {
            StatusBarUtil.setLightMode(BaseActivity.this);
        }

        // Looked up after the content is set; both stay null when no title bar was added, and
        // setBackClick and setTitle allow for that.
        mIvBack = findViewById(R.id.iv_back);
        mTvTitle = findViewById(R.id.tv_title);
        setBackClick();
        mLoading = new DialogLoading(mContext);
        Bundle bundle;
        // Extras reach onGetBundle before init, so init can use them; onGetBundle is not called
        // when there are no extras.
        if (getIntent() != null && getIntent().getExtras() != null) {
            bundle = getIntent().getExtras();
            onGetBundle(bundle);
        }

        LogUtil.e("当前的Activity : "+getClass().getSimpleName());
        init(savedInstanceState);

        // Registered last; onDestroy removes this entry again.
        AppManager.getInstance().addActivity(this);
    }

    /**
     * 是否修改状态栏的文字颜色
     *
     * @return
     */
    protected boolean isSetStatusBarDarkMode() {
        return false;
    }

    /**
     * 是否默认给状态栏预留一个空间
     *
     * @return
     */
    protected boolean isSetDefaultFitSystemWindow() {
        return true;
    }

    /**
     * Use with compose: upstream work subscribes on the io scheduler, results arrive on the main
     * thread, and the chain is disposed at DESTROY, so callbacks stop touching views after the
     * screen is gone.
     */
    public <T> ObservableTransformer<T, T> setThread() {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> upstream) {

                return upstream.compose(RxLifecycle.<T, ActivityEvent>bindUntilEvent(lifecycle(), ActivityEvent.DESTROY))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        };
    }

    /**
     * Same lifetime binding as setThread, but results also stay on the io scheduler, so it suits
     * chains whose results do not touch views.
     */
    public <T> ObservableTransformer<T, T> setThreads() {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> upstream) {

                return upstream.compose(RxLifecycle.<T, ActivityEvent>bindUntilEvent(lifecycle(), ActivityEvent.DESTROY))
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io());
            }
        };
    }

    /**
     * Default retry only shows the content again; override it to reload data.
     */
    protected void onRetry() {
        showContent();
    }

    /**
     * iv_back exists only in the title bar layout; without the bar no listener is set.
     */
    private void setBackClick() {
        if (mIvBack != null) {
            mIvBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getString(titleId));
    }

    /**
     * Posted through runOnUiThread so it can be called from a background thread; on the UI thread
     * Android runs it at once.
     */
    public void setTitle(final String title) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mTvTitle != null) {
                    mTvTitle.setText(title);
                }
            }
        });

    }

    public void setRightText(int titleId) {
        setRightText(getString(titleId));
    }

    public void setRightText(final String title) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Looked up again on each call rather than cached; nothing happens if the layout
                // has no tv_right.
                TextView rightView = findViewById(R.id.tv_right);
                if (rightView != null) {
                    rightView.setText(title);
                }
            }
        });

    }

    public void setRightImage(final int resId) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ImageView rightView = findViewById(R.id.iv_right);
                if (rightView != null) {
                    rightView.setImageResource(resId);
                }
            }
        });

    }

    public void setOnclickRightImage(final View.OnClickListener listener) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ImageView rightView = findViewById(R.id.iv_right);
                if (rightView != null) {
                    rightView.setOnClickListener(listener);
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * 排版
     *
     * @param layoutResID
     */
    @Override
    public void setContentView(int layoutResID) {
        // All three conditions must hold: StatusBarUtil.isSetBarDarkMode(), the subclass opt-in,
        // and isSetDefaultFitSystemWindow (true by default). Only then is the root marked
        // fitsSystemWindows, so its content is padded clear of the status bar.
        if (StatusBarUtil.isSetBarDarkMode() && isSetStatusBarDarkMode() && isSetDefaultFitSystemWindow()) {
            View view = LayoutInflater.from(this).inflate(layoutResID, null);
            view.setFitsSystemWindows(true);
            super.setContentView(view);
        } else {
            super.setContentView(layoutResID);
        }

        // Bound only after the content is set, so the views ButterKnife looks up exist.
        ButterKnife.bind(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (StatusBarUtil.isSetBarDarkMode() && isSetStatusBarDarkMode() && isSetDefaultFitSystemWindow()) {
            view.setFitsSystemWindows(true);

        }
        super.setContentView(view, params);
        ButterKnife.bind(this);
    }


    @Override
    public void setContentView(View view) {
        if (StatusBarUtil.isSetBarDarkMode() && isSetStatusBarDarkMode() && isSetDefaultFitSystemWindow()) {
            view.setFitsSystemWindows(true);

        }
        super.setContentView(view);
        ButterKnife.bind(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish, including finishResult, slides out to the right; finishSimple skips this
        // animation.
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    public void finishSimple() {
        super.finish();
    }

    public void finishResult(Intent mResultIntet) {
        setResult(RESULT_OK, mResultIntet);
        // Goes through finish, so the result exit also gets the slide animation.
        finish();
    }

    public void finishResult() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed before the field is cleared, so it is not left showing over a
        // destroyed activity.
        dismissLoading();
        mLoading = null;
        AppManager.getInstance().removeActivity(this);
        super.onDestroy();
    }

    public void startActivity(Bundle bundle, Class<?> cls) {
        Intent intent = new Intent(this, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
        // The left-slide entry pairs with the right-slide exit added in finish.
        overridePendingTransition(R.anim.slide_left_in,
                R.anim.slide_left_out);
    }

    public void startForResult(Bundle bundle, int requestCode, Class<?> cls) {
        Intent intent = new Intent(this, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.slide_left_in,
                R.anim.slide_left_out);
    }
    /**
     * One toast instance is shared by all showToast calls on this screen.
     */
    private Toast mToast;

    public void showToast(int resId) {
        showToast(getString(resId));
    }

    /**
     * Builds a new toast on every call. The icon is inserted at index 0 so it comes before the
     * message text; a text toast that has no view (apps targeting Android 11 or later) shows
     * without it. A null message shows as "null".
     */
    public void showImgToast(final Object message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(mContext, "" + message, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                LinearLayout toastView = (LinearLayout) toast.getView();
                ImageView iconView = new ImageView(mContext);
                iconView.setPadding(0, 0, 0, 20);
                iconView.setImageResource(R.drawable.pop_icon_done);
                if (toastView != null) {
                    toastView.addView(iconView, 0);
                }
                toast.show();
            }
        });

    }

    public void showToast(final Object message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The first call creates the toast; later calls change the text and duration of
                // the same toast, so quick messages replace one another instead of queueing. A
                // null message shows as "null".
                if (mToast == null) {
                    mToast = Toast.makeText(mContext, "" + message, Toast.LENGTH_SHORT);
                    mToast.setGravity(Gravity.CENTER, 0, 0);
                } else {
                    mToast.setText(message + "");
                    mToast.setDuration(Toast.LENGTH_SHORT);
                }
                LogUtil.e("message" + message);
                mToast.show();
            }
        });

    }

    public void showLoading() {
        showLoading(true);
    }

    public void showLoading(final boolean cancelable) {
        // Skipped while the dialog is already showing, so repeated calls do not stack dialogs;
        // cancelable is passed on to DialogLoading.show.
        if (mLoading != null && !mLoading.isShowing()) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mLoading.show(cancelable);
                }
            });

        }
    }

    public void dismissLoading() {
        if (mLoading != null && mLoading.isShowing()) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mLoading.dismiss();
                }
            });
        }
    }

    public void showErrorMsg(String code, String message) {
        showErrorMsg(code, message, false);
    }

    public void showErrorMsg(String code, String message, boolean isShowErrorView) {
        showToast(message);
        // The toast always shows. For codes 5000104 and 5000103 nothing else happens. Otherwise,
        // when isShowErrorView is true, code -10001 picks the data error view and any other code,
        // including null, picks the network error view. Example: ("-10001", "x", true) shows the
        // toast, then the error layout.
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
    /**
     * Does nothing unless status views are enabled and the manager was built.
     */
    public void showContent(){
        if(isUseStatusView()){
            if(mStatusLayoutManager!=null){
                mStatusLayoutManager.showContent();
            }
        }
    }

    public void showDataEmptyView() {
        if(isUseStatusView()) {
            if (mStatusLayoutManager != null) {
                mStatusLayoutManager.showEmptyData();
            }
        }
    }

    public void showDataErrorView() {
        if(isUseStatusView()) {
            if (mStatusLayoutManager != null) {
                mStatusLayoutManager.showError();
            }
        }
    }

    public void showNetworkErrorView() {
        if(isUseStatusView()) {
            if (mStatusLayoutManager != null)
                mStatusLayoutManager.showNetWorkError();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig != null && newConfig.fontScale != 1) {
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

}
