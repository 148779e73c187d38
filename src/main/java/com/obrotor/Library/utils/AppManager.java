package com.obrotor.Library.utils;

import android.app.Activity;

import java.util.Stack;

/**
 * The stack of open screens: BaseActivity adds itself in onCreate and removes itself in onDestroy.
 */
public class AppManager {
    private static final AppManager INSTANCE = new AppManager();
    private final Stack<Activity> mActivities = new Stack<>();

    public static AppManager getInstance() {
        return INSTANCE;
    }

    public void addActivity(Activity activity) {
        mActivities.add(activity);
    }

    public void removeActivity(Activity activity) {
        mActivities.remove(activity);
    }
}
