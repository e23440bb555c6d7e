/*
 * Hosts a single browse fragment in a full-screen, portrait, keep-screen-on window. onCreate
 * passes the "key_dir_type" intent extra to a BrowseSelectFragment through a Bundle and shows it
 * in the frame layout. A fragment already registered under the "browse_select_fragment" tag is
 * reused. Back closes the activity while that fragment fills the frame; otherwise the default back
 * handling runs.
 */
package com.mitabex.cooleer.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;

import com.mitabex.cooleer.R;
import com.mitabex.cooleer.base.BaseActivity;
import com.mitabex.cooleer.base.BaseFragment;
import com.mitabex.cooleer.fragment.BrowseSelectFragment;

public class BrowseFileActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_file);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Intent intent = getIntent();
        // The "front_view" default is kept only when there is no launching intent; otherwise the
        // extra's value replaces it as read.
        String flag = "front_view";
        if (intent != null) {
            flag = intent.getStringExtra("key_dir_type");
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        BaseFragment fragment = (BaseFragment) fragmentManager
                .findFragmentByTag("browse_select_fragment");
        // A fragment already found by tag, such as one the fragment manager restored, is reused
        // instead of adding a second instance; either way it gets a fresh bundle before being
        // shown.
        if (fragment == null) {
            fragment = new BrowseSelectFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putString("key_dir_type", flag);
        fragment.setBundle(bundle);

        changeFragment(R.id.browse_file_frame_layout, fragment,
                "browse_select_fragment");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        BaseFragment baseFragment = (BaseFragment) fragmentManager
                .findFragmentById(R.id.browse_file_frame_layout);

        // Only the browse fragment's presence in the frame decides between closing the screen and
        // the inherited back behaviour.
        if (baseFragment instanceof BrowseSelectFragment) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

}
