/*
 * Robolectric tests that drive the skin live view (SkinActivity) end to end. openSkin builds a
 * CameraStandIn that sends one 160x120 JPEG, red on the left and blue on the right, over the
 * native channel, launches the app through AppHost, taps the main start button and returns once
 * the MjpegView has decoded a frame. Each test then presses controls by visible text or id and
 * advances the host with run and until. It checks views, files in the photo and video folders, the
 * bytes the camera received and LitePal records. skinTest runs the detection flow and hands
 * DetectionActivity to the two detection tests.
 */
package com.mitabex.cooleer.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.mitabex.camera.CameraStandIn;
import com.mitabex.cooleer.AppHost;
import com.mitabex.cooleer.R;
import com.mitabex.cooleer.bean.SkinItems;
import com.mitabex.cooleer.utils.AppUtils;
import com.mitabex.cooleer.utils.PreferencesHelper;
import com.mitabex.cooleer.view.MjpegView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class SkinActivityTest {
    /**
     * One host per test instance; tearDown closes it only after the camera has stopped.
     */
    private final AppHost host = new AppHost().withSurfaces();
    /**
     * Assigned in openSkin, which every test calls; tearDown relies on it being set.
     */
    private CameraStandIn camera;

    @After
    public void tearDown() {
        // stop() closes every socket the camera opened and joins each of its threads for up to a
        // second, so no camera thread outlives the test.
        camera.stop();
        host.close();
    }

    /**
     * Launches the app with the AI camera (id 250) sending 160x120 frames, red left and blue
     * right; start is tapped before the first frame (which opens the live view) or after it.
     */
    private Activity openSkin(int angle, boolean tapFirst) throws Exception {
        int[] pixels = new int[160 * 120];
        // Pixel i sits in column i % 160, so columns 0-79 are red and 80-159 blue; the photo and
        // video checks later look for these two halves after turning.
        for (int i = 0; i < pixels.length; i++) pixels[i] = i % 160 < 80 ? Color.RED : Color.BLUE;
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, 160, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The single JPEG is the only frame, and the camera loops it at about 15 per second.
        camera = new CameraStandIn(Collections.singletonList(jpeg.toByteArray()));
        // The javadoc names id 250 as the AI camera; with it, the start button must open
        // SkinActivity, as asserted below.
        camera.setDeviceId(250);
        camera.setAngle(angle);
        Activity main = host.launch();
        // With tapFirst, start is pressed before any frame has been sent; otherwise it is pressed
        // after a second of native frames.
        if (tapFirst) main.findViewById(R.id.main_start_btn).performClick();
        camera.startNative();
        host.run(1000);
        if (!tapFirst) main.findViewById(R.id.main_start_btn).performClick();
        // host.run lets 300 ms pass and returns the activity in front, which must be SkinActivity.
        Activity skin = host.run(300);
        assertTrue(skin instanceof SkinActivity);
        // Returning only after a decoded frame lets callers take photos or record at once.
        await(() -> ((MjpegView) skin.findViewById(R.id.stream_mjpegview)).getMjpegWidth() > 0);
        return skin;
    }

    private void await(BooleanSupplier condition) {
        host.until(condition);
    }

    /** Clicks the view that shows the string. */
    static void click(Activity activity, int text) {
        // Searches the whole window from the decor view and fails the test when no TextView shows
        // exactly the string.
        assertTrue(click(activity.getWindow().getDecorView(), activity.getString(text)));
    }

    /**
     * Depth-first search: the first TextView in child order whose text equals the string is
     * clicked and its performClick result returned; a leaf that does not match, or a group with no
     * match below it, gives false.
     */
    private static boolean click(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view.performClick();
        // The instanceof test in the loop condition makes non-group views skip the loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static int icon(Activity activity, int id) {
        // Reads the resource id the drawable was created from through Robolectric's shadow, so
        // icons can be compared with R.mipmap ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static File[] files(String dir, String suffix) {
        // listFiles returns null when dir is not a directory.
        return new File(dir).listFiles((d, name) -> name.endsWith(suffix));
    }

    private static DialogFragment dialog(Activity activity, String tag) {
        // Null until the activity has added a fragment with this tag, which is why tests poll it
        // inside await.
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private static String dialogText(Activity activity, String tag, int id) {
        return ((TextView) dialog(activity, tag).getDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void liveView() throws Exception {
        // Display mode 0 is stored before launch; with it the circle image stays hidden and the
        // saved photo gets a black corner, both checked below.
        PreferencesHelper.putIntValue(RuntimeEnvironment.getApplication(), "DISPLAY_MODE_KEY", 0);
        Activity skin = openSkin(180, true);
        MjpegView view = skin.findViewById(R.id.stream_mjpegview);
        assertEquals(View.GONE, skin.findViewById(R.id.stream_circle_im).getVisibility());

        // lock hides the controls but the lock button; unlock shows them (and restarts auto-hide)
        skin.findViewById(R.id.stream_lock_btn).performClick();
        // A short run lets posted UI changes happen before visibility is read.
        host.run(100);
        assertEquals(View.GONE, skin.findViewById(R.id.stream_top_layout).getVisibility());
        assertEquals(View.VISIBLE, skin.findViewById(R.id.stream_lock_btn).getVisibility());
        skin.findViewById(R.id.stream_lock_btn).performClick();
        host.run(100);
        assertEquals(View.VISIBLE, skin.findViewById(R.id.stream_top_layout).getVisibility());

        // photo: circle mask, frame turned by the option angle (180) and the view (90): red below
        String photos = AppUtils.getPhotoPath(skin);
        click(skin, R.string.text_take_photo);
        await(() -> files(photos, ".jpg").length == 1);
        File photo = files(photos, ".jpg")[0];
        // Waits until the Robolectric media scanner shadow has the photo's path, not just until
        // the file exists.
        await(() -> ShadowMediaScannerConnection.getSavedPaths().contains(photo.getPath()));
        Bitmap bitmap = BitmapFactory.decodeFile(photo.getPath());
        // Point (10, 10) lies outside the circle mask, so it must be black.
        assertEquals(Color.BLACK, bitmap.getPixel(10, 10));
        // Column 640 is sampled above and below the middle: blue at y 300 and red at y 980, as the
        // turned halves should lie; the threshold of 200 leaves room for JPEG colour loss.
        assertTrue(Color.blue(bitmap.getPixel(640, 300)) > 200 && Color.red(bitmap.getPixel(640, 980)) > 200);

        // record: the timer counts, a second tap writes the video
        skin.findViewById(R.id.stream_record_btn).performClick();
        TextView timer = skin.findViewById(R.id.stream_record_timer_tv);
        // The timer reading 00:01 shows that a second of recording has passed.
        await(() -> "00:01".equals(timer.getText().toString()));
        skin.findViewById(R.id.stream_record_btn).performClick();
        assertEquals(View.GONE, timer.getVisibility());
        assertEquals(1, files(AppUtils.getVideoPath(skin), ".mp4").length);

        // light: the switch sends the native command; the camera's light state comes back to it
        Switch light = skin.findViewById(R.id.stream_light_control_switch);
        light.performClick();
        // The one-byte {2} equals LIGHT_ON; CameraStandIn's handleCommand sets its light from a
        // one-byte datagram.
        await(() -> camera.received().stream().anyMatch(b -> Arrays.equals(b, new byte[]{2})));
        camera.setLight(CameraStandIn.LIGHT_OFF);
        // The light turned off at the camera reaches the app in its 4-byte message; the switch
        // must uncheck, and the camera must also have received {1}.
        await(() -> !light.isChecked() && camera.received().stream().anyMatch(b -> Arrays.equals(b, new byte[]{1})));

        // battery: level icon, the warning below 15 % and, once closed, the one below 5 %
        camera.setBattery(12);
        await(() -> dialog(skin, "BATTERY_DIALOG") != null);
        assertEquals(R.mipmap.n5_icon_camera_battery_2, icon(skin, R.id.stream_battery_im));
        assertEquals(skin.getString(R.string.battery_dialog_tip_15), dialogText(skin, "BATTERY_DIALOG", R.id.battery_dialog_tip_tv));
        dialog(skin, "BATTERY_DIALOG").getDialog().findViewById(R.id.battery_dialog_ok_btn).performClick();
        // 4 % must switch the icon to battery_1 and open the warning again with the 5 % text.
        camera.setBattery(4);
        await(() -> icon(skin, R.id.stream_battery_im) == R.mipmap.n5_icon_camera_battery_1 && dialog(skin, "BATTERY_DIALOG") != null);
        assertEquals(skin.getString(R.string.battery_dialog_tip_5), dialogText(skin, "BATTERY_DIALOG", R.id.battery_dialog_tip_tv));

        skin.findViewById(R.id.stream_narrow_btn).performClick();
        // The narrow button's own icon shows its pressed state.
        assertEquals(R.mipmap.icon_narrow_press, icon(skin, R.id.stream_narrow_btn));
        skin.findViewById(R.id.stream_mirror_btn).performClick();
        assertTrue(view.isMirror());

        // with no touch the controls hide by themselves
        await(() -> skin.findViewById(R.id.stream_top_layout).getVisibility() == View.GONE);

        // landscape: the layout is made again (zoom kept) and the stream comes back into it
        click(skin, R.string.text_screen);
        // After turn() the activity holds a new MjpegView, asserted below to differ from the old
        // one, while the narrow button keeps its pressed icon.
        host.turn();
        MjpegView land = skin.findViewById(R.id.stream_mjpegview);
        assertNotSame(view, land);
        await(() -> land.getMjpegWidth() > 0 && land.getVisibility() == View.VISIBLE);
        assertEquals(R.mipmap.icon_narrow_press, icon(skin, R.id.stream_narrow_btn));
        skin.findViewById(R.id.stream_enlarge_btn).performClick();
        assertEquals(R.mipmap.icon_enlarge_press, icon(skin, R.id.stream_enlarge_btn));

        click(skin, R.string.text_gallery);
        assertTrue(host.run(300) instanceof BrowseFileActivity);
        // back() returns to the live view before its back button is pressed.
        host.back();
        click(skin, R.string.text_back);
        assertTrue(host.run(300) instanceof MainActivity);
    }

    @Test
    public void recordingAgainAfterTheGalleryTakesNoFramesFromBefore() throws Exception {
        PreferencesHelper.putIntValue(RuntimeEnvironment.getApplication(), "DISPLAY_MODE_KEY", 0);
        // Recording starts before the gallery visit, and the second video must hold no frame from
        // that first session.
        Activity skin = openSkin(180, true);
        String dir = AppUtils.getVideoPath(skin);
        skin.findViewById(R.id.stream_record_btn).performClick();
        // Waits until the first video file exists and has data.
        await(() -> files(dir, ".mp4").length == 1 && files(dir, ".mp4")[0].length() > 0);
        File first = files(dir, ".mp4")[0];
        // left while recording, then the camera is held upright: red at the top, no more blue
        click(skin, R.string.text_gallery);
        // The angle is changed while the gallery is in front, so only frames sent after it should
        // reach the second video.
        camera.setAngle(0);
        host.run(300);
        host.back();
        MjpegView view = skin.findViewById(R.id.stream_mjpegview);
        await(() -> view.getVisibility() == View.VISIBLE && view.getMjpegWidth() > 0);
        skin.findViewById(R.id.stream_record_btn).performClick();
        TextView timer = skin.findViewById(R.id.stream_record_timer_tv);
        await(() -> "00:01".equals(timer.getText().toString()));
        skin.findViewById(R.id.stream_record_btn).performClick();
        // The second video is the .mp4 that differs from the first; get() fails the test if there
        // is none.
        File second = Arrays.stream(files(dir, ".mp4")).filter(f -> !f.equals(first)).findFirst().get();
        try (RandomAccessFile video = new RandomAccessFile(second, "r")) {
            // Frames are 1280 * 1280 * 3 / 2 = 2457600 bytes of YUV with luma first; 300 * 1280 +
            // 640 is the luma of row 300, column 640, in the first frame, and each step reads the
            // same pixel in the next frame.
            for (long at = 300 * 1280 + 640; at < video.length(); at += 1280 * 1280 * 3 / 2) {
                video.seek(at);
                // The limit of 60 lies between blue's and red's luma, so any frame that still
                // shows blue there fails.
                assertTrue(video.read() > 60); // luma of red 82, of blue 41
            }
        }
    }

    @Test
    public void buttonsWithoutStreamShowConnectTip() throws Exception {
        Activity skin = openSkin(0, false);
        // The camera stops after the live view has a picture; after the gallery round trip the
        // view must be gone.
        camera.stop();
        click(skin, R.string.text_gallery);
        host.run(300);
        host.back();
        assertEquals(View.GONE, skin.findViewById(R.id.stream_mjpegview).getVisibility());
        click(skin, R.string.text_take_photo);
        skin.findViewById(R.id.stream_record_btn).performClick();
        click(skin, R.string.text_skin_detection);
        host.run(1500);
        // Photo, record and skin detection each give one toast, and no photo is written.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(skin.getString(R.string.connect_device_tip), ShadowToast.getTextOfLatestToast());
        assertEquals(0, files(AppUtils.getPhotoPath(skin), ".jpg").length);
    }

    /** Runs the skin test from the live view; returns DetectionActivity. */
    private Activity skinTest() throws Exception {
        Activity skin = openSkin(0, false);
        click(skin, R.string.text_skin_detection);
        host.run(100);
        assertEquals(skin.getString(R.string.dialog_detecting), dialogText(skin, "waiting_detection_dialog", R.id.waiting_dialog_tv));
        // No SkinItems row exists before detection ends, so later tests find exactly the one it
        // saves.
        assertTrue(LitePal.findAll(SkinItems.class).isEmpty());
        await(() -> host.front() instanceof DetectionActivity);
        assertNull(dialog(skin, "waiting_detection_dialog"));
        return host.front();
    }

    @Test
    public void skinTestSavesRecordAndOpensDetection() throws Exception {
        Activity detection = skinTest();
        List<SkinItems> items = LitePal.findAll(SkinItems.class);
        assertEquals(1, items.size());
        SkinItems item = items.get(0);
        // The record number is "NO." followed by 14 digits.
        assertTrue(item.getNumber().matches("NO\\.\\d{14}"));
        assertEquals(item.getNumber(), ((TextView) detection.findViewById(R.id.detection_test_results_tv)).getText().toString());
        // The total is the integer mean of four scores, two of them fixed at 25 and 35 for this
        // frame; for example blackhead 40 and sensitive 20 give (25 + 35 + 40 + 20) / 4 = 30.
        assertEquals((25 + 35 + item.getPointBlackhead() + item.getPointSensitive()) / 4, item.getPointTotal());
    }

    @Test
    public void detectionShowsScoresAndResults() throws Exception {
        Activity detection = skinTest();
        SkinItems item = LitePal.findAll(SkinItems.class).get(0);
        View chart = detection.findViewById(R.id.detection_distribution_view);
        // The chart's private fields are read by reflection: labels from skin_detection_item,
        // scores in the order 35, 25, sensitive, blackhead.
        assertArrayEquals(detection.getResources().getStringArray(R.array.skin_detection_item), ReflectionHelpers.getField(chart, "ability"));
        assertArrayEquals(new int[]{35, 25, item.getPointSensitive(), item.getPointBlackhead()}, ReflectionHelpers.getField(chart, "abilityScore"));
        // back, title, number, then name, degree and text of each result; a test's total stays below 65
        List<String> texts = AppHost.texts(detection);
        String[] titles = detection.getResources().getStringArray(R.array.skin_detection_result);
        // Index 3 begins the first result, so result k begins at 3 + 3k: titles at 3, 6, 9 and 12.
        assertEquals(Arrays.asList(titles[0], item.getPointTotal() + detection.getString(R.string.detection_view_report_point),
                detection.getString(R.string.detection_skin_composite_score_slight), titles[1]), texts.subList(3, 7));
        assertEquals(Arrays.asList(titles[2], titles[3]), Arrays.asList(texts.get(9), texts.get(12)));
        // Three texts before the results and four results of three texts each: 3 + 4 * 3 = 15.
        assertEquals(15, texts.size());
    }
}
