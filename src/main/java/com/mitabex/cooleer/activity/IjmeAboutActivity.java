/*
 * Displays an about page whose version label is set in code to the fixed text "2.0.0" instead of
 * being read from the package; onBack closes it.
 */
package com.mitabex.cooleer.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mitabex.cooleer.R;
import com.mitabex.cooleer.base.BaseActivity;

public class IjmeAboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ijme_about);

        TextView tvVersion = findViewById(R.id.ijme_about_version_tv);
        tvVersion.setText("2.0.0");

    }

    public void onBack(View view) {
        finish();
    }
}
