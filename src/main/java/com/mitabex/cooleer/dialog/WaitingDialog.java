/*
 * Shows a wait dialog whose text is stored by setNotifyContent and put into the view when it is
 * inflated.
 */
package com.mitabex.cooleer.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.mitabex.cooleer.R;
import com.mitabex.cooleer.base.BaseDialogFragment;

/**
 * "Please wait" dialog: a spinning progress bar and the text given by setNotifyContent.
 */
public class WaitingDialog extends BaseDialogFragment {

    /**
     * Null until set; setText(null) then shows empty text.
     */
    private String notifyContent;

    public WaitingDialog() {

    }

    /**
     * Called before show().
     */
    public void setNotifyContent(String notifyContent) {
        this.notifyContent = notifyContent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_waiting, container, false);
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        TextView tvNotify = (TextView) view.findViewById(R.id.waiting_dialog_tv);
        // Read only here, so a call to setNotifyContent while the view exists changes nothing on
        // screen until the view is made again.
        tvNotify.setText(notifyContent);
        return view;
    }
}
