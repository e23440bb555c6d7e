/*
 * Tests of the live view's controls on StreamActivity, inheriting host, camera, connect, picture,
 * press, sent and icon from LiveView. One test covers lock, zoom, mirror, orientation, auto-hide,
 * the gallery and back over channel 1. The other switches the device id through CameraStandIn to
 * show how the mirror and screen buttons act for different devices.
 */
package com.mitabex.cooleer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mitabex.cooleer.R;
import com.mitabex.cooleer.utils.MjpegThread;
import com.mitabex.cooleer.view.camera.SurfaceViewCallback;

import org.junit.Test;

/** The live view's controls. */
public class StreamControlsTest extends LiveView {

    /** Visibility of the top bar, zoom buttons, bottom bar and lock button. */
    private static String controls(Activity a) {
        // Joins four visibility constants (VISIBLE 0, INVISIBLE 4, GONE 8); for example "8840"
        // means top bar and zoom buttons gone, bottom bar invisible and lock button visible.
        return "" + a.findViewById(R.id.stream_top_layout).getVisibility() + a.findViewById(R.id.stream_scale_layout).getVisibility()
                + a.findViewById(R.id.stream_bottom_layout).getVisibility() + a.findViewById(R.id.stream_lock_btn).getVisibility();
    }

    private static int margin(Activity a) {
        // The test expects 100 after narrow and 0 after enlarge.
        return ((ViewGroup.MarginLayoutParams) a.findViewById(R.id.stream_mjpegview).getLayoutParams()).leftMargin;
    }

    private static int bar(Activity a) {
        // LinearLayout.VERTICAL (1) in landscape, HORIZONTAL (0) in portrait.
        return ((LinearLayout) a.findViewById(R.id.stream_bottom_layout)).getOrientation();
    }

    /** A tap on the picture. */
    private static void tap(Activity a) {
        // An ACTION_UP at (200, 300) sent to the activity's dispatch, not to a single view.
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, 300, 0));
    }

    @Test
    public void lockZoomMirrorTurnHideGalleryAndBack() throws Exception {
        camera.startUdp();
        StreamActivity a = connect();
        a.findViewById(R.id.stream_lock_btn).performClick();
        await(() -> controls(a).equals("8840"));
        tap(a);
        host.run(200);
        // While locked, a tap leaves the controls as they were.
        assertEquals("8840", controls(a));
        a.findViewById(R.id.stream_lock_btn).performClick();
        // Wall-clock time: the auto-hide check below measures real milliseconds since the unlock.
        long unlocked = System.currentTimeMillis();
        await(() -> controls(a).equals("0000"));

        a.findViewById(R.id.stream_narrow_btn).performClick();
        // Narrowing moves the picture 100 px in and swaps in the small circle.
        assertEquals(100, margin(a));
        assertEquals(R.mipmap.circle_small_icon, icon(a, R.id.stream_circle_im));
        a.findViewById(R.id.stream_enlarge_btn).performClick();
        assertEquals(0, margin(a));
        assertEquals(R.mipmap.circle_icon, icon(a, R.id.stream_circle_im));

        // device 80 is an ear scope: the mirror button shows ears
        a.findViewById(R.id.stream_mirror_btn).performClick();
        assertEquals(R.mipmap.icon_ear_right, icon(a, R.id.stream_mirror_btn));
        await(() -> picture(a).equals("RBGW."));

        // Narrowed again so that both turns can show the 100 margin is kept.
        a.findViewById(R.id.stream_narrow_btn).performClick();
        // the screen button turns to landscape (a vertical bottom bar) and back, keeping the zoom
        press(a, R.string.text_screen);
        host.turn();
        // Orientation and margin form one string; VERTICAL (1) plus "100" gives "1100".
        assertEquals(LinearLayout.VERTICAL + "100", "" + bar(a) + margin(a));
        press(a, R.string.text_screen);
        host.turn();
        assertEquals(LinearLayout.HORIZONTAL + "100", "" + bar(a) + margin(a));

        // untouched, the controls hide about 10 s after they showed; a tap brings them back
        await(() -> controls(a).equals("8848"));
        // The hide must come at least 9 s after the unlock.
        assertTrue(System.currentTimeMillis() - unlocked >= 9000);
        tap(a);
        await(() -> controls(a).equals("0000"));

        press(a, R.string.text_gallery);
        assertTrue(host.run(300) instanceof BrowseFileActivity);
        // back() returns the activity now in front, which must be the same StreamActivity.
        assertEquals(a, host.back());
        press(a, R.string.text_back);
        assertTrue(host.run(300) instanceof MainActivity);
        // the closed live view's frame thread has ended
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof MjpegThread));
    }

    /** The camera turns into this device; its message has come when the battery icon shows the level. */
    private void report(Activity a, int deviceId, int battery, int batteryIcon) {
        camera.setDeviceId(deviceId);
        camera.setBattery(battery);
        // Each call uses a battery level that differs from the last, so a new icon proves that a
        // message with the new id has arrived.
        await(() -> icon(a, R.id.stream_battery_im) == batteryIcon);
    }

    @Test
    public void deviceButtonsFlipSwitchCameraAndOpenThePhoneCamera() throws Exception {
        camera.setDeviceId(225);
        camera.startNative();
        StreamActivity a = connect();
        report(a, 225, 55, R.mipmap.n5_icon_camera_battery_6);
        press(a, R.string.text_screen);
        // For device 225 the screen button turns the picture but leaves the requested orientation
        // portrait.
        await(() -> picture(a).equals("WGBR."));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());

        report(a, 255, 45, R.mipmap.n5_icon_camera_battery_5);
        a.findViewById(R.id.stream_mirror_btn).performClick();
        // For device 255 the mirror button sends {'C', 1}, which CameraStandIn logs as switch
        // camera.
        await(() -> sent('C', 1));

        report(a, 223, 35, R.mipmap.n5_icon_camera_battery_4);
        press(a, R.string.text_screen);
        // For device 223 the screen button first asks for the CAMERA permission.
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The grant is delivered to the activity by hand, with grant result 0
        // (PERMISSION_GRANTED).
        a.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        SurfaceView preview = a.findViewById(R.id.stream_camera_surfaceview);
        assertEquals(View.VISIBLE, a.findViewById(R.id.stream_camera_layout).getVisibility());
        assertTrue(shadowOf(preview).getFakeSurfaceHolder().getCallbacks().iterator().next() instanceof SurfaceViewCallback);
        // The phone camera layout is shown, its surface has a SurfaceViewCallback, and the image
        // view gets a drawable.
        await(() -> ((ImageView) a.findViewById(R.id.stream_camera_mjpegview)).getDrawable() != null);
        press(a, R.string.text_screen);
        assertEquals(View.GONE, a.findViewById(R.id.stream_camera_layout).getVisibility());
    }
}
