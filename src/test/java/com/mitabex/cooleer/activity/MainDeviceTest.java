/*
 * Checks what the home screen does with the device id and Wi-Fi name the camera reports over each
 * channel. It covers the values stored in shared preferences under DEVICE_TYPE_ID, DEVICE_TYPE_KEY
 * and DISPLAY_MODE_KEY, and the drawer's device buttons. It also checks the logo, the question
 * text, the report menu item, the footer margin and the start-button icon. Each test may seed
 * preferences first, then calls `connect` and polls with `eventually`, because the results arrive
 * asynchronously. The last test also drops Wi-Fi by broadcast and checks that the name, the icon
 * and the UDP client reset.
 */
package com.mitabex.cooleer.activity;

import static com.mitabex.cooleer.activity.MainConnectTest.jpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.mitabex.camera.CameraStandIn;
import com.mitabex.cooleer.AppHost;
import com.mitabex.cooleer.R;
import com.mitabex.cooleer.socket.UdpClient;
import com.mitabex.cooleer.utils.AppUtils;
import com.mitabex.cooleer.utils.PreferencesHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;

/** The device id and the Wi-Fi name that arrive on each channel. */
@RunWith(RobolectricTestRunner.class)
public class MainDeviceTest {
    private final AppHost host = new AppHost();
    private final CameraStandIn camera = new CameraStandIn(Collections.singletonList(jpeg()));

    @After
    public void tearDown() {
        camera.stop();
        host.close();
    }

    private static SharedPreferences prefs() {
        // Reads the same preferences the app reads through PreferencesHelper, so values seeded
        // with `prefs().edit()` before launch are what the app sees.
        return PreferencesHelper.getSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Launches and lets the camera report the id over the channel. */
    private Activity connect(int id, String channel) throws Exception {
        // The id is set after launch but before the channel starts. Any channel string other than
        // "udp" or "socket", such as "native", starts the native channel.
        Activity main = host.launch();
        camera.setDeviceId(id);
        if (channel.equals("udp")) {
            camera.startUdp();
        } else if (channel.equals("socket")) {
            camera.startSocket();
        } else {
            camera.startNative();
        }
        return main;
    }

    /** Runs the app until the checks pass, for at most 8 s. */
    private void eventually(Runnable checks) {
        // Retries the whole block, not single asserts, so every check must pass in the same round.
        // An AssertionError before the 8 s deadline is swallowed and the host runs another 100 ms;
        // one after the deadline is rethrown, so the failure shows the last state seen. Other
        // exceptions propagate at once.
        long end = System.currentTimeMillis() + 8000;
        while (true) {
            try {
                checks.run();
                return;
            } catch (AssertionError e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
            host.run(100);
        }
    }

    /** The resource id of the image view's drawable. */
    static int image(Activity activity, int viewId) {
        // Relies on Robolectric's shadow remembering the resource a drawable was loaded from, so
        // the comparisons with R.mipmap ids only work for drawables set from resources.
        return shadowOf(((ImageView) activity.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    private static int visibility(Activity activity, int viewId) {
        return activity.findViewById(viewId).getVisibility();
    }

    @Test
    public void udpQuestionDeviceIsEarTypeWithQuestionAndPlayIcon() throws Exception {
        Activity main = connect(90, "udp");
        eventually(() -> {
            // Each default passed to getInt differs from the expected value (0 against 90, 0
            // against 1, 1 against 0), so a missing key fails instead of passing by chance.
            assertEquals(90, prefs().getInt("DEVICE_TYPE_ID", 0));
            assertEquals(1, prefs().getInt("DEVICE_TYPE_KEY", 0));
            assertEquals(0, prefs().getInt("DISPLAY_MODE_KEY", 1));
            assertEquals(R.mipmap.device_menu_ear_select, image(main, R.id.navigation_header_device_ear_btn));
            assertEquals(R.mipmap.device_menu_noise, image(main, R.id.navigation_header_device_noise_btn));
            assertEquals(View.VISIBLE, visibility(main, R.id.main_question_tv));
            assertEquals(R.mipmap.iv_play_connected, image(main, R.id.main_start_btn));
        });
    }

    @Test
    public void udpOtherIdUndoesStoredDeviceAnd106IsTooth() throws Exception {
        // Id 99 is seeded first, so the ijme layout is visible right after launch. Id 106 must
        // then overwrite the stored id with 0 and hide that layout; the -1 default below makes the
        // key's presence part of the check.
        prefs().edit().putInt("DEVICE_TYPE_ID", 99).apply();
        Activity main = connect(106, "udp");
        assertEquals(View.VISIBLE, visibility(main, R.id.main_ijme_layout));
        eventually(() -> {
            assertEquals(0, prefs().getInt("DEVICE_TYPE_ID", -1));
            assertEquals(View.GONE, visibility(main, R.id.main_ijme_layout));
            assertEquals(2, prefs().getInt("DEVICE_TYPE_KEY", 0));
            assertEquals(0, prefs().getInt("DISPLAY_MODE_KEY", 1));
            assertEquals(R.mipmap.device_menu_tooth_select, image(main, R.id.navigation_header_device_tooth_btn));
        });
    }

    @Test
    public void socketIjmeDeviceShowsIjmeHome() throws Exception {
        Activity main = connect(99, "socket");
        eventually(() -> {
            assertEquals(99, prefs().getInt("DEVICE_TYPE_ID", 0));
            assertEquals(View.VISIBLE, visibility(main, R.id.main_ijme_layout));
            assertEquals(View.VISIBLE, visibility(main, R.id.ijme_home_connected_layout));
            assertEquals(View.GONE, visibility(main, R.id.ijme_home_no_connect_layout));
        });
    }

    @Test
    public void socketEyeDevice() throws Exception {
        // Mode is seeded to 0 so the expected 1 after id 162 shows that the app changed it.
        prefs().edit().putInt("DISPLAY_MODE_KEY", 0).apply();
        Activity main = connect(162, "socket");
        eventually(() -> {
            assertEquals(3, prefs().getInt("DEVICE_TYPE_KEY", 0));
            assertEquals(1, prefs().getInt("DISPLAY_MODE_KEY", 1));
            assertEquals(View.VISIBLE, visibility(main, R.id.navigation_header_device_eye_layout));
            assertEquals(R.mipmap.device_menu_eyes_select, image(main, R.id.navigation_header_device_eye_btn));
        });
    }

    @Test
    public void socketSecondLogoDevice() throws Exception {
        Activity main = connect(237, "socket");
        eventually(() -> {
            assertEquals(237, prefs().getInt("DEVICE_TYPE_ID", 0));
            assertEquals(2, prefs().getInt("DEVICE_TYPE_KEY", 0));
            assertEquals(R.mipmap.ic_logo_kj008, image(main, R.id.main_logo_iv));
        });
    }

    @Test
    public void nativeAIDeviceShowsReportItem() throws Exception {
        Activity main = connect(250, "native");
        Menu menu = ((NavigationView) main.findViewById(R.id.main_navigation)).getMenu();
        View footer = main.findViewById(R.id.main_footer_layout);
        eventually(() -> {
            assertEquals(250, prefs().getInt("DEVICE_TYPE_ID", 0));
            assertTrue(menu.findItem(R.id.navigation_report).isVisible());
            // The margin is compared in pixels via AppUtils.dip2px for 450 dp, so the check holds
            // at whatever density Robolectric uses.
            assertEquals(AppUtils.dip2px(main, 450), ((FrameLayout.LayoutParams) footer.getLayoutParams()).topMargin);
        });
    }

    @Test
    public void nativeNoiseDeviceAfterEar() throws Exception {
        // Starts from type 1 with mode 0; id 180 must switch to type 0 with mode 1, selecting the
        // noise button and deselecting the ear button.
        prefs().edit().putInt("DEVICE_TYPE_KEY", 1).putInt("DISPLAY_MODE_KEY", 0).apply();
        Activity main = connect(180, "native");
        eventually(() -> {
            assertEquals(180, prefs().getInt("DEVICE_TYPE_ID", 0));
            assertEquals(0, prefs().getInt("DEVICE_TYPE_KEY", -1));
            assertEquals(1, prefs().getInt("DISPLAY_MODE_KEY", 1));
            assertEquals(R.mipmap.device_menu_noise_select, image(main, R.id.navigation_header_device_noise_btn));
            assertEquals(R.mipmap.device_menu_ear, image(main, R.id.navigation_header_device_ear_btn));
        });
        // Checked once the state has settled in `eventually`: for id 180 the report item stays
        // hidden, unlike for id 250.
        assertFalse(((NavigationView) main.findViewById(R.id.main_navigation)).getMenu()
                .findItem(R.id.navigation_report).isVisible());
    }

    @Test
    public void wifiNameShowsAndDropResetsIt() throws Exception {
        camera.setWifiName("CAM-5678");
        // With id 0 the expected start icon is iv_home_connected, not the iv_play_connected seen
        // for id 90.
        Activity main = connect(0, "udp");
        TextView name = main.findViewById(R.id.main_wifi_name_tv);
        eventually(() -> {
            assertEquals("CAM-5678", name.getText().toString());
            assertEquals(R.mipmap.iv_home_connected, image(main, R.id.main_start_btn));
        });

        // The camera is stopped and one step run before the broadcast, so the channel is already
        // closed when the disconnected Wi-Fi NetworkInfo arrives.
        camera.stop();
        host.run(100);
        Intent drop = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        drop.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        main.sendBroadcast(drop);
        // Idling the main looper delivers the broadcast before the reset is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.main_wifi_name), name.getText().toString());
        assertEquals(R.mipmap.iv_home, image(main, R.id.main_start_btn));
        assertFalse(UdpClient.getInstance().isActive());
    }
}
