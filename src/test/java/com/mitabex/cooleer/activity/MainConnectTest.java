/*
 * Tests the home screen's start button. An `AppHost` launches activities and steps time, and a
 * `camera` that serves one generated JPEG frame can come up over UDP, a socket or the native
 * channel. Each test presses start, either before or after a channel is active. It then steps the
 * host until the expected activity is in front and checks that the initialization overlay is
 * hidden again. With no camera running, the overlay stays up for about five seconds and then a tip
 * toast appears. Host and camera are made fresh per test and both are shut down in `tearDown`, so
 * no channel carries into the next test.
 */
package com.mitabex.cooleer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.mitabex.camera.CameraStandIn;
import com.mitabex.cooleer.AppHost;
import com.mitabex.cooleer.R;
import com.mitabex.cooleer.socket.UdpClient;
import com.mitabex.cooleer.utils.StreamClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** The start button connects over each channel, or times out. */
@RunWith(RobolectricTestRunner.class)
public class MainConnectTest {
    private final AppHost host = new AppHost();
    /**
     * The camera exists from construction but opens no channel until one of its start methods is
     * called.
     */
    private final CameraStandIn camera = new CameraStandIn(Collections.singletonList(jpeg()));

    @After
    public void tearDown() {
        camera.stop();
        host.close();
    }

    /**
     * Encodes a 160x120 bitmap filled with one solid color as JPEG at quality 80; the bytes serve
     * only as the camera's frame data.
     */
    static byte[] jpeg() {
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    /** Runs the app until the condition holds, for at most the given time; returns the front activity. */
    static Activity waitFor(AppHost host, BooleanSupplier condition, long millis) {
        // The condition is checked before each step, so a condition that already holds returns at
        // once without running the host. On timeout this does not fail; it returns whatever is in
        // front and leaves the assertion to the caller.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            host.run(100);
        }
        return host.front();
    }

    private Activity runUntil(Class<?> type, long millis) {
        return waitFor(host, () -> type.isInstance(host.front()), millis);
    }

    private Activity pressStart() {
        Activity main = host.launch();
        main.findViewById(R.id.main_start_btn).performClick();
        // The overlay must be visible right after the click, before any host step, so a later GONE
        // check proves the connect path hid it.
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_home_initialization_layout).getVisibility());
        return main;
    }

    @Test
    public void noDeviceHidesOverlayAfterFiveSeconds() {
        Activity main = pressStart();
        // 4900 ms of idle is just under five seconds, so the overlay must still show; the further
        // 200 ms brings the total to 5100 ms, past the limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_home_initialization_layout).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, main.findViewById(R.id.main_home_initialization_layout).getVisibility());
        assertEquals(main.getString(R.string.connect_device_tip), ShadowToast.getTextOfLatestToast());
        assertTrue(host.front() instanceof MainActivity);
    }

    @Test
    public void udpDeviceOpensStreamActivity() throws Exception {
        Activity main = pressStart();
        camera.startUdp();
        assertTrue(runUntil(StreamActivity.class, 4500) instanceof StreamActivity);
        // One more short step runs before the main activity's overlay is checked.
        host.run(50);
        assertEquals(View.GONE, main.findViewById(R.id.main_home_initialization_layout).getVisibility());
    }

    @Test
    public void socketDeviceOpensStreamActivity() throws Exception {
        Activity main = pressStart();
        camera.startSocket();
        assertTrue(runUntil(StreamActivity.class, 4500) instanceof StreamActivity);
        host.run(50);
        assertEquals(View.GONE, main.findViewById(R.id.main_home_initialization_layout).getVisibility());
    }

    @Test
    public void nativeAIDeviceOpensSkinActivity() throws Exception {
        // With id 250 reported over the native channel, start leads to SkinActivity instead of
        // StreamActivity.
        camera.setDeviceId(250);
        Activity main = pressStart();
        camera.startNative();
        assertTrue(runUntil(SkinActivity.class, 4500) instanceof SkinActivity);
        host.run(50);
        assertEquals(View.GONE, main.findViewById(R.id.main_home_initialization_layout).getVisibility());
    }

    @Test
    public void activeAIDeviceOpensSkinActivityAtOnce() throws Exception {
        camera.setDeviceId(252);
        Activity main = host.launch();
        camera.startNative();
        // The client must be active while main is still in front, so the connection exists before
        // start is tapped; a single 50 ms step after the click must then already show
        // SkinActivity.
        assertTrue(waitFor(host, () -> StreamClient.getInstance().isActive(), 4000) instanceof MainActivity);
        main.findViewById(R.id.main_start_btn).performClick();
        assertTrue(host.run(50) instanceof SkinActivity);
    }

    @Test
    public void activeClientOpensLiveViewAtOnce() throws Exception {
        Activity main = host.launch();
        camera.startUdp();
        assertTrue(waitFor(host, () -> UdpClient.getInstance().isActive(), 4000) instanceof MainActivity);
        // a launcher tap that only brings the task to the front: the duplicate finishes at once
        Robolectric.buildActivity(MainActivity.class, new Intent().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)).create().destroy();
        // Creating and destroying the brought-to-front duplicate must leave the shared UDP client
        // active, so the later tap still opens the live view.
        assertTrue(UdpClient.getInstance().isActive());
        main.findViewById(R.id.main_start_btn).performClick();
        assertTrue(host.run(50) instanceof StreamActivity);
    }
}
