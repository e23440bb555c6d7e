/*
 * Live-view tests over channel 3, where CameraStandIn.startNative sends each frame as one UDP
 * datagram to port 8800 with the angle in its last two bytes, plus a 4-byte device, battery, light
 * and operation message. They check the turned round picture, skipping of frames that fail to
 * decode, photo and record pressed on the device, the light switch and battery warnings.
 */
package com.mitabex.cooleer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.Switch;

import com.mitabex.camera.CameraStandIn;
import com.mitabex.cooleer.R;
import com.mitabex.cooleer.utils.AppUtils;

import org.junit.Test;

/** The live view over the native (StreamClient) channel; its buttons work as over UdpClient. */
public class StreamNativeTest extends LiveView {

    @Test
    public void framesShowRoundTurnedByTheOptionAngle() throws Exception {
        camera.setAngle(180);
        camera.startNative();
        StreamActivity a = connect();
        await(() -> picture(a).equals("GWRB."));
        assertEquals(View.GONE, a.findViewById(R.id.stream_circle_im).getVisibility());
    }

    @Test
    public void framesThatDoNotDecodeAreSkipped() throws Exception {
        // The frame list pairs three bytes that open with the JPEG start marker with a whole
        // 160x120 JPEG; the undecodable frame must not stop the good one from showing.
        camera(new byte[]{(byte) 0xFF, (byte) 0xD8, 0}, jpeg(160, 120));
        camera.startNative();
        StreamActivity a = connect();
        // The angle changes after connecting, so the picture must follow the value in later
        // datagrams.
        camera.setAngle(180);
        await(() -> picture(a).equals("GWRB."));
    }

    @Test
    public void devicePhotoAndRecordOperations() throws Exception {
        camera.startNative();
        StreamActivity a = connect();
        camera.operation(CameraStandIn.OPERATION_PHOTO);
        await(() -> scanned().size() == 1);
        String dir = AppUtils.getVideoPath(a);
        camera.operation(CameraStandIn.OPERATION_RECORD);
        // A record press on the device shows the timer and starts filling a file; a second press
        // sets the record icon back, leaving one file.
        await(() -> a.findViewById(R.id.stream_record_timer_tv).getVisibility() == View.VISIBLE && filled(dir, 1));
        camera.operation(CameraStandIn.OPERATION_RECORD);
        await(() -> icon(a, R.id.stream_record_btn) == R.mipmap.icon_record_video);
        assertEquals(1, files(dir).length);
    }

    @Test
    public void lightSwitchSendsTheNativeCommandAndFollowsTheDevice() throws Exception {
        camera.startNative();
        Switch light = connect().findViewById(R.id.stream_light_control_switch);
        light.performClick();
        await(() -> sent(2));
        // The wait lets the app settle on light on before the camera reports light off.
        host.run(1000);
        camera.setLight(CameraStandIn.LIGHT_OFF);
        await(() -> !light.isChecked() && sent(1));
    }

    @Test
    public void batteryWarningSkipsTheExcludedDevices() throws Exception {
        camera.setDeviceId(82);
        camera.setBattery(10);
        camera.startNative();
        StreamActivity a = connect();
        await(() -> icon(a, R.id.stream_battery_im) == R.mipmap.n5_icon_camera_battery_1);
        host.run(500);
        // Device 82 at 10 % gets the lowest icon but no warning.
        assertNull(warning(a));
        camera.setDeviceId(80);
        camera.setBattery(4);
        // Device 80 at 4 % does get the 5 % warning.
        closeWarning(a, R.string.battery_dialog_tip_5);
    }
}
