package com.mitabex.cooleer.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitabex.camera.CameraStandIn;
import com.mitabex.cooleer.AppHost;
import com.mitabex.cooleer.R;
import com.mitabex.cooleer.dialog.BatteryDialog;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The phone and a camera of device 80 (display mode 0) sending a frame in quarters: red, green / blue, white. */
@RunWith(RobolectricTestRunner.class)
public abstract class LiveView {
    final AppHost host = new AppHost();
    CameraStandIn camera;

    /**
     * Every test starts with a default camera; a subclass may replace it through camera before it
     * starts.
     */
    LiveView() {
        camera(jpeg(160, 120));
    }

    /** Replaces the camera (before it starts) with one of device 80 sending these frames in turn. */
    void camera(byte[]... frames) {
        // The frames are sent in turn.
        camera = new CameraStandIn(Arrays.asList(frames));
        camera.setDeviceId(80);
    }

    /** A frame of this size in quarters: red, green / blue, white. */
    static byte[] jpeg(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};
        for (int i = 0; i < 4; i++) {
            Paint paint = new Paint();
            paint.setColor(colors[i]);
            // Column i % 2, row i / 2; for 160 x 120, i = 3 gives the white rect (80, 60, 160,
            // 120).
            new Canvas(b).drawRect(i % 2 * w / 2, i / 2 * h / 2, (i % 2 + 1) * w / 2, (i / 2 + 1) * h / 2, paint);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @After
    public void tearDown() {
        camera.stop();
        host.close();
    }

    /** Starts the app if needed, taps the start button and waits for the live view's first frame. */
    StreamActivity connect() {
        // Reuses the app if a screen is already in front.
        if (host.front() == null) {
            host.launch();
            // A fixed second after launch before the start button is pressed.
            host.run(1000);
        }
        host.front().findViewById(R.id.main_start_btn).performClick();
        // Waits for both the screen and a first drawable, so picture can be read at once.
        await(() -> host.front() instanceof StreamActivity
                && ((ImageView) host.front().findViewById(R.id.stream_mjpegview)).getDrawable() != null);
        return (StreamActivity) host.front();
    }

    /** Runs the app until the condition holds; fails after 20 s (the machine may be busy). */
    void await(BooleanSupplier condition) {
        host.until(condition);
    }

    /** The picture's colours at its quarters and corner ('.' clear); the frame as sent shows as "BRWG.". */
    static String picture(Activity a) {
        Bitmap b = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.stream_mjpegview)).getDrawable()).getBitmap();
        int w = b.getWidth(), h = b.getHeight();
        StringBuilder s = new StringBuilder();
        // The centres of the four quarters, then (1, 1) for the corner.
        for (int p : new int[]{b.getPixel(w / 4, h / 4), b.getPixel(w * 3 / 4, h / 4), b.getPixel(w / 4, h * 3 / 4),
                b.getPixel(w * 3 / 4, h * 3 / 4), b.getPixel(1, 1)}) {
            // Each channel counts above 128; white is tested first, so yellow reads as R and black
            // as ?.
            boolean r = Color.red(p) > 128, g = Color.green(p) > 128, bl = Color.blue(p) > 128;
            s.append(Color.alpha(p) < 128 ? '.' : r && g && bl ? 'W' : r ? 'R' : g ? 'G' : bl ? 'B' : '?');
        }
        return s.toString();
    }

    /** The resource an image view shows. */
    static int icon(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Clicks the button that shows this text. */
    static void press(Activity a, int text) {
        ArrayList<View> views = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(views, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // Takes the first match; get(0) throws when no view shows the text.
        views.get(0).performClick();
    }

    /** Whether the camera has received exactly these bytes. */
    boolean sent(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // The cast keeps the low 8 bits, so callers may write 255 for -1.
            data[i] = (byte) bytes[i];
        }
        return camera.received().stream().anyMatch(d -> Arrays.equals(d, data));
    }

    /** The battery warning while it shows, else null. */
    static Dialog warning(Activity a) {
        BatteryDialog dialog = (BatteryDialog) a.getFragmentManager().findFragmentByTag("BATTERY_DIALOG");
        // Null both when the fragment is absent and when it is not showing.
        return dialog != null && dialog.isShowing() ? dialog.getDialog() : null;
    }

    /** Waits for the battery warning with this text and closes it with its button. */
    void closeWarning(Activity a, int text) {
        await(() -> warning(a) != null
                && a.getString(text).contentEquals(((TextView) warning(a).findViewById(R.id.battery_dialog_tip_tv)).getText()));
        warning(a).findViewById(R.id.battery_dialog_ok_btn).performClick();
        host.run(200);
    }

    /** The paths of the photos handed to the media scanner. */
    static List<String> scanned() {
        // A copy, so later scans leave the returned list unchanged.
        return new ArrayList<>(ShadowMediaScannerConnection.getSavedPaths());
    }

    static File[] files(String dir) {
        // listFiles gives null when the folder does not exist, so filled needs the folder to
        // exist.
        return new File(dir).listFiles();
    }

    /** Whether the folder holds this many files, each with data (a recording's first frames). */
    static boolean filled(String dir, int count) {
        // Both the count and a non-empty length for every file must hold.
        return files(dir).length == count && Arrays.stream(files(dir)).allMatch(f -> f.length() > 0);
    }
}
