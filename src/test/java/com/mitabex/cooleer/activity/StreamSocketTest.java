/*
 * Live-view tests over channel 2: CameraStandIn.startSocket streams JPEGs back to back on TCP 7070
 * and answers heartbeats on UDP 7099 with an 8-byte status that carries the device id and battery.
 * For device 103 a photo comes out 960 wide, and recorded video is made of whole 640x480 frames,
 * even when the source frame has another shape.
 */
package com.mitabex.cooleer.activity;

import static org.junit.Assert.assertEquals;

import android.graphics.BitmapFactory;

import com.mitabex.cooleer.R;
import com.mitabex.cooleer.utils.AppUtils;

import org.junit.Test;

/** The live view over the SocketClient channel. */
public class StreamSocketTest extends LiveView {

    @Test
    public void device103TakesPhotosAndRecords640x480ThroughRecordThread() throws Exception {
        camera.setDeviceId(103);
        camera.setBattery(55);
        camera.startSocket();
        StreamActivity a = connect();
        // the first status datagram names the device (and sets the battery icon)
        await(() -> icon(a, R.id.stream_battery_im) == R.mipmap.n5_icon_camera_battery_6);
        press(a, R.string.text_take_photo);
        await(() -> scanned().size() == 1);
        // the frame turned upright, 960x1280 (MjpegThread's photo is square)
        assertEquals(960, BitmapFactory.decodeFile(scanned().get(0)).getWidth());

        String dir = AppUtils.getVideoPath(a);
        a.findViewById(R.id.stream_record_btn).performClick();
        assertEquals(R.mipmap.icon_record_video_stop, icon(a, R.id.stream_record_btn));
        await(() -> filled(dir, 1));
        a.findViewById(R.id.stream_record_btn).performClick();
        assertEquals(R.mipmap.icon_record_video, icon(a, R.id.stream_record_btn));
        // A whole number of 640x480 YUV frames, each 640 * 480 * 3 / 2 = 460800 bytes.
        assertEquals(0, files(dir)[0].length() % (640 * 480 * 3 / 2));

        // the light goes through SocketClient
        a.findViewById(R.id.stream_light_control_switch).performClick();
        // {5, 2} is the two-byte form CameraStandIn reads as light on.
        await(() -> sent(5, 2));
    }

    @Test
    public void device103RecordsFramesOfAnotherHeightAt640x480() throws Exception {
        camera(jpeg(160, 640)); // upright 640x160: the video's width, not its height
        camera.setDeviceId(103);
        camera.setBattery(55);
        camera.startSocket();
        StreamActivity a = connect();
        await(() -> icon(a, R.id.stream_battery_im) == R.mipmap.n5_icon_camera_battery_6);
        String dir = AppUtils.getVideoPath(a);
        a.findViewById(R.id.stream_record_btn).performClick();
        await(() -> filled(dir, 1));
        a.findViewById(R.id.stream_record_btn).performClick();
        // Still a multiple of 460800 bytes: the 640x160 frames are recorded at 640x480.
        assertEquals(0, files(dir)[0].length() % (640 * 480 * 3 / 2));
    }
}
