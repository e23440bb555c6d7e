package com.mitabex.cooleer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the phone for the app under Robolectric: storage and a video codec are set up, the launcher
 * activity is started through the manifest, and activities the app starts are brought to the front.
 */
public class AppHost {
    /**
     * This is the back stack; the last entry is the front activity.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents the app started for other apps (browser, settings...), in order; they are not run. */
    public final List<Intent> foreign = new ArrayList<>();
    private boolean surfaces;
    /**
     * These are SurfaceViews that got surfaceCreated and have not yet had surfaceDestroyed.
     */
    private final Set<SurfaceView> created = Collections.newSetFromMap(new IdentityHashMap<>());

    public AppHost() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The path is given 1,000,000 blocks in all, half of them free and available, so
        // free-space checks see a mounted disk with room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000, 500_000);
        // One 1920x1080 frame in YUV 4:2:0 takes 1920 * 1080 * 3 / 2 = 3,110,400 bytes, so each
        // buffer holds a whole frame. The codec copies its input to its output unchanged.
        int size = 1920 * 1080 * 3 / 2;
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(size, size, (in, out) -> out.put(in)));
    }

    /**
     * From now on plays the window manager for SurfaceViews (Robolectric creates no surfaces): a
     * shown SurfaceView of the front activity gets surfaceCreated and surfaceChanged, and one that
     * is hidden or no longer in front gets surfaceDestroyed.
     */
    public AppHost withSurfaces() {
        surfaces = true;
        return this;
    }

    /** Starts the activity that the manifest names for MAIN/LAUNCHER. */
    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // get(0) throws when the manifest has no launcher activity; with several, the first match
        // is used.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setComponent(new ComponentName(app, info.activityInfo.name));
        start(intent);
        return front();
    }

    /** Runs the main looper for about the given real time, following the activities started. */
    public Activity run(long millis) {
        // The do-while always runs at least one 20 ms step, even for 0.
        long end = System.currentTimeMillis() + millis;
        do {
            try {
                // Real sleeping lets other threads make progress while the looper's clock moves on
                // by the same 20 ms.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError("the app interrupted the main thread", e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Activities started during a step are brought up before the next step runs.
            follow();
        } while (System.currentTimeMillis() < end);
        return front();
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public Activity until(BooleanSupplier condition) {
        // The deadline is real time. A condition that already holds returns without running the
        // looper.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            run(100);
        }
        return front();
    }

    /** Clicks the visible view that shows the text, then runs the looper briefly. */
    public Activity tap(String text) {
        View view = find(front().getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no view shows " + text);
        }
        view.performClick();
        return run(200);
    }

    private static View find(View view, String text) {
        // A view that is not VISIBLE hides its whole subtree, so its children are not searched.
        // The first match in depth-first order wins.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public Activity front() {
        // This is null before launch and after close.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * Turns the phone to the orientation the front activity asks for, as the system does: the
     * configuration changes, and the activity handles it or is made again.
     */
    public Activity turn() {
        // Any requested orientation other than landscape turns the phone to portrait.
        boolean land = front().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
        stack.get(stack.size() - 1).configurationChange();
        return run(100);
    }

    /** Presses back on the front activity. */
    public Activity back() {
        front().onBackPressed();
        return run(100);
    }

    /** Closes every activity, newest first. */
    public void close() {
        // The list is copied because destroySurface removes from created. Surfaces go before the
        // activities, so the callbacks release while their views still exist.
        for (SurfaceView view : new ArrayList<>(created)) {
            destroySurface(view);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            stack.get(i).pause().stop().destroy();
        }
        stack.clear();
        // Idling runs the tasks the teardown posted before the next test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void follow() {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        // This drains every start since the last step, in order. An intent with no component goes
        // to foreign even when it targets this app.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName component = next.getComponent();
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                start(next);
            } else {
                foreign.add(next);
            }
        }
        // This loops because removing a finishing front can expose another finishing activity. The
        // one beneath is restarted and resumed, as on back.
        while (!stack.isEmpty() && front().isFinishing()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).restart().resume();
            }
        }
        if (surfaces) {
            updateSurfaces();
        }
    }

    private void updateSurfaces() {
        View root = front() == null ? null : front().getWindow().getDecorView();
        for (SurfaceView view : new ArrayList<>(created)) {
            // A surface is destroyed when its view is hidden or belongs to a window other than the
            // front's. The list is copied because destroySurface changes created.
            if (!view.isShown() || view.getRootView() != root) {
                destroySurface(view);
            }
        }
        if (root != null) {
            createSurfaces(root);
        }
    }

    private void createSurfaces(View view) {
        // add returns false for views already created, so each gets surfaceCreated only once until
        // it is destroyed. The children are searched either way.
        if (view instanceof SurfaceView && view.isShown() && created.add((SurfaceView) view)) {
            for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(((SurfaceView) view).getHolder());
                callback.surfaceChanged(((SurfaceView) view).getHolder(), PixelFormat.TRANSLUCENT,
                        view.getWidth(), view.getHeight());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void destroySurface(SurfaceView view) {
        created.remove(view);
        // The callbacks are copied because one may remove itself from the holder inside
        // surfaceDestroyed.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceDestroyed(view.getHolder());
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        if (!stack.isEmpty()) {
            // The old front is only paused and stopped, so follow can restart it when the new one
            // finishes.
            stack.get(stack.size() - 1).pause().stop();
        }
        try {
            // The intent must carry a component. launch sets one, and follow passes only intents
            // that have one.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            stack.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the visible text views of the front activity, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the front activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // At least 1x1, because createBitmap rejects a zero size, as on a window not yet laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
