package com.mitabex.cooleer;

import android.app.Activity;

import com.mitabex.camera.CameraStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the app's launcher activity under Robolectric with the camera stand-in sending
 * the JPEG files of -Dframes (comma-separated) over -Dchannel (udp, socket or native), runs for
 * -Dseconds, then prints the front activity and its texts and writes -Dscreenshot. Not part of the default test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        List<byte[]> frames = new ArrayList<>();
        // An unset or empty property splits to one empty name, which is skipped, so no frames are
        // sent.
        for (String name : System.getProperty("frames", "").split(",")) {
            if (!name.isEmpty()) {
                frames.add(Files.readAllBytes(new File(name).toPath()));
            }
        }
        CameraStandIn camera = new CameraStandIn(frames);
        // Without -DdeviceId, 80 is used.
        camera.setDeviceId(Integer.getInteger("deviceId", 80));
        String channel = System.getProperty("channel", "udp");
        AppHost host = new AppHost();
        Activity activity = host.launch();
        print("Started", activity);
        // With no frames no channel is started, and the app runs without a camera feed.
        if (!frames.isEmpty()) {
            if (channel.equals("socket")) {
                camera.startSocket();
            } else if (channel.equals("native")) {
                camera.startNative();
            } else {
                camera.startUdp();
            }
        }
        // The 1000L keeps the product in long.
        activity = host.run(Integer.getInteger("seconds", 6) * 1000L);
        print("After " + Integer.getInteger("seconds", 6) + " s", activity);
        // A relative path resolves against the working directory; the absolute path is printed so
        // the file can be found.
        File shot = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
        AppHost.screenshot(activity, shot);
        System.out.println("Screenshot: " + shot);
        camera.stop();
        host.close();
    }

    private static void print(String when, Activity activity) {
        System.out.println(when + ": " + activity.getClass().getSimpleName());
        for (String text : AppHost.texts(activity)) {
            System.out.println("  " + text);
        }
    }
}
