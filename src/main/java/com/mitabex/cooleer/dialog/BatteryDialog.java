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
 * Low-battery warning. The bundle's int "battery_tip_type" is 1 below 15% and 2 below 5%. The
 * instance is reused, so the text is read from the bundle each time the view is made.
 */
public class BatteryDialog extends BaseDialogFragment {

    /**
     * The framework needs a public no-argument constructor to recreate the dialog.
     */
    public BatteryDialog() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_battery, container, false);
        if (getDialog() != null) {
            // getDialog() is null when shown as a plain fragment. The feature must be set before
            // the dialog's content is.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        TextView tvTip = (TextView) view.findViewById(R.id.battery_dialog_tip_tv);
        Bundle bundle = getBundle();
        // No bundle, a missing key (read as 0), or any value but 2 gives the 15% text.
        if (bundle != null && bundle.getInt("battery_tip_type") == 2) {
            tvTip.setText(R.string.battery_dialog_tip_5);
        } else {
            tvTip.setText(R.string.battery_dialog_tip_15);
        }
        view.findViewById(R.id.battery_dialog_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
