package com.mitabex.cooleer.base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** Base of the app's fragments: the bundle is a plain field, settable before and after adding. */
public class BaseFragment extends Fragment {
    /**
     * Not stored with setArguments, so it is lost when the fragment is recreated.
     */
    private Bundle mBundle;

    public void setBundle(Bundle bundle) {
        mBundle = bundle;
    }

    public Bundle getBundle() {
        return mBundle;
    }
}
