package com.renrilia.sdk;

import com.renrilia.sdk.util.Ea2pLogUtils;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.HashMap;

/**
 * RxBus is link the activity of each message
 * 用于页面间的消息传递
 */

public class RxBus {


    private static volatile RxBus mRxBus;
    private final Subject<Object> mSubject;
    private HashMap<Object, CompositeDisposable> mSubscriptionMap;


    /**
     * Double-checked locking; the volatile field keeps other threads from seeing a partly built
     * instance.
     */
    public static RxBus getIntanceBus() {
        if (mRxBus == null) {
            synchronized (RxBus.class) {
                if (mRxBus == null) {
                    mRxBus = new RxBus();
                }
            }
        }
        return mRxBus;
    }

    public RxBus() {
        /**PublishSubject只会把在订阅发生的时间点之后来自原始Observable的数据发射给观察者*/
        mSubject = PublishSubject.create().toSerialized();
    }

    /**
     * 发送事件
     *
     * @param o
     */
    public void post(Object o) {
        Ea2pLogUtils.e("post");
        mSubject.onNext(o);
    }

    /**
     * 返回指定类型的带背压的Flowable实例
     *
     * @param type
     * @param <T>
     * @return
     */

    public <T> Flowable<T> getObservable(Class<T> type) {
        // BUFFER queues events without bound for a slow subscriber; ofType passes instances of the
        // type and its subclasses, cast to T.
        return mSubject.toFlowable(BackpressureStrategy.BUFFER).ofType(type);
    }

    /**
     * 订阅指定类型的事件,在主线程回调
     * 带错误信息
     *
     * @param eventType
     * @param next
     * @param error
     * @param <T>
     */
    public <T> Disposable doSubscribe(Class<T> eventType, Consumer<T> next, Consumer<Throwable> error) {
        Disposable disposable=getObservable(eventType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(next, error);
        // The key is this bus, so every doSubscribe subscription lands in one container, and
        // unSubscribe with this bus disposes all of them together.
        addSubscription(this,disposable);
        return disposable;
    }

    public <T> Disposable doSubscribe(Class<T> eventType, Consumer<T> next) {
        Disposable disposable=getObservable(eventType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(next);
        addSubscription(this,disposable);
        return disposable;
    }

    public boolean hasObservers() {
        return mSubject.hasObservers();
    }


    public void addSubscription(Object o, Disposable disposable) {

        if (mSubscriptionMap == null) {
            mSubscriptionMap = new HashMap<>();
        }
        // Keyed by the subscriber itself, so each instance has its own container.
        Object key = o;
        if (mSubscriptionMap.get(key) != null) {
            mSubscriptionMap.get(key).add(disposable);
        } else {
            //一次性容器,可以持有多个并提供 添加和移除
            CompositeDisposable disposables = new CompositeDisposable();
            disposables.add(disposable);
            mSubscriptionMap.put(key, disposables);
        }
    }

    /**
     * 取消订阅
     */
    public void unSubscribe(Object object) {
        if (mSubscriptionMap == null) {
            return;
        }

        Object key = object;
        if (!mSubscriptionMap.containsKey(key)) {
            return;
        }
        if (mSubscriptionMap.get(key) != null) {
            // A disposed CompositeDisposable disposes anything added to it later, so the entry is
            // removed to let addSubscription start a fresh one.
            mSubscriptionMap.get(key).dispose();
        }
        mSubscriptionMap.remove(key);
    }
}
