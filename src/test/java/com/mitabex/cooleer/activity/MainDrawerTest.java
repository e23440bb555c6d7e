/*
 * Exercises the home screen's drawer and nearby taps. Each menu item opens its screen or acts on
 * main. The four footer buttons store a device type and move the selected icon. The background
 * image first opens Wi-Fi settings and then starts a timed connect attempt, and the ICP line opens
 * a browser. Intents sent outside the app are read from the last entry of `host.foreign`. No
 * camera runs here, so the connect attempt ends with the tip toast.
 */
package com.mitabex.cooleer.activity;

import static com.mitabex.cooleer.activity.MainDeviceTest.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;

import com.google.android.material.navigation.NavigationView;
import com.mitabex.cooleer.AppHost;
import com.mitabex.cooleer.R;
import com.mitabex.cooleer.dialog.SettingsDialog;
import com.mitabex.cooleer.utils.PreferencesHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The drawer menu, the device footer, the background tap and the ICP line. */
@RunWith(RobolectricTestRunner.class)
public class MainDrawerTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    private Class<?> openFromMenu(Activity main, int itemId) {
        // Runs the menu action directly, without opening the drawer. If another activity comes to
        // the front, it is finished and main must be back in front, so each call starts from main.
        // Items that stay on main, such as settings and change device, return MainActivity's
        // class.
        Menu menu = ((NavigationView) main.findViewById(R.id.main_navigation)).getMenu();
        menu.performIdentifierAction(itemId, 0);
        Activity front = host.run(100);
        if (front != main) {
            front.finish();
            assertEquals(main, host.run(100));
        }
        return front.getClass();
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        Activity main = host.launch();
        assertEquals(BrowseFileActivity.class, openFromMenu(main, R.id.navigation_gallery));
        assertEquals(InstructionActivity.class, openFromMenu(main, R.id.navigation_help));
        assertEquals(DeclareActivity.class, openFromMenu(main, R.id.navigation_privacy_policy));
        assertEquals(ReportActivity.class, openFromMenu(main, R.id.navigation_report));

        openFromMenu(main, R.id.navigation_settings);
        assertTrue(((SettingsDialog) main.getFragmentManager().findFragmentByTag("SETTINGS_DIALOG")).isShowing());

        View footer = main.findViewById(R.id.main_footer_layout);
        // Change device toggles the footer: the first call shows it and the second hides it.
        openFromMenu(main, R.id.navigation_change_device);
        assertEquals(View.VISIBLE, footer.getVisibility());
        openFromMenu(main, R.id.navigation_change_device);
        assertEquals(View.GONE, footer.getVisibility());
    }

    @Test
    public void footerButtonsStoreTypeAndMoveSelection() {
        // an eye device was seen before: the eye button shows and is selected
        PreferencesHelper.putIntValue(RuntimeEnvironment.getApplication(), "DEVICE_TYPE_KEY", 3);
        Activity main = host.launch();
        openFromMenu(main, R.id.navigation_change_device);
        assertEquals(View.VISIBLE, main.findViewById(R.id.navigation_header_device_eye_layout).getVisibility());
        // Each row holds a button id, the DEVICE_TYPE_KEY it must store and its selected icon.
        // `previous` starts at the eye row, which the stored key 3 selects, so the first click, on
        // ear, checks that eye lost its selection.
        int[][] buttons = {
                {R.id.navigation_header_device_ear_btn, 1, R.mipmap.device_menu_ear_select},
                {R.id.navigation_header_device_tooth_btn, 2, R.mipmap.device_menu_tooth_select},
                {R.id.navigation_header_device_noise_btn, 0, R.mipmap.device_menu_noise_select},
                {R.id.navigation_header_device_eye_btn, 3, R.mipmap.device_menu_eyes_select}};
        int[] previous = buttons[3];
        for (int[] button : buttons) {
            main.findViewById(button[0]).performClick();
            assertEquals(button[1], PreferencesHelper.getSharedPreferences(main).getInt("DEVICE_TYPE_KEY", -1));
            assertEquals(button[2], image(main, button[0]));
            // Only checks that the previous button no longer shows its selected icon, not which
            // icon it shows instead.
            assertNotEquals(previous[2], image(main, previous[0]));
            previous = button;
        }
    }

    @Test
    public void backgroundTapOpensWifiSettingsThenConnects() {
        Activity main = host.launch();
        View overlay = main.findViewById(R.id.main_home_initialization_layout);
        // The first tap must record a Wi-Fi settings intent and leave the overlay hidden. The
        // second tap shows the overlay, and after 2100 ms of idle the attempt has ended with the
        // overlay gone and the tip toast shown.
        main.findViewById(R.id.main_home_background_im).performClick();
        host.run(50);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, host.foreign.get(host.foreign.size() - 1).getAction());
        assertEquals(View.GONE, overlay.getVisibility());

        main.findViewById(R.id.main_home_background_im).performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(main.getString(R.string.connect_device_tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void icpLineOpensBrowser() {
        Activity main = host.launch();
        main.findViewById(R.id.navigation_header_icp_tv).performClick();
        host.run(50);
        // The browser intent is the last one `host.foreign` holds; its data is compared as a
        // parsed Uri.
        Intent browser = host.foreign.get(host.foreign.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://beian.miit.gov.cn"), browser.getData());
    }
}
