/*
 * Static helpers for a camera app: screen size, dp-to-pixel conversion, window brightness, the
 * app's external photo and video folders with timestamped file names, free external storage and
 * media scanning. Photo and video names use the same millisecond timestamp pattern, so two names
 * made in the same second still differ. The folder getters create the folder when it is absent and
 * return an empty string when external storage is not available.
 */
package com.mitabex.cooleer.utils;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtils {

    /** Device ids of the AI (skin) cameras. */
    private static final int AI_DEVICE_ID_MIN = 250;
    private static final int AI_DEVICE_ID_MAX = 254;

    public static int getScreenWidth(Context context) {
        return getDisplayMetrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return getDisplayMetrics(context).heightPixels;
    }

    private static DisplayMetrics getDisplayMetrics(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics reports the whole display, system decoration areas included, so the size
        // can be larger than the app's window.
        wm.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    public static boolean isAIDeviceId(int deviceId) {
        // Both bounds are inclusive, so the range holds five ids: 250 and 254 match, while 249 and
        // 255 do not.
        return deviceId >= AI_DEVICE_ID_MIN && deviceId <= AI_DEVICE_ID_MAX;
    }

    public static int dip2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel: 10 dp at
        // density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dp * density + 0.5f);
    }

    /**
     * Sets the window brightness (0..1); -1 (BRIGHTNESS_OVERRIDE_NONE) gives the system value back.
     */
    public static void changeAppBrightness(Activity activity, float brightness) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = brightness;
        // Changing the field alone has no effect; setAttributes hands the edited params back to
        // the window so the new brightness applies.
        window.setAttributes(lp);
    }

    /**
     * The app's external pictures folder, or "" when external storage is not available.
     */
    public static String getPhotoPath(Context context) {
        return getExternalDir(context, Environment.DIRECTORY_PICTURES);
    }

    /**
     * The app's external movies folder, or "" when external storage is not available.
     */
    public static String getVideoPath(Context context) {
        return getExternalDir(context, Environment.DIRECTORY_MOVIES);
    }

    private static String getExternalDir(Context context, String type) {
        // getExternalFilesDir returns null when shared storage is not available, which is the
        // empty-string case.
        File dir = context.getExternalFilesDir(type);
        if (dir == null) {
            return "";
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static String getLocalPhotoName() {
        return "IMG_" + timeStamp() + ".jpg";
    }

    public static String getPhotoFileName() {
        // Same IMG_ name as getLocalPhotoName.
        return getLocalPhotoName();
    }

    public static String getVideoFileName() {
        return "VID_" + timeStamp() + ".mp4";
    }

    private static String timeStamp() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits ASCII, giving 8 date digits, 6 time digits and 3 millisecond
        // digits.
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    /**
     * Free bytes of external storage.
     */
    public static long getSdCardFreeBytes() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // getAvailableBytes counts only the blocks that apps may use, not blocks the file system
        // keeps reserved.
        return statFs.getAvailableBytes();
    }

    public static void mediaScanImage(Context context, File file) {
        // The application context keeps the scanner connection from holding the caller's activity.
        // With null MIME types the type is taken from the file extension, and the null callback
        // means no completion notice is sent.
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{file.getAbsolutePath()}, null, null);
    }
}
