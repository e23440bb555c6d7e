/*
 * Live-view tests over channel 1, where CameraStandIn.startUdp sends frames after the app's first
 * datagram, in packets with a 40-byte header that carries angle, battery, device id, operation and
 * counters. They cover the picture in two display modes, photos and videos started by button or
 * device, the space and no-stream toasts, the light switch and the battery icon and warnings.
 * Device operations stay reported until the app acknowledges them.
 */
package com.mitabex.cooleer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.media.SoundPool;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.mitabex.camera.CameraStandIn;
import com.mitabex.cooleer.R;
import com.mitabex.cooleer.utils.AppUtils;
import com.mitabex.cooleer.utils.SoundPoolUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

/** The live view over the UdpClient channel. */
public class StreamUdpTest extends LiveView {

    @Test
    public void framesShowRoundTurnedByTheAngleOrSquare() throws Exception {
        camera.setAngle(180);
        camera.startUdp();
        StreamActivity a = connect();
        assertEquals(View.GONE, a.findViewById(R.id.stream_circle_im).getVisibility());
        // Round picture turned by 180 degrees, with the circle overlay hidden.
        assertEquals("GWRB.", picture(a));
        // back home, the camera reports an id of display mode 1 (150-219): square, not turned
        press(a, R.string.text_back);
        camera.setDeviceId(200);
        await(() -> host.front() instanceof MainActivity
                && icon(host.front(), R.id.navigation_header_device_noise_btn) == R.mipmap.device_menu_noise_select);
        StreamActivity b = connect();
        await(() -> picture(b).equals("BRWGB"));
    }

    @Test
    public void photoButtonAndDevicePhotoSaveTheFrame() throws Exception {
        camera.startUdp();
        StreamActivity a = connect();
        press(a, R.string.text_take_photo);
        await(() -> scanned().size() == 1);
        // A photo from the button is 1280 pixels wide.
        assertEquals(1280, BitmapFactory.decodeFile(scanned().get(0)).getWidth());
        camera.operation(CameraStandIn.OPERATION_PHOTO);
        await(() -> scanned().size() == 2 && sent());
        // The device's photo press gives a second scanned and stored photo.
        assertEquals(2, files(AppUtils.getPhotoPath(a)).length);
    }

    @Test
    public void recordButtonAndDeviceRecordWriteVideos() throws Exception {
        camera.startUdp();
        StreamActivity a = connect();
        String dir = AppUtils.getVideoPath(a);
        TextView timer = a.findViewById(R.id.stream_record_timer_tv);
        // with the phone's sound effects on, the record button clicks
        Settings.System.putInt(a.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 1);
        // SoundPoolUtil's private soundPool is reached by reflection so that its Robolectric
        // shadow can tell which sounds played; clearPlayed drops earlier ones.
        Field pool = SoundPoolUtil.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        ShadowSoundPool sound = shadowOf((SoundPool) pool.get(SoundPoolUtil.getInstance(a)));
        sound.clearPlayed();
        a.findViewById(R.id.stream_record_btn).performClick();
        assertTrue(sound.wasResourcePlayed(R.raw.record_click));
        assertEquals(R.mipmap.icon_record_video_stop, icon(a, R.id.stream_record_btn));
        // The timer has moved past 00:00 and one video file has data.
        await(() -> !"00:00".contentEquals(timer.getText()) && filled(dir, 1));
        a.findViewById(R.id.stream_record_btn).performClick();
        assertEquals(R.mipmap.icon_record_video, icon(a, R.id.stream_record_btn));
        assertEquals(View.GONE, timer.getVisibility());
        File video = files(dir)[0];
        // the host's codec passes frames through: whole 1280x1280 YUV frames
        assertTrue(video.getName().endsWith(".mp4") && video.length() % (1280 * 1280 * 3 / 2) == 0);

        camera.operation(CameraStandIn.OPERATION_RECORD);
        // {2, 2} is the record acknowledgement, which clears the operation CameraStandIn keeps
        // reporting.
        await(() -> timer.getVisibility() == View.VISIBLE && sent(2, 2) && filled(dir, 2));
        camera.operation(CameraStandIn.OPERATION_RECORD);
        await(() -> timer.getVisibility() == View.GONE);
        assertEquals(2, files(dir).length);
    }

    @Test
    public void withoutSpaceOrStreamTheButtonsOnlyTell() throws Exception {
        camera.startUdp();
        StreamActivity a = connect();
        // Stats of 100 blocks with 10 free and 10 available leave too little space, so record only
        // shows the space toast.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
        a.findViewById(R.id.stream_record_btn).performClick();
        assertEquals(a.getString(R.string.phone_space_inefficient), ShadowToast.getTextOfLatestToast());
        // the camera goes away; back from the gallery the live view has no picture
        camera.stop();
        press(a, R.string.text_gallery);
        host.run(300);
        host.back();
        // With the camera gone, the photo button only shows the connect tip.
        press(a, R.string.text_take_photo);
        host.run(500);
        assertEquals(a.getString(R.string.connect_device_tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lightSwitchSendsAndFollowsTheDevice() throws Exception {
        camera.startUdp();
        Switch light = connect().findViewById(R.id.stream_light_control_switch);
        light.performClick();
        await(() -> sent(5, 2));
        host.run(500);
        camera.setLight(CameraStandIn.LIGHT_OFF);
        // Light off at the camera must uncheck the switch and bring {5, 1}.
        await(() -> !light.isChecked() && sent(5, 1));
    }

    @Test
    public void batteryIconOnlyGoesDownAndWarnsOnceAt15And5() throws Exception {
        camera.setBattery(55);
        camera.startUdp();
        StreamActivity a = connect();
        await(() -> icon(a, R.id.stream_battery_im) == R.mipmap.n5_icon_camera_battery_6);
        // 70 after 55 leaves battery_6 in place, since the icon only goes down.
        camera.setBattery(70);
        host.run(500);
        assertEquals(R.mipmap.n5_icon_camera_battery_6, icon(a, R.id.stream_battery_im));
        camera.setBattery(15);
        // 15 counts as the 15 % warning and drops the icon to battery_1.
        closeWarning(a, R.string.battery_dialog_tip_15);
        assertEquals(R.mipmap.n5_icon_camera_battery_1, icon(a, R.id.stream_battery_im));
        camera.setBattery(5);
        closeWarning(a, R.string.battery_dialog_tip_5);
        host.run(500);
        // At 5 % again, no further warning opens.
        assertNull(warning(a));
        // 255: a device without a battery
        camera.setBattery(255);
        // At 255 the battery icon is hidden.
        await(() -> a.findViewById(R.id.stream_battery_im).getVisibility() == View.GONE);
    }
}
