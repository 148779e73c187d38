/*
 * Implements every RxJava Observer callback with an empty body, so a subclass overrides only the
 * events it needs; isSuccess and mDisposable are public fields this class itself never sets.
 */
package com.renrilia.sdk.rxjava;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class MyObserver<T> implements Observer<T> {
    public boolean isSuccess;
    public Disposable mDisposable;


    @Override
    public void onSubscribe(Disposable d) {
    }


    @Override
    public void onNext(T t) {
    }


    @Override
    public void onError(Throwable e)
    {
    }

    @Override
    public void onComplete() {
    }
}
