package com.mitabex.cooleer.base;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;

/** Base of the app's dialogs, shown through the platform FragmentManager. */
public class BaseDialogFragment extends DialogFragment {
    /**
     * A plain field, not arguments, so it is not restored when the system recreates the dialog.
     */
    private Bundle mBundle;

    /**
     * False before the dialog exists and after it is dismissed.
     */
    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    /** A reused instance that is already added is not shown twice. */
    @Override
    public void show(FragmentManager manager, String tag) {
        if (!isAdded()) {
            super.show(manager, tag);
        }
    }

    public void setBundle(Bundle bundle) {
        mBundle = bundle;
    }

    public Bundle getBundle() {
        return mBundle;
    }
}
