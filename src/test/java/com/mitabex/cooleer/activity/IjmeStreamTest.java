package com.mitabex.cooleer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitabex.camera.CameraStandIn;
import com.mitabex.cooleer.AppHost;
import com.mitabex.cooleer.R;
import com.mitabex.cooleer.socket.SocketClient;
import com.mitabex.cooleer.utils.MjpegThread;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/** IjmeStreamActivity, opened from the IJME home, on the player channel. */
@RunWith(RobolectricTestRunner.class)
public class IjmeStreamTest {
    private final AppHost host = new AppHost();
    private CameraStandIn camera;
    /**
     * The stream screen opened by openStream; every test calls it first.
     */
    private Activity stream;

    @After
    public void tearDown() {
        // openStream always assigns camera, so no null check is made here.
        camera.stop();
        host.close();
    }

    /** The camera (id 99) sends a 160 x 120 frame, red above and blue below; start opens the stream. */
    private void openStream(int battery) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        // Blue fills the frame; the clipped canvas below paints only rows 0 to 59 red.
        bitmap.eraseColor(Color.BLUE);
        Canvas top = new Canvas(bitmap);
        top.clipRect(0, 0, 160, 60);
        top.drawColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Solid halves keep their colours through JPEG at 90 well enough for the >200 and <60
        // checks later.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        camera = new CameraStandIn(Collections.singletonList(jpeg.toByteArray()));
        camera.setDeviceId(99);
        camera.setBattery(battery);
        camera.startSocket();
        Activity main = host.launch();
        // MainActivity.onStart restarts the player that onCreate started; wait for the second start
        host.until(() -> shown(main, R.id.ijme_home_connected_layout) && SocketClient.getInstance().isActive());
        main.findViewById(R.id.ijme_home_start_btn).performClick();
        // until returns the activity in front once the condition holds, which becomes stream.
        stream = host.until(() -> host.front() instanceof IjmeStreamActivity && picture() != null);
    }

    private Bitmap picture() {
        ImageView view = host.front().findViewById(R.id.stream_mjpegview);
        // Null while the view is missing, hidden or has no bitmap yet, so the waits can poll it
        // safely.
        return view == null || view.getVisibility() != View.VISIBLE || !(view.getDrawable() instanceof BitmapDrawable)
                ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int image(int id) {
        // The resource the drawable was made from, to compare icons by id.
        return shadowOf(((ImageView) stream.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        stream.findViewById(id).performClick();
        // 100 ms lets the click's posted work run before the caller checks.
        host.run(100);
    }

    private void touch(View view, int action) {
        // x 10, y 0: a point on the view's top edge.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 0, 0));
        host.run(100);
    }

    /** Frames, clock, battery level and dialog; the screen closes on a disconnect. */
    @Test
    public void startShowsStreamWithClockAndBattery() throws Exception {
        openStream(10);
        assertEquals(View.GONE, stream.findViewById(R.id.stream_circle_im).getVisibility());
        TextView clock = stream.findViewById(R.id.ijme_stream_time_tv);
        assertTrue(clock.getText().toString().matches("\\d\\d:\\d\\d"));
        // Cleared so the next check proves the time tick wrote the clock again.
        clock.setText("");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        host.run(100);
        assertTrue(clock.getText().toString().matches("\\d\\d:\\d\\d"));

        // 10 % gives the lowest level and the first warning; after OK, 5 % gives the last one
        host.until(() -> image(R.id.stream_battery_im) == R.mipmap.n5_icon_camera_battery_1);
        // This tag is the one the screen shows the battery dialog under.
        DialogFragment dialog = (DialogFragment) stream.getFragmentManager().findFragmentByTag("BATTERY_DIALOG");
        assertTrue(dialog.getDialog().isShowing());
        TextView tip = dialog.getView().findViewById(R.id.battery_dialog_tip_tv);
        assertEquals(stream.getString(R.string.battery_dialog_tip_15), tip.getText().toString());
        dialog.getView().findViewById(R.id.battery_dialog_ok_btn).performClick();
        camera.setBattery(5);
        // getDialog can be null between dismissal and the next show, hence the null check.
        host.until(() -> dialog.getDialog() != null && dialog.getDialog().isShowing());
        tip = dialog.getView().findViewById(R.id.battery_dialog_tip_tv);
        assertEquals(stream.getString(R.string.battery_dialog_tip_5), tip.getText().toString());

        camera.stop();
        // Stopping the camera must close the stream screen and bring back the home.
        host.until(() -> host.front() instanceof MainActivity);
        assertTrue(stream.isFinishing());
    }

    /** The stream screen closes at once when it comes back while the player is not playing. */
    @Test
    public void streamClosesWhenPlayerIsNotPlaying() throws Exception {
        openStream(100);
        // The gallery puts the stream screen in the background before the player stops.
        assertTrue(host.tap(stream.getString(R.string.text_gallery)) instanceof BrowseFileActivity);
        camera.stop();
        // Waits for the socket to go inactive, so the stream screen comes back while nothing
        // plays.
        host.until(() -> !SocketClient.getInstance().isActive());
        host.back();
        host.until(() -> host.front() instanceof MainActivity);
        assertTrue(stream.isFinishing());
    }

    /** Lock, phone camera preview, zoom bar, enlarge/narrow, mirror, auto-hide. */
    @Test
    public void controlsChangeThePicture() throws Exception {
        openStream(100);
        // lock: the bars hide, taps are ignored, the lock button stays
        click(R.id.stream_lock_btn);
        assertTrue(!shown(stream, R.id.stream_top_layout) && !shown(stream, R.id.stream_bottom_layout));
        assertEquals(R.mipmap.ijme_icon_lock, image(R.id.stream_lock_btn));
        // A tap while locked must leave the bars hidden.
        touch(stream.getWindow().getDecorView(), MotionEvent.ACTION_UP);
        assertEquals(View.INVISIBLE, stream.findViewById(R.id.stream_top_layout).getVisibility());
        click(R.id.stream_lock_btn);
        assertTrue(shown(stream, R.id.stream_top_layout) && shown(stream, R.id.stream_bottom_layout));

        // the screen button asks for the camera permission, then shows the phone camera preview
        host.tap(stream.getString(R.string.text_screen));
        // The result call below must pass this same request code.
        assertEquals(2, shadowOf(stream).getLastRequestedPermission().requestCode);
        assertEquals(View.GONE, stream.findViewById(R.id.stream_camera_surfaceview).getVisibility());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric delivers no permission result by itself, so the permission is granted and
        // the callback called by hand.
        stream.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(shown(stream, R.id.stream_camera_surfaceview));
        host.tap(stream.getString(R.string.text_screen));
        assertEquals(View.GONE, stream.findViewById(R.id.stream_camera_surfaceview).getVisibility());

        // the square crop of the frame, masked to a circle and turned: red (the top) on the right
        assertEquals(120, picture().getWidth());
        // (100, 60) is right of centre on the middle row; red there shows the turn.
        assertTrue(Color.red(picture().getPixel(100, 60)) > 200 && Color.blue(picture().getPixel(100, 60)) < 60);
        // the zoom bar at its top: focus scale 49 crops the frame to 82 x 62, then to a 62 square
        View bar = stream.findViewById(R.id.ijme_stream_scale_seek_progress);
        // The press at y 0 puts the bar at its top.
        touch(bar, MotionEvent.ACTION_DOWN);
        touch(bar, MotionEvent.ACTION_UP);
        // A wait, not an assert: the new size arrives with a later frame.
        host.until(() -> picture().getWidth() == 62);
        // Read once, so the asserts below see the buttons' margins only if they change this same
        // object.
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) stream.findViewById(R.id.stream_mjpegview).getLayoutParams();
        click(R.id.stream_narrow_btn);
        assertTrue(margins.leftMargin == 100 && image(R.id.stream_narrow_btn) == R.mipmap.icon_narrow_press);
        click(R.id.stream_enlarge_btn);
        assertTrue(margins.leftMargin == 0 && image(R.id.stream_enlarge_btn) == R.mipmap.icon_enlarge_press);
        // mirror: the frame is turned upside down, so blue comes to the right
        click(R.id.stream_mirror_btn);
        // In the 62 square, (45, 31) is right of centre on the middle row.
        host.until(() -> Color.blue(picture().getPixel(45, 31)) > 200 && Color.red(picture().getPixel(45, 31)) < 60);

        // the bars hide by themselves after about ten seconds; a tap shows them again
        host.until(() -> stream.findViewById(R.id.stream_top_layout).getVisibility() == View.INVISIBLE);
        // The lock button hides together with the bars.
        assertEquals(View.GONE, stream.findViewById(R.id.stream_lock_btn).getVisibility());
        touch(stream.getWindow().getDecorView(), MotionEvent.ACTION_UP);
        assertTrue(shown(stream, R.id.stream_top_layout) && shown(stream, R.id.stream_lock_btn));
    }

    /** Photo and recording from the buttons and from the device's operations. */
    @Test
    public void photoAndRecordingFromButtonsAndDevice() throws Exception {
        openStream(100);
        File photos = stream.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File videos = stream.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        host.run(1500); // a status datagram (command 99) has come in since the screen opened
        host.tap(stream.getString(R.string.text_take_photo));
        // Waits until the file also decodes, since it can exist before it is fully written.
        host.until(() -> photos.list().length == 1 && BitmapFactory.decodeFile(photos.listFiles()[0].getPath()) != null);
        Bitmap photo = BitmapFactory.decodeFile(photos.listFiles()[0].getPath());
        // The photo's orientation is not fixed, so only its longer side is checked.
        assertEquals(1280, Math.max(photo.getWidth(), photo.getHeight()));

        click(R.id.stream_record_btn);
        TextView timer = stream.findViewById(R.id.stream_record_timer_tv);
        // 00:02 means about two seconds of recording.
        host.until(() -> timer.getText().toString().equals("00:02"));
        click(R.id.stream_record_btn);
        assertEquals(View.GONE, timer.getVisibility());
        // each sample the host's codec writes is one 640 x 480 YUV 4:2:0 frame
        long size = videos.listFiles()[0].length();
        // One frame is 640 * 480 * 3 / 2 = 460800 bytes, so the size must be a whole multiple of
        // that.
        assertTrue(videos.list().length == 1 && size > 0 && size % (640 * 480 * 3 / 2) == 0);

        // the device's photo and record buttons, acknowledged with {2, 1} and {2, 2}
        camera.operation(CameraStandIn.OPERATION_PHOTO);
        host.until(() -> photos.list().length == 2);
        assertTrue(received(new byte[]{2, 1}));
        camera.operation(CameraStandIn.OPERATION_RECORD);
        // The timer showing 00:01 proves the device's button started the recording.
        host.until(() -> timer.getVisibility() == View.VISIBLE && timer.getText().toString().equals("00:01"));
        assertTrue(received(new byte[]{2, 2}));
        camera.operation(CameraStandIn.OPERATION_RECORD);
        host.until(() -> timer.getVisibility() == View.GONE && videos.list().length == 2);

        // leaving the screen ends a recording, and the frame thread ends with the screen
        host.run(1500); // a new status datagram makes a new recorder
        click(R.id.stream_record_btn);
        host.until(() -> timer.getText().toString().equals("00:01") && videos.list().length == 3);
        host.back();
        host.until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof MjpegThread));
        // Sizes taken after the frame thread is gone; unchanged 500 ms later shows nothing still
        // writes.
        long[] sizes = Arrays.stream(videos.listFiles()).mapToLong(File::length).toArray();
        host.run(500);
        assertTrue(Arrays.equals(sizes, Arrays.stream(videos.listFiles()).mapToLong(File::length).toArray()));
    }

    private boolean received(byte[] datagram) {
        // Any datagram received so far matches; order and repeats are ignored.
        return camera.received().stream().anyMatch(data -> Arrays.equals(data, datagram));
    }
}
