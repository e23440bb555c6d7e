/*
 * Checks the settings dialog opened from the home drawer. Picking French stores language flag 3
 * and brings up a new MainActivity with French text and images, and other screens follow the
 * stored language too. With no stored flag under the "de" qualifier, German is marked; picking it
 * keeps the same activity and stores nothing. Picking circle display stores mode 0 and marks the
 * button, and the live view then shows circle_icon. After the ear device button is pressed, the
 * display choice is invisible.
 */
package com.mitabex.cooleer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.mitabex.camera.CameraStandIn;
import com.mitabex.cooleer.AppHost;
import com.mitabex.cooleer.R;
import com.mitabex.cooleer.utils.PreferencesHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

/** The settings dialog's language and display mode. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final AppHost host = new AppHost();
    private CameraStandIn camera;

    @After
    public void tearDown() {
        if (camera != null) {
            camera.stop();
        }
        host.close();
    }

    /** Selects an item of the drawer's menu. */
    static void openDrawerItem(Activity main, int id) {
        ((NavigationView) main.findViewById(R.id.main_navigation)).getMenu().performIdentifierAction(id, 0);
    }

    /** Runs the app until the front activity is of the given type, for at most the given time. */
    static Activity runUntil(AppHost host, Class<?> type, long millis) {
        // Returns whatever is in front when time runs out, without failing, so callers check the
        // type themselves.
        long end = System.currentTimeMillis() + millis;
        while (!type.isInstance(host.front()) && System.currentTimeMillis() < end) {
            host.run(100);
        }
        return host.front();
    }

    /** Opens the settings dialog from the drawer and returns its view. */
    static View openSettings(AppHost host, Activity main) {
        openDrawerItem(main, R.id.navigation_settings);
        // One 100 ms step lets the dialog's fragment transaction commit, so findFragmentByTag
        // finds it under "SETTINGS_DIALOG".
        host.run(100);
        return ((DialogFragment) main.getFragmentManager().findFragmentByTag("SETTINGS_DIALOG")).getView();
    }

    static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    private static int prefs(Activity activity, String key) {
        // The -1 default tells an absent key apart from a stored 0 or 3, which the German test
        // relies on.
        return PreferencesHelper.getSharedPreferences(activity).getInt(key, -1);
    }

    @Test
    public void pickedLanguageIsStoredAndRestartsMainInIt() {
        Activity main = host.launch();
        openSettings(host, main).findViewById(R.id.settings_french_btn).performClick();
        // Must be a different MainActivity instance from the one launched.
        Activity restarted = host.run(200);
        assertNotSame(main, restarted);
        assertTrue(restarted instanceof MainActivity);
        assertEquals(3, prefs(restarted, "key_language_flag"));
        assertEquals("Aucun appareil connecté",
                ((TextView) restarted.findViewById(R.id.main_wifi_name_tv)).getText().toString());
        assertEquals(R.mipmap.home_background_2_fr,
                resId(((ImageView) restarted.findViewById(R.id.main_home_background_im)).getDrawable()));
        View settings = openSettings(host, restarted);
        assertEquals(R.mipmap.settings_background_press,
                resId(settings.findViewById(R.id.settings_french_btn).getBackground()));
        // another screen follows the stored language too
        openDrawerItem(restarted, R.id.navigation_help);
        Activity help = host.run(100);
        assertTrue(help instanceof InstructionActivity);
        // "Retour" among the help screen's texts shows the language applies beyond MainActivity.
        assertTrue(AppHost.texts(help).contains("Retour"));
    }

    @Test
    @Config(qualifiers = "de")
    public void withNoStoredLanguageTheDeviceLocaleIsInUse() {
        Activity main = host.launch();
        assertEquals("Kein Gerät verbunden",
                ((TextView) main.findViewById(R.id.main_wifi_name_tv)).getText().toString());
        assertEquals(R.mipmap.home_background_2_de,
                resId(((ImageView) main.findViewById(R.id.main_home_background_im)).getDrawable()));
        View settings = openSettings(host, main);
        View german = settings.findViewById(R.id.settings_german_btn);
        assertEquals(R.mipmap.settings_background_press, resId(german.getBackground()));
        german.performClick();
        // Picking the language already in use leaves the same instance in front and stores no
        // flag, so the key reads -1.
        assertSame(main, host.run(200));
        assertEquals(-1, prefs(main, "key_language_flag"));
    }

    @Test
    public void displayModeIsStoredMarkedAndUsedByTheLiveView() throws Exception {
        Activity main = host.launch();
        View settings = openSettings(host, main);
        settings.findViewById(R.id.settings_display_circle_btn).performClick();
        // The mode is stored at once on the click, before any host step.
        assertEquals(0, prefs(main, "DISPLAY_MODE_KEY"));
        assertEquals(R.mipmap.settings_background_press,
                resId(settings.findViewById(R.id.settings_display_circle_btn).getBackground()));
        assertEquals(R.mipmap.settings_background,
                resId(settings.findViewById(R.id.settings_display_square_btn).getBackground()));
        // `main` is reassigned to the activity in front after 200 ms, so later clicks go to that
        // one.
        main = host.run(200);

        // The camera is created only at this point, so the earlier dialog steps run with no
        // channel.
        camera = new CameraStandIn(Collections.singletonList(jpeg()));
        camera.startUdp();
        main.findViewById(R.id.main_start_btn).performClick();
        Activity stream = runUntil(host, StreamActivity.class, 4500);
        assertEquals(R.mipmap.circle_icon,
                resId(((ImageView) stream.findViewById(R.id.stream_circle_im)).getDrawable()));
        camera.stop();
        camera = null;
        // Stepping back from the stream screen returns main to the front.
        main = host.back();

        // device type 1 (ear) hides the choice
        main.findViewById(R.id.navigation_header_device_ear_btn).performClick();
        // INVISIBLE rather than GONE, so the layout keeps its space.
        assertEquals(View.INVISIBLE, openSettings(host, main).findViewById(R.id.settings_display_layout).getVisibility());
    }

    /**
     * Builds the frame data: a 160x120 bitmap in one color, encoded as JPEG at quality 80.
     */
    static byte[] jpeg() {
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }
}
