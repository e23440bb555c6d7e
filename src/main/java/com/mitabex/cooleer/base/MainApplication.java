package com.mitabex.cooleer.base;

import android.app.Application;

import org.litepal.LitePal;

public class MainApplication extends Application {
    private static MainApplication sInstance;

    public static MainApplication getInstance() {
        // null until onCreate has run.
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // Must run before any LitePal query, such as the one in ReportActivity.
        LitePal.initialize(this);
    }

    /** This build is not the Google Play one: the declaration dialog and the ICP line show. */
    public boolean isGoogle() {
        return false;
    }
}
