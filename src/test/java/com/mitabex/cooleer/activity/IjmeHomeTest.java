/*
 * Robolectric tests drive the app through AppHost against a CameraStandIn that reports device id
 * 99, and check the IJME home on the main screen. The first test checks that the home switches
 * between its connected and not-connected layouts as the camera stops and starts, including after
 * a relaunch. The second checks that the connect button's Wi-Fi dialog opens the Wi-Fi settings or
 * closes. The third checks that the media, settings and help buttons open their screens, and that
 * the help image follows the locale. Each test starts the camera first, and tearDown stops it and
 * closes the host.
 */
package com.mitabex.cooleer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.mitabex.camera.CameraStandIn;
import com.mitabex.cooleer.AppHost;
import com.mitabex.cooleer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;

/** The home of the IJME camera (device id 99) on the player channel, and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class IjmeHomeTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own AppHost.
     */
    private final AppHost host = new AppHost();
    /**
     * Stays null until startCamera assigns it, which is why tearDown checks it.
     */
    private CameraStandIn camera;

    @After
    public void tearDown() {
        // Guards the case where a test throws before startCamera assigns the camera.
        if (camera != null) {
            camera.stop();
        }
        host.close();
    }

    private void startCamera() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        camera = new CameraStandIn(Collections.singletonList(jpeg.toByteArray()));
        // Id 99 is what makes the main screen pick the IJME home, as the class comment says.
        camera.setDeviceId(99);
        camera.startSocket();
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both give false.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Id 99 shows the IJME home; "not connected" until the player is prepared. */
    @Test
    public void deviceId99ShowsIjmeHomeAndFollowsTheConnection() throws Exception {
        startCamera();
        Activity main = host.launch();
        // Waits for both layouts, because the IJME home can appear before the connection is made.
        host.until(() -> shown(main, R.id.main_ijme_layout) && shown(main, R.id.ijme_home_connected_layout));
        assertEquals(View.GONE, main.findViewById(R.id.ijme_home_no_connect_layout).getVisibility());
        camera.stop();
        // Stopping the camera alone must flip the home to not connected, without any relaunch.
        host.until(() -> shown(main, R.id.ijme_home_no_connect_layout));
        assertEquals(View.GONE, main.findViewById(R.id.ijme_home_connected_layout).getVisibility());

        // the app starts again with the camera off: the stored id shows the home, not connected
        host.close();
        Activity again = host.launch();
        // Gives the relaunched app a second to settle before the not-connected state is asserted.
        host.run(1000);
        assertTrue(shown(again, R.id.main_ijme_layout) && shown(again, R.id.ijme_home_no_connect_layout));
        assertEquals(View.GONE, again.findViewById(R.id.ijme_home_connected_layout).getVisibility());
        startCamera();
        // Starting the camera after the launch must turn the same screen to connected.
        host.until(() -> shown(again, R.id.ijme_home_connected_layout));
        assertEquals(View.GONE, again.findViewById(R.id.ijme_home_no_connect_layout).getVisibility());
    }

    /** The connect button opens the Wi-Fi dialog, which opens the Wi-Fi settings or closes. */
    @Test
    public void connectButtonOpensWifiDialog() throws Exception {
        startCamera();
        Activity main = host.launch();
        host.until(() -> shown(main, R.id.ijme_home_connected_layout));
        camera.stop();
        // Brings the home to not connected, the state in which the connect button is tapped.
        host.until(() -> shown(main, R.id.ijme_home_no_connect_layout));

        main.findViewById(R.id.ijme_home_connect_btn).performClick();
        host.run(200);
        // The cast fails if the fragment under this tag is not a DialogFragment, and the next line
        // fails if the tag finds nothing.
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("IJME_WIFI_DIALOG");
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(main.getString(R.string.ijme_wifi_steps),
                ((TextView) dialog.getView().findViewById(R.id.ijme_wifi_steps_tv)).getText().toString());
        dialog.getView().findViewById(R.id.ijme_wifi_settings_btn).performClick();
        // Robolectric queues the intents the app starts, so this reads the intent the settings
        // button fired and checks its action.
        assertEquals(Settings.ACTION_WIFI_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        host.run(200);
        // After sending the user to settings, the dialog must be removed, not just hidden.
        assertTrue(main.getFragmentManager().findFragmentByTag("IJME_WIFI_DIALOG") == null);

        // the same dialog opens again on the next tap, and its close button closes it
        main.findViewById(R.id.ijme_home_connect_btn).performClick();
        host.run(200);
        // Uses the earlier reference, so the second tap must show the same fragment instance
        // again.
        assertTrue(dialog.getDialog().isShowing());
        dialog.getView().findViewById(R.id.ijme_wifi_close_btn).performClick();
        host.run(200);
        assertTrue(main.getFragmentManager().findFragmentByTag("IJME_WIFI_DIALOG") == null);
    }

    /** The help image the screen loads; it must be one of the app's assets. */
    private static String helpImage(Activity help) throws Exception {
        // Reads the last URL given to the help web view, recorded by Robolectric's shadow.
        String url = shadowOf((WebView) help.findViewById(R.id.ijme_help_web_view)).getLastLoadedUrl();
        String asset = url.substring("file:///android_asset/".length());
        try (InputStream in = help.getAssets().open(asset)) {
            // read returns -1 on an empty stream, so this checks that the asset exists and holds
            // data.
            assertTrue(in.read() >= 0);
        }
        return asset;
    }

    /** Gallery, settings (devices, tutorial, about) and help from the IJME home. */
    @Test
    public void mediaSettingsAndHelpButtons() throws Exception {
        startCamera();
        Activity main = host.launch();
        host.until(() -> shown(main, R.id.main_ijme_layout));
        main.findViewById(R.id.ijme_home_media_btn).performClick();
        // The returned activity is the one in front after the run.
        assertTrue(host.run(200) instanceof BrowseFileActivity);
        assertTrue(host.back() instanceof MainActivity);

        main.findViewById(R.id.ijme_home_settings_btn).performClick();
        assertTrue(host.run(200) instanceof IjmeSettingsActivity);
        GridView grid = host.tap(main.getString(R.string.text_devices)).findViewById(R.id.ijme_device_grid_view);
        assertEquals(4, grid.getAdapter().getCount());
        // Item 3 is the fourth and last entry of the four-item grid.
        assertEquals(R.mipmap.ijme_device_4, grid.getAdapter().getItem(3));
        assertTrue(host.tap(main.getString(R.string.text_back)) instanceof IjmeSettingsActivity);
        assertEquals("help_english.jpg", helpImage(host.tap(main.getString(R.string.text_tutorial))));
        assertTrue(host.tap(main.getString(R.string.text_back)) instanceof IjmeSettingsActivity);
        Activity about = host.tap(main.getString(R.string.text_about));
        assertEquals("2.0.0", ((TextView) about.findViewById(R.id.ijme_about_version_tv)).getText().toString());
        assertTrue(host.tap(main.getString(R.string.text_back)) instanceof IjmeSettingsActivity);
        assertTrue(host.tap(main.getString(R.string.text_back)) instanceof MainActivity);

        // the help button shows the help image of the phone's language
        RuntimeEnvironment.setQualifiers("fr-rFR");
        main.findViewById(R.id.ijme_home_help_btn).performClick();
        Activity help = host.run(200);
        assertTrue(help instanceof IjmeHelpActivity);
        assertEquals("help_french.jpg", helpImage(help));
    }
}
