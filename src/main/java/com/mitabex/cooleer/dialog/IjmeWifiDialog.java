/*
 * Shows the camera Wi-Fi help dialog with two buttons: one opens the system Wi-Fi settings and
 * closes the dialog, the other only closes it.
 */
package com.mitabex.cooleer.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.mitabex.cooleer.R;
import com.mitabex.cooleer.base.BaseDialogFragment;

/**
 * Tells how to join the camera's Wi-Fi, with a button that opens the phone's Wi-Fi settings.
 */
public class IjmeWifiDialog extends BaseDialogFragment implements View.OnClickListener {

    /**
     * The platform recreates fragments through a public no-argument constructor.
     */
    public IjmeWifiDialog() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_ijme_wifi, container, false);
        if (getDialog() != null) {
            // Null when the fragment is embedded instead of shown as a dialog; the title is
            // removed before the dialog's content is set.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        view.findViewById(R.id.ijme_wifi_settings_btn).setOnClickListener(this);
        view.findViewById(R.id.ijme_wifi_close_btn).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ijme_wifi_settings_btn:
                // Started while the fragment is still attached, which is why it runs before
                // dismiss.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                dismiss();
                break;
            case R.id.ijme_wifi_close_btn:
                dismiss();
                break;
        }
    }
}
