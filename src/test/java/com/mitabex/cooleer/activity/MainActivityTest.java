/*
 * Launching the app with no camera must open MainActivity showing the expected Wi-Fi name text and
 * a visible start button. The drawer's navigation menu has its gallery, settings, help and privacy
 * policy items visible and its report item hidden. AppHost starts the app, and tearDown closes it
 * after the test.
 */
package com.mitabex.cooleer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.mitabex.cooleer.AppHost;
import com.mitabex.cooleer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void launcherShowsHomeScreen() {
        Activity activity = host.launch();
        assertTrue(activity instanceof MainActivity);
        assertEquals(activity.getString(R.string.main_wifi_name),
                ((TextView) activity.findViewById(R.id.main_wifi_name_tv)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_start_btn).getVisibility());
        Menu menu = ((NavigationView) activity.findViewById(R.id.main_navigation)).getMenu();
        assertTrue(menu.findItem(R.id.navigation_gallery).isVisible());
        assertTrue(menu.findItem(R.id.navigation_settings).isVisible());
        assertTrue(menu.findItem(R.id.navigation_help).isVisible());
        assertTrue(menu.findItem(R.id.navigation_privacy_policy).isVisible());
        // With no camera connected, the report item must stay hidden while the other four items
        // are shown.
        assertFalse(menu.findItem(R.id.navigation_report).isVisible());
    }
}
