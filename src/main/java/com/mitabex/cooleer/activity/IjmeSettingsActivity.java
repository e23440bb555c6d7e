/*
 * Settings menu whose handlers each open one screen: the device grid, the help picture or the
 * about page. onBack closes the menu, and no data is passed to the started activities.
 */
package com.mitabex.cooleer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mitabex.cooleer.R;
import com.mitabex.cooleer.base.BaseActivity;

public class IjmeSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ijme_settings);
    }

    public void onBack(View view) {
        finish();
    }

    public void onEquipment(View view) {
        startActivity(new Intent(this, IjmeDeviceActivity.class));
    }

    public void onCourse(View view) {
        startActivity(new Intent(this, IjmeHelpActivity.class));
    }

    public void onAbout(View view) {
        startActivity(new Intent(this, IjmeAboutActivity.class));
    }
}
