/*
 * Shows the live camera preview from a connected device and lets the user take photos, record
 * video, mirror or rotate the image, switch a light and change orientation. Frames and status
 * packets arrive on three listener objects, one each for StreamClient, SocketClient and UdpClient.
 * They are registered in onStart and removed in onStop. Each listener decodes device id, angle,
 * battery level, light state and button operations, then hands frames to the MjpegThread and, for
 * some device ids, to a RecordThread. MjpegThread returns decoded bitmaps through onFrame, and
 * view changes from background callbacks go through mHandler or runOnUiThread. A one-second Timer
 * hides the controls about eleven seconds after they were last shown.
 */
package com.mitabex.cooleer.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.mitabex.cooleer.R;
import com.mitabex.cooleer.base.BaseActivity;
import com.mitabex.cooleer.dialog.BatteryDialog;
import com.mitabex.cooleer.interfaces.OnMjpegListener;
import com.mitabex.cooleer.interfaces.OnStreamListener;
import com.mitabex.cooleer.interfaces.OnUdpListener;
import com.mitabex.cooleer.interfaces.OnVideoListener;
import com.mitabex.cooleer.socket.SocketClient;
import com.mitabex.cooleer.socket.UdpClient;
import com.mitabex.cooleer.utils.AppUtils;
import com.mitabex.cooleer.utils.BufChangeHex;
import com.mitabex.cooleer.utils.Dbug;
import com.mitabex.cooleer.utils.MjpegThread;
import com.mitabex.cooleer.utils.MyTimer;
import com.mitabex.cooleer.utils.PreferencesHelper;
import com.mitabex.cooleer.utils.RecordThread;
import com.mitabex.cooleer.utils.SoundUtils;
import com.mitabex.cooleer.utils.StreamClient;
import com.mitabex.cooleer.utils.TimeFormater;
import com.mitabex.cooleer.utils.VideoModel;
import com.mitabex.cooleer.view.camera.SurfaceViewCallback;

import java.io.File;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 视频预览播放界面 ( 预览拍照界面 )
 */
public class StreamActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, OnMjpegListener {

    /**
     * Log tag passed to Dbug, taken from the runtime class name.
     */
    public String TAG = getClass().getSimpleName();

    // 自动隐藏界面控制标识
    private boolean isLock;
    /**
     * True while the top, scale and bottom controls are hidden; it is set inside the UI-thread
     * runnables of hiddenUI and showUI, which check it first to skip work that is already done.
     */
    private boolean isHidden;
    /**
     * One-second repeating timer that drives auto-hide; it is null while stopped, so
     * startLockScreenTimer never creates a second one.
     */
    private Timer timerLockScreen;
    /**
     * Ticks of timerLockScreen since the controls were last shown or hidden; hiddenUI and showUI
     * reset it to 0.
     */
    private int timerCount = 0;

    // 缩放参数
    private boolean isNarrow;
    /**
     * The icons of these two buttons show whether the enlarged or the narrowed state is active;
     * onConfigurationChanged reapplies them after the layout is reloaded.
     */
    private ImageView btnEnlarge;
    private ImageView btnNarrow;

    /**
     * Starting value passed to MyTimer.setTimer when the recording UI appears; HideRecordingUI
     * sets it back to 0.
     */
    private int deviceVideoTime = 0;
    // 录像时间
    private TextView tvTimer;
    /**
     * Non-null exactly while the recording timer UI is showing. showRecordingUI creates it only
     * when it is null and HideRecordingUI stops and clears it, so repeated show calls do not start
     * a second timer.
     */
    private MyTimer myTimer;
    /**
     * Only ever lowered, in startRecording, when free storage cannot cover it at 30 MiB per unit.
     */
    private int noCardRecordMax = 30; // 没有内存存在的条件最大时长

    /**
     * Phone camera preview surface, shown together with layoutCamera only after CAMERA permission
     * is granted for device 223.
     */
    private SurfaceView surfaceView;
    /**
     * Recorder used for every device except ids 99 and 103; startRecording configures it and then
     * hands it to mjpegThread.
     */
    private VideoModel videoModel;
    /**
     * Placeholder shape shown until the first frame arrives, after which each frame callback hides
     * it. Its image (square or circle, large or small) follows displayMode and isNarrow.
     */
    private ImageView imCircle;
    /**
     * Battery level icon. The listeners hide it for certain device ids, and the battery updates in
     * mOnStreamListener run only while it is visible.
     */
    private ImageView imBattery;
    private ImageView btnRecord;
    private ImageView btnLock;
    private ImageView btnMirror;
    private TextView tvMessage;
    private LinearLayout layoutBottom;
    private LinearLayout layoutScale;
    private RelativeLayout layoutTop;
    private RelativeLayout layoutCamera;

    /**
     * 1 in portrait and 0 in landscape, as set by onScreen; it is passed to mjpegThread with every
     * frame.
     */
    private int streamType = 1;
    /**
     * Read from preferences in initView with a default of 1. A value of 1 selects the square
     * placeholder images, and angle-driven rotation in the socket and UDP listeners applies only
     * when it is 0.
     */
    private int displayMode = 0;
    /**
     * Both this and deviceId are read from preferences in initView; deviceType 1 with a deviceId
     * other than 90 selects the ear-shaped mirror icons.
     */
    private int deviceType = 0;
    private int deviceId = 0;
    /**
     * Started in onCreate and released in onDestroy, so it lives through onStop/onStart cycles.
     * Every listener feeds frames into it, and it returns bitmaps through onFrame.
     */
    private MjpegThread mjpegThread;
    /**
     * Created lazily when a socket packet reports device id 99 or 103, and set to null when its
     * recording stops, so the next such packet creates a fresh one.
     */
    private RecordThread recordThread;
    /**
     * Main preview image. It stays hidden until a frame arrives, and onStop hides it again.
     * onTakePhoto and onRecordVideo(View) use its visibility as the connection check.
     */
    private ImageView mjpegView;
    /**
     * Second preview inside layoutCamera; onFrame fills it only while isOpenCamera is true.
     */
    private ImageView cameraMjpegView;
    /**
     * Shared StreamClient singleton; onStart sets this activity's listener on it and onStop
     * removes it.
     */
    private StreamClient mStreamClient;
    /**
     * Icon level last sent to setBattery, from 1 to 11. It starts at 10, and each range check
     * applies only when the new level is lower, so the icon only steps down. For example, readings
     * of 37 and then 45 give level 4 and then no change, because level 5 is not below 4. The one
     * upward case is a reading of 101 from device 103, which sets 11.
     */
    private int battery = 10;
    /**
     * 0 before any warning, 1 after the warning for 6–15 percent, 2 after the warning for 5 or
     * less. It is not reset in this class, so each warning is attempted at most once, and the
     * level-1 warning is skipped once level 2 has been set.
     */
    private int batteryTip = 0;
    /**
     * Last light code (1 or 2) from the UDP listener, so the switch is synced only when the
     * reported state changes.
     */
    private int lightState = 0;
    /**
     * Toggled by onScreen for device 223; while true, frames are also drawn into cameraMjpegView.
     */
    private boolean isOpenCamera;
    /**
     * Toggled by onEar for device 255 and passed to StreamClient.switchCamera.
     */
    private boolean isSwitchCamera;
    /**
     * Added to the surface holder once, on the first initCamera call.
     */
    private SurfaceViewCallback mCallback;

    /**
     * Created for the first warning and reused afterwards.
     */
    private BatteryDialog mBatteryDialog;

    /**
     * Light switch. Its changes go through onCheckedChanged to lightControl, and that includes the
     * setChecked calls made by the device listeners.
     */
    private Switch swLight;
    /**
     * Non-null for 600 ms after a device-triggered photo. While it is set, further device photo
     * requests are ignored, which debounces repeated packets.
     */
    private Timer takePhotoTimer;

    /**
     * Last photo and video counters reported by the device, reset to 0 on each connect. A request
     * counts only when its counter is higher, or when the stored counter is 0xFF and the new one
     * is lower, which accepts a wrap from 255 back to a small number.
     */
    private int numPhoto = 0;
    private int numVideo = 0;

    /**
     * When true, the UDP listener counts received packets, and a one-second timer posts the count
     * to tvMessage.
     */
    private boolean isCheckFrameRate = false;
    /**
     * Packets counted since the last report; the frameTimer task resets it after each post.
     */
    private int frameRate = 0;
    /**
     * Created on the first counted UDP packet and never recreated while it exists.
     */
    private Timer frameTimer;

    /**
     * Sets the window flags before the layout, then starts in portrait to match the initial
     * streamType of 1. mjpegThread is started here rather than in onStart, so one decoder thread
     * serves the whole lifetime of the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); // 设置全屏
        // Portrait is forced here; onScreen later switches between portrait and landscape, and
        // onConfigurationChanged loads the matching layout.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // initView binds every view field, so it must run before any listener can touch the views.
        initView(R.layout.activity_stream);

        // VideoModel and the StreamClient singleton must exist before onStart registers listeners
        // that use them.
        videoModel = new VideoModel(this);
        mStreamClient = StreamClient.getInstance();

        mjpegThread = new MjpegThread(this);
        mjpegThread.setOnMjpegListener(this);
        mjpegThread.start();
    }

    /**
     * Each registration here is undone in onStop, so device callbacks arrive only while the
     * activity is visible. The 0.8 brightness is paired with the -1 call in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AppUtils.changeAppBrightness(this, 0.8F); // 静态变量记得重置
        mStreamClient.setOnStreamListener(mOnStreamListener);
        SocketClient.getInstance().addOnVideoListener(mOnVideoListener);
        UdpClient.getInstance().addOnUdpListener(mOnUdpListener);
        // Auto-hide restarts on every start, and onStop cancels it.
        startLockScreenTimer();
    }

    /**
     * Creates the repeating auto-hide timer if none exists. The task runs on the Timer thread
     * every second after a one-second delay. While the controls are visible it counts up, and once
     * timerCount has reached 10 it calls hiddenUI, so the controls disappear on the eleventh tick,
     * about 11 seconds after they were shown. While they are hidden the task does nothing.
     */
    private void startLockScreenTimer() {
        if (timerLockScreen == null) {
            timerLockScreen = new Timer();
            timerLockScreen.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (isHidden) return;
                    if (timerCount >= 10) {
                        hiddenUI();
                    } else {
                        timerCount++;
                    }
                }
            }, 1000, 1000);
        }
    }

    /**
     * Cancels the timer and drops it so startLockScreenTimer can create a new one; onStop and
     * locking the controls both use it.
     */
    private void stopLockScreenTimer() {
        if (timerLockScreen != null) {
            timerLockScreen.cancel();
            timerLockScreen = null;
        }
    }

    /**
     * Hiding mjpegView makes the first frame after a restart show it again and reapply
     * displayMode, and until then onTakePhoto reports no connection. Any recording is stopped
     * before the listeners are removed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mjpegView.setVisibility(View.GONE);
        stopRecording();
        mStreamClient.removeOnStreamListener(mOnStreamListener);
        SocketClient.getInstance().removeOnVideoListener(mOnVideoListener);
        UdpClient.getInstance().removeOnUdpListener(mOnUdpListener);
        stopLockScreenTimer();
        AppUtils.changeAppBrightness(this, -1);
    }

    /**
     * Releases the MjpegThread started in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mjpegThread.release();
    }

    /**
     * Angle last applied with hysteresis for some device ids, shared by the stream and socket
     * listeners. A value of 0 means no angle yet, so a real reading of 0 is also treated as unset.
     */
    private float firstAngle = 0;
    /**
     * Device id last reported by a listener. Most id-specific behaviour in the listeners and in
     * onScreen, onEar, onTakePhoto and onRecordVideo branches on it.
     */
    private int streamDeviceId = 0;
    /**
     * Listener for StreamClient; its view changes are posted to mHandler so they run on the UI
     * thread.
     */
    OnStreamListener mOnStreamListener = new OnStreamListener() {

        // Handles a status report in order. It first adjusts rotation or hides controls by device
        // id, then maps bat to an icon level, syncs the light switch, and finally reacts to
        // operation 77 with a debounced photo or 88 with a recording toggle.
        @Override
        public void onReceiver(final int id, int bat, int light, final int operation) {
            // Stored before anything else so that onVideo and the posted runnables see the new id.
            streamDeviceId = id;
            // For id 160, rotation is switched on and setMirror is called only the first time; the
            // isRotate check stops later reports from calling setMirror again.
            if (id == 160) {
                if (!mjpegThread.isRotate()) {
                    mjpegThread.setRotate(true);
                    mjpegThread.setMirror();
                }
            } else if (id == 163 || id == 235) {
                // The visibility check avoids posting a runnable on every report once the switch
                // is already hidden.
                if (swLight.getVisibility() == View.VISIBLE) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            swLight.setVisibility(View.GONE);
                        }
                    });
                }
            } else if (id == 98 || id == 95) {
                if (imBattery.getVisibility() == View.VISIBLE) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            imBattery.setVisibility(View.GONE);
                            swLight.setVisibility(View.GONE);
                        }
                    });
                }
            } else {
                if (id == 234) {
                    if (imBattery.getVisibility() == View.VISIBLE) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                imBattery.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }
            // Battery bands: bat 1–15 is level 1, and each further step of 10 up to 90 adds one
            // level (16–20 is 2, 21–30 is 3, up to 81–90 is 9). Values of 0 or above 90 leave the
            // icon unchanged. Example: bat 8 gives level 1 and, with batteryTip 0, the first
            // warning.
            if (imBattery.getVisibility() == View.VISIBLE) {
                // The warnings in the lowest band are tiered: 5 or less shows the stronger tip
                // unless it was already shown, and 6–15 shows the first tip only if no tip has
                // been shown yet.
                if (bat <= 15 && bat > 0) {
                    if (bat <= 5 && batteryTip != 2) {
                        batteryTip = 2;
                        showBatteryTip(id);
                    }
                    if (bat > 5 && batteryTip == 0) {
                        batteryTip = 1;
                        showBatteryTip(id);
                    }
                    if (battery > 1) {
                        battery = 1;
                        setBattery(battery);
                    }
                } else if (bat <= 20 && bat > 15) {
                    if (battery > 2) {
                        battery = 2;
                        setBattery(battery);
                    }
                } else if (bat <= 30 && bat > 20) {
                    if (battery > 3) {
                        battery = 3;
                        setBattery(battery);
                    }
                } else if (bat <= 40 && bat > 30) {
                    if (battery > 4) {
                        battery = 4;
                        setBattery(battery);
                    }
                } else if (bat <= 50 && bat > 40) {
                    if (battery > 5) {
                        battery = 5;
                        setBattery(battery);
                    }
                } else if (bat <= 60 && bat > 50) {
                    if (battery > 6) {
                        battery = 6;
                        setBattery(battery);
                    }
                } else if (bat <= 70 && bat > 60) {
                    if (battery > 7) {
                        battery = 7;
                        setBattery(battery);
                    }
                } else if (bat <= 80 && bat > 70) {
                    if (battery > 8) {
                        battery = 8;
                        setBattery(battery);
                    }
                } else if (bat <= 90 && bat > 80) {
                    if (battery > 9) {
                        battery = 9;
                        setBattery(battery);
                    }
                }
            }
            // Light code 2 turns the switch on and 1 turns it off. The posted setChecked also
            // fires onCheckedChanged, which sends the same code back through lightControl.
            if (light == 2) {
                if (!swLight.isChecked()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            swLight.setChecked(true);
                        }
                    });
                }
            } else if (light == 1) {
                if (swLight.isChecked()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            swLight.setChecked(false);
                        }
                    });
                }
            }

            // The photo is taken directly on the callback thread. A 600 ms timer keeps
            // takePhotoTimer non-null so that repeated 77 reports in that window are dropped; the
            // task cancels its own timer and clears the field to reopen the window.
            if (operation == 77) { // 拍照
                if (takePhotoTimer == null) {
                    onTakePhoto(null);
                    takePhotoTimer = new Timer();
                    takePhotoTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            takePhotoTimer.cancel();
                            takePhotoTimer = null;
                        }
                    }, 600);
                }
            } else if (operation == 88) {
                // Operation 88 plays the record sound, then toggles VideoModel recording on the UI
                // thread.
                SoundUtils.recordSound(StreamActivity.this);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (videoModel != null && !videoModel.isRecording()) {
                            startRecording();
                        } else {
                            stopRecording();
                        }
                    }
                });
            }
        }

        // Draws one frame from StreamClient, dropping frames while the device id is 151. The first
        // frame makes mjpegView visible and hides the placeholder. Angle bytes, when present, are
        // converted to degrees on the UI thread and applied as rotation.
        @Override
        public void onVideo(byte[] buf, int quality, int frameRate, final byte[] angleData) {
            if (streamDeviceId == 151) return;
            if (mjpegView != null && mjpegView.getVisibility() != View.VISIBLE) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mjpegView.setVisibility(View.VISIBLE);
                        mjpegThread.setDisplayMode(displayMode);
                    }
                });
            }
            if (imCircle.getVisibility() == View.VISIBLE) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        imCircle.setVisibility(View.GONE);
                    }
                });
            }
            // For ids 220–249, 98 and 93, the rotation moves only when the reading differs from
            // firstAngle by more than 1 degree. For example, with firstAngle 30, a reading of 30.8
            // keeps 30 and a reading of 31.5 moves to 31.5. Other ids apply any reading beyond ±1
            // degree directly and keep the previous rotation for readings near zero.
            if (angleData != null && angleData.length > 0) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        float degree = BufChangeHex.getAngle(BufChangeHex.bytesToHex(angleData));
                        if (streamDeviceId >= 220 && streamDeviceId <= 249
                                || streamDeviceId == 98 || streamDeviceId == 93) {
                            // 角度变化超过1度才更新
                            if (firstAngle == 0) {
                                firstAngle = degree;
                            } else {
                                if (Math.abs(degree - firstAngle) > 1.0F) {
                                    firstAngle = degree;
                                }
                            }
                            if (mjpegThread != null) {
                                mjpegThread.setRotate(firstAngle);
                            }
                        } else {
                            if (Math.abs(degree) > 1.0F && (mjpegThread != null)) {
                                mjpegThread.setRotate(degree);
                            }
                        }
                    }
                });
            }
            // While the phone camera view is open, the frame is also drawn with display mode 1
            // before the normal draw below.
            if (isOpenCamera && cameraMjpegView != null) {
                if (mjpegThread.isMirror() && !mjpegThread.isMirror() || !mjpegThread.isMirror() && mjpegThread.isMirror()) {
                    mjpegThread.setMirror();
                }
                mjpegThread.setDisplayMode(1);
                mjpegThread.drawBitmap(buf);
            }
            // Stream type and shrink flag are set again on every frame, so orientation and zoom
            // changes take effect on the next frame.
            if (mjpegView != null) {
                mjpegThread.setStreamType(streamType);
                mjpegThread.setShrink(isNarrow);
                mjpegThread.drawBitmap(buf);
            }
        }
    };

    /**
     * Listener for SocketClient. Besides drawing frames, it parses raw status packets and, for
     * devices 99 and 103, feeds frames into RecordThread for photos and recording.
     */
    private OnVideoListener mOnVideoListener = new OnVideoListener() {

        // Resets the counters, so after a connect the first photo or video count above 0 from the
        // device is accepted.
        @Override
        public void onConnect() {
            numPhoto = 0;
            numVideo = 0;
        }

        @Override
        public void onVideo(byte[] buf) {
            if (mjpegView != null && mjpegView.getVisibility() != View.VISIBLE) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mjpegView.setVisibility(View.VISIBLE);
                        mjpegThread.setDisplayMode(displayMode);
                    }
                });
            }
            if (imCircle.getVisibility() == View.VISIBLE) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        imCircle.setVisibility(View.GONE);
                    }
                });
            }
            if (mjpegThread != null) {
                mjpegThread.setStreamType(streamType);
                mjpegThread.setShrink(isNarrow);
                mjpegThread.drawBitmap(buf);
            }

            // For RecordThread devices, a pending photo from onTakePhoto is taken from this frame,
            // and while recording every frame is appended.
            if (recordThread != null && recordThread.isSavePicture()) {
                recordThread.takePicture(buf);
            }
            if (recordThread != null && recordThread.isRecording()) {
                recordThread.addData(buf);
            }
        }

        // Parses a status packet of at least 4 bytes; shorter packets are ignored entirely. Byte 0
        // affects how byte 1 is read as the angle, byte 2 is the battery, byte 3 the device id,
        // byte 4 the light or operation code, bytes 5 and 6 the photo and video counters, and byte
        // 7 the flip flag.
        @Override
        public void onReceiver(final byte[] buf) {
            if (buf.length >= 4) {
                // Java bytes are signed, so a negative byte is shifted by 256: a buf[1] of -46
                // becomes 210. When buf[0] is 1 the shift is also applied to a non-negative byte,
                // so 10 becomes 266.
                int degree = (buf[1] >= 0 && buf[0] != 1) ? (int) buf[1] : 256 + buf[1];
                // Device 93 uses the same 1-degree hysteresis on firstAngle as the stream
                // listener, and other devices apply the angle as it is. Rotation is applied only
                // in display mode 0.
                if (streamDeviceId == 93) {
                    if (firstAngle == 0) {
                        firstAngle = degree;
                    } else {
                        if (Math.abs(degree - firstAngle) > 1.0F) {
                            firstAngle = degree;
                        }
                    }
                    if (displayMode == 0 && (mjpegThread != null)) {
                        mjpegThread.setRotate(firstAngle);
                    }
                } else {
                    if (displayMode == 0 && (mjpegThread != null)) {
                        mjpegThread.setRotate(degree);
                    }
                }
                // The id is read after the angle step, so that step used the id from the previous
                // packet. A negative byte is made unsigned, so -93 becomes 163.
                streamDeviceId = (int) buf[3];
                if (streamDeviceId < 0) {
                    streamDeviceId = 256 + streamDeviceId;
                }
                // For ids 165, 167 and 106, rotation is switched on once. Id 167 also calls
                // setMirror when the thread is not mirrored, then sets the mirror button to its
                // mirrored image on the UI thread.
                if (streamDeviceId == 165 || streamDeviceId == 167 || streamDeviceId == 106) {
                    if (mjpegThread != null && !mjpegThread.isRotate()) {
                        mjpegThread.setRotate(true);
                        if (streamDeviceId == 167 && !mjpegThread.isMirror()) {
                            mjpegThread.setMirror();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (deviceType == 1) {
                                        btnMirror.setImageResource(R.mipmap.icon_ear_right);
                                    } else {
                                        btnMirror.setImageResource(R.mipmap.icon_rotate_press);
                                    }
                                }
                            });
                        }
                    }
                } else if (streamDeviceId == 229) {
                    if ((mjpegThread != null) && !mjpegThread.isRotate270()) {
                        mjpegThread.setRotate270(true);
                    }
                } else if (streamDeviceId == 99 || streamDeviceId == 103) {
                    // Ids 99 and 103 get a RecordThread on demand, and the photo and recording
                    // paths then use it instead of VideoModel.
                    if (recordThread == null) {
                        recordThread = new RecordThread(StreamActivity.this);
                    }
                } else if (streamDeviceId == 98 || streamDeviceId == 95) {
                    if (imBattery.getVisibility() == View.VISIBLE) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                imBattery.setVisibility(View.GONE);
                                swLight.setVisibility(View.GONE);
                            }
                        });
                    }
                } else if (streamDeviceId == 234) {
                    if (imBattery.getVisibility() == View.VISIBLE) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                imBattery.setVisibility(View.GONE);
                            }
                        });
                    }
                }
                // The battery byte is read signed, so raw values above 127 arrive negative and
                // fall outside every band. Besides the usual bands, 101 from device 103 raises the
                // level to 11, which setBattery shows with the level-10 image.
                int bat = (int) buf[2];
                if (bat <= 15 && bat > 0) {
                    if (bat <= 5 && batteryTip != 2) {
                        batteryTip = 2;
                        showBatteryTip(streamDeviceId);
                    }
                    if (bat > 5 && batteryTip == 0) {
                        batteryTip = 1;
                        showBatteryTip(streamDeviceId);
                    }
                    if (battery > 1) {
                        battery = 1;
                        setBattery(battery);
                    }
                } else if (bat <= 20 && bat > 15) {
                    if (battery > 2) {
                        battery = 2;
                        setBattery(battery);
                    }
                } else if (bat <= 30 && bat > 20) {
                    if (battery > 3) {
                        battery = 3;
                        setBattery(battery);
                    }
                } else if (bat <= 40 && bat > 30) {
                    if (battery > 4) {
                        battery = 4;
                        setBattery(battery);
                    }
                } else if (bat <= 50 && bat > 40) {
                    if (battery > 5) {
                        battery = 5;
                        setBattery(battery);
                    }
                } else if (bat <= 60 && bat > 50) {
                    if (battery > 6) {
                        battery = 6;
                        setBattery(battery);
                    }
                } else if (bat <= 70 && bat > 60) {
                    if (battery > 7) {
                        battery = 7;
                        setBattery(battery);
                    }
                } else if (bat <= 80 && bat > 70) {
                    if (battery > 8) {
                        battery = 8;
                        setBattery(battery);
                    }
                } else if (bat <= 90 && bat > 80) {
                    if (battery > 9) {
                        battery = 9;
                        setBattery(battery);
                    }
                } else if (bat == 101 && streamDeviceId == 103) {
                    if (battery < 11) {
                        battery = 11;
                        setBattery(battery);
                    }
                }
                // Byte 4 first syncs the light switch, with 2 for on and 1 for off.
                if (buf.length >= 5) {
                    int ope = (int) buf[4];
                    if (ope == 2) {
                        if (!swLight.isChecked()) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    swLight.setChecked(true);
                                }
                            });
                        }
                    } else if (ope == 1) {
                        if (swLight.isChecked()) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    swLight.setChecked(false);
                                }
                            });
                        }
                    }
                    // Packets of 8 bytes or more gate photo and record requests by the counters in
                    // bytes 5 and 6. Packets of 5 to 7 bytes act on operation 77 or 88 directly,
                    // in the branches further down.
                    if (buf.length >= 8) {
                        int operation = (int) buf[4];
                        if (operation == 77) { // 拍照
                            // The counter byte is turned into a number by parsing its hex text in
                            // base 16. Example: with numPhoto 3, a pic of 4 takes a photo and a
                            // second pic of 4 is ignored; with numPhoto 255, a pic of 0 is
                            // accepted as a wrap.
                            int pic = Integer.parseInt(BufChangeHex.byteToHex(buf[5]), 16);
                            if (pic > numPhoto || numPhoto == 0xFF && pic < numPhoto) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (takePhotoTimer == null) {
                                            onTakePhoto(null);
                                            takePhotoTimer = new Timer();
                                            takePhotoTimer.schedule(new TimerTask() {
                                                @Override
                                                public void run() {
                                                    takePhotoTimer.cancel();
                                                    takePhotoTimer = null;
                                                }
                                            }, 600);
                                        }
                                    }
                                });
                                // The counter is stored at once, while the photo itself runs later
                                // on the UI thread.
                                numPhoto = pic;
                                SocketClient.getInstance().debugSend(new byte[]{});
                            }
                        } else if (operation == 88) {
                            // Uses onRecordVideo, so devices 99 and 103 toggle RecordThread and
                            // other devices toggle VideoModel.
                            int video = Integer.parseInt(BufChangeHex.byteToHex(buf[6]), 16);
                            if (video > numVideo || numVideo == 0xFF && video < numVideo) {
                                SoundUtils.recordSound(StreamActivity.this);
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onRecordVideo();
                                    }
                                });
                                numVideo = video;
                                SocketClient.getInstance().debugSend(new byte[]{2, 2});
                            }
                        }
                        // A flip flag of 1 switches rotation on for both threads; 0 leaves the
                        // current rotation as it is.
                        if (buf[7] == 1) { // 摄像头翻转
                            if (mjpegThread != null) {
                                mjpegThread.setRotate(true);
                            }
                            if (recordThread != null) {
                                recordThread.setRotate(true);
                            }
                        }
                    } else if (ope == 77) { // 拍照
                        // A photo request from a short packet, debounced by the same 600 ms
                        // takePhotoTimer window.
                        if (takePhotoTimer == null) {
                            onTakePhoto(null);
                            takePhotoTimer = new Timer();
                            takePhotoTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    takePhotoTimer.cancel();
                                    takePhotoTimer = null;
                                }
                            }, 600);
                        }
                    } else if (ope == 88) { // 录像
                        // A record request from a short packet; it toggles through startRecording
                        // and stopRecording rather than onRecordVideo.
                        SoundUtils.recordSound(StreamActivity.this);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (videoModel != null && !videoModel.isRecording()) {
                                    startRecording();
                                } else {
                                    stopRecording();
                                }
                            }
                        });
                    }
                }
                Dbug.i(TAG, "Udp Recv : data = " + Arrays.toString(buf) + ",degree = " + degree + ",battery = " + bat);
            }
        }

        // Only device 103 closes the screen when the socket disconnects; for other devices the
        // preview stays open.
        @Override
        public void onDisconnect() {
            if (streamDeviceId == 103) {
                finish();
            }
        }
    };

    /**
     * udp/wifi 设备回调监听
     */
    private OnUdpListener mOnUdpListener = new OnUdpListener() {

        // Resets the counters on a UDP connect, with the same effect as in the socket listener.
        @Override
        public void onConnect() {
            numPhoto = 0;
            numVideo = 0;
        }

        // UdpClient delivers the frame data already split from its status fields. Each call
        // optionally counts toward the frame rate, shows the preview, applies the angle in display
        // mode 0, draws the frame, and then handles battery, light, counters and the flip flag.
        @Override
        public void onReceiver(byte[] data, int degree, int bat, String wifiName, int id, int operation, int photoCount, int videoCount, int flip) {
            // frameTimer is created on the first counted packet and then reports every second;
            // frameRate is incremented on this callback thread and reset on the timer thread.
            if (isCheckFrameRate) {
                frameRate++;
                if (frameTimer == null) {
                    frameTimer = new Timer();
                    frameTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Message msg = mHandler.obtainMessage();
                            msg.what = MSG_UPDATE_FRAME_RATE;
                            msg.obj = frameRate;
                            mHandler.sendMessage(msg);
                            frameRate = 0; // 重置帧率
                        }
                    }, 1000, 1000);
                }
            }
            if (mjpegView != null && mjpegView.getVisibility() != View.VISIBLE) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mjpegView.setVisibility(View.VISIBLE);
                        mjpegThread.setDisplayMode(displayMode);
                    }
                });
            }
            if (imCircle.getVisibility() == View.VISIBLE) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        imCircle.setVisibility(View.GONE);
                    }
                });
            }
            // Any degree, including 0, is applied directly here without hysteresis.
            if (displayMode == 0 && (mjpegThread != null)) {
                mjpegThread.setRotate(degree);
            }
            if (mjpegThread != null) {
                mjpegThread.setStreamType(streamType);
                mjpegThread.setShrink(isNarrow);
                mjpegThread.drawBitmap(data);
            }
            // Same battery bands as the other listeners, with the warning filtered by
            // streamDeviceId; a value of 0xFF hides the battery icon.
            if (bat <= 15 && bat > 0) {
                if (bat <= 5 && batteryTip != 2) {
                    batteryTip = 2;
                    showBatteryTip(streamDeviceId);
                }
                if (bat > 5 && batteryTip == 0) {
                    batteryTip = 1;
                    showBatteryTip(streamDeviceId);
                }
                if (battery > 1) {
                    battery = 1;
                    setBattery(battery);
                }
            } else if (bat <= 20 && bat > 15) {
                if (battery > 2) {
                    battery = 2;
                    setBattery(battery);
                }
            } else if (bat <= 30 && bat > 20) {
                if (battery > 3) {
                    battery = 3;
                    setBattery(battery);
                }
            } else if (bat <= 40 && bat > 30) {
                if (battery > 4) {
                    battery = 4;
                    setBattery(battery);
                }
            } else if (bat <= 50 && bat > 40) {
                if (battery > 5) {
                    battery = 5;
                    setBattery(battery);
                }
            } else if (bat <= 60 && bat > 50) {
                if (battery > 6) {
                    battery = 6;
                    setBattery(battery);
                }
            } else if (bat <= 70 && bat > 60) {
                if (battery > 7) {
                    battery = 7;
                    setBattery(battery);
                }
            } else if (bat <= 80 && bat > 70) {
                if (battery > 8) {
                    battery = 8;
                    setBattery(battery);
                }
            } else if (bat <= 90 && bat > 80) {
                if (battery > 9) {
                    battery = 9;
                    setBattery(battery);
                }
            } else if (bat == 0xFF) {
                if (imBattery.getVisibility() == View.VISIBLE) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            imBattery.setVisibility(View.GONE);
                        }
                    });
                }
            }
            // lightState remembers the last reported light code, so the switch is touched only
            // when the code changes rather than on every packet.
            if (operation == 2) {
                if (lightState != operation) {
                    lightState = operation;
                    if (!swLight.isChecked()) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                swLight.setChecked(true);
                            }
                        });
                    }
                }
            } else if (operation == 1) {
                if (lightState != operation) {
                    lightState = operation;
                    if (swLight.isChecked()) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                swLight.setChecked(false);
                            }
                        });
                    }
                }
            } else if (operation == 77) { // 拍照
                // Counter gating with the same wrap rule as the socket listener, using the counts
                // UdpClient passes as ints.
                if (photoCount > numPhoto || numPhoto == 0xFF && photoCount < numPhoto) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (takePhotoTimer == null) {
                                onTakePhoto(null);
                                takePhotoTimer = new Timer();
                                takePhotoTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        takePhotoTimer.cancel();
                                        takePhotoTimer = null;
                                    }
                                }, 600);
                            }
                        }
                    });
                    numPhoto = photoCount;
                    // After a counted request, a message goes back through UdpClient: the photo
                    // branch sends an empty array and the record branch sends {2, 2}.
                    UdpClient.getInstance().debugSend(new byte[]{});
                }
            } else if (operation == 88) { // 录像
                if (videoCount > numVideo || numVideo == 0xFF && videoCount < numVideo) {
                    SoundUtils.recordSound(StreamActivity.this);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onRecordVideo();
                        }
                    });
                    numVideo = videoCount;
                    UdpClient.getInstance().debugSend(new byte[]{2, 2});
                }
            }

            // A flip value of 1 switches rotation on; other values leave it unchanged.
            if (flip == 1) {
                if ((mjpegThread != null)) {
                    mjpegThread.setRotate(true);
                }
            }
        }
    };

    /**
     * 更新帧率消息
     */
    private static final int MSG_UPDATE_FRAME_RATE = 43972;

    /**
     * Built in a field initializer without a Looper, so it binds to the looper of the main thread,
     * where the activity is constructed, and every posted runnable and message runs on the UI
     * thread. It handles MyTimer ticks and frame-rate reports. Returning false lets
     * Handler.handleMessage run as well, and this Handler does not override it.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    case MyTimer.MSG_RECORD_TIME: // 录像计时
                        if (myTimer != null && myTimer.isTimerRunning()) {
                            // msg.obj is unboxed to the elapsed time that TimeFormater turns into
                            // text; ticks that arrive after the timer has stopped are ignored.
                            String current = TimeFormater.showRecordingTimeFormat((int) msg.obj);
                            if (!TextUtils.isEmpty(current)) {
                                tvTimer.setText(current);
                            }
                        }
                        break;
                    case MSG_UPDATE_FRAME_RATE:
                        // The report shows only while frame checking is on, and its first use
                        // makes tvMessage visible.
                        if (isCheckFrameRate) {
                            if (tvMessage.getVisibility() != View.VISIBLE) {
                                tvMessage.setVisibility(View.VISIBLE);
                            }
                            String message = String.valueOf(msg.obj);
                            tvMessage.setText(String.format("data = %s", message));
                        }
                        break;
                    default:
                        break;
                }
            }
            return false;
        }
    });

    /**
     * 显示低电量提示框
     *
     * @param id
     */
    private void showBatteryTip(final int id) {
        // Devices 82, 150, 162, 98, 95 and 234 never get the dialog. For other devices, the single
        // dialog instance is shown on the UI thread unless it is already open. batteryTip is read
        // at that moment to choose the tip type.
        if (id == 82 || id == 150
                || id == 162 || id == 98
                || id == 95 || id == 234) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mBatteryDialog == null) mBatteryDialog = new BatteryDialog();
                if (!mBatteryDialog.isShowing()) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("battery_tip_type", batteryTip);
                    mBatteryDialog.setBundle(bundle);
                    mBatteryDialog.show(getFragmentManager(), "BATTERY_DIALOG");
                }
            }
        });
    }

    /**
     * 设置电池显示
     *
     * @param bat
     */
    private void setBattery(final int bat) {
        // Switches the icon on the UI thread. Levels 1–9 each have their own image, and any other
        // value, 10 and 11 included, uses the level-10 image.
        Dbug.d(TAG, "setBattery" + bat);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (bat == 1) {
                    imBattery.setImageResource(R.mipmap.n5_icon_camera_battery_1);
                } else if (bat == 2) {
                    imBattery.setImageResource(R.mipmap.n5_icon_camera_battery_2);
                } else if (bat == 3) {
                    imBattery.setImageResource(R.mipmap.n5_icon_camera_battery_3);
                } else if (bat == 4) {
                    imBattery.setImageResource(R.mipmap.n5_icon_camera_battery_4);
                } else if (bat == 5) {
                    imBattery.setImageResource(R.mipmap.n5_icon_camera_battery_5);
                } else if (bat == 6) {
                    imBattery.setImageResource(R.mipmap.n5_icon_camera_battery_6);
                } else if (bat == 7) {
                    imBattery.setImageResource(R.mipmap.n5_icon_camera_battery_7);
                } else if (bat == 8) {
                    imBattery.setImageResource(R.mipmap.n5_icon_camera_battery_8);
                } else if (bat == 9) {
                    imBattery.setImageResource(R.mipmap.n5_icon_camera_battery_9);
                } else {
                    imBattery.setImageResource(R.mipmap.n5_icon_camera_battery_10);
                }
            }
        });
    }

    /**
     * 竖屏预览 或者 横屏预览
     *
     * @param view
     */
    public void onScreen(View view) {
        // Button handler whose action depends on the device. Id 223 toggles the phone camera
        // preview, asking for CAMERA with request code 2 so that permissionSuccess calls
        // initCamera. Id 225 toggles vertical mirroring. Any other id stops recording and swaps
        // portrait and landscape, with streamType 0 for landscape and 1 for portrait.
        if (streamDeviceId == 223) {
            isOpenCamera = !isOpenCamera;
            if (isOpenCamera) {
                requestPermission(new String[]{Manifest.permission.CAMERA}, 2);
            } else {
                surfaceView.setVisibility(View.GONE);
                layoutCamera.setVisibility(View.GONE);
            }
        } else if (streamDeviceId == 225) {
            if (mjpegView != null) {
                mjpegThread.setVerticalMirror();
            }
        } else {
            // Recording is stopped before the orientation change makes onConfigurationChanged
            // reload the layout.
            stopRecording();
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                streamType = 0;
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                streamType = 1;
            }
        }
    }

    /**
     * 屏幕方向改变时重新加载布局
     *
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Runs only when the activity handles the orientation change itself instead of being
        // recreated. The layout is chosen from the requested orientation, then initView rebinds
        // every view field, so views held before this point are no longer the ones on screen.
        super.onConfigurationChanged(newConfig);
        setLanguage();
        int layoutId;
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) { // 竖屏
            layoutId = R.layout.activity_stream;
        } else {
            layoutId = R.layout.activity_stream_land;
        }
        initView(layoutId);
        // The new layout comes with default icons and margins, so the narrowed state is applied
        // again: 100 px margins on each side and the pressed narrow icon.
        if (isNarrow) {
            btnEnlarge.setImageResource(R.mipmap.icon_enlarge);
            btnNarrow.setImageResource(R.mipmap.icon_narrow_press);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mjpegView.getLayoutParams();
            params.setMargins(100, 100, 100, 100);
            mjpegView.setLayoutParams(params);
        }
    }

    /**
     * 初始化界面
     *
     * @param layoutId
     */
    private void initView(int layoutId) {
        // Sets the content view and rebinds all view fields; onCreate and onConfigurationChanged
        // both call it. Each call also reloads displayMode, deviceId and deviceType from
        // preferences and attaches the light switch listener again, because the switch is a new
        // view.
        setContentView(layoutId);
        layoutTop = (RelativeLayout) findViewById(R.id.stream_top_layout);
        layoutScale = (LinearLayout) findViewById(R.id.stream_scale_layout);
        layoutBottom = (LinearLayout) findViewById(R.id.stream_bottom_layout);

        mjpegView = (ImageView) findViewById(R.id.stream_mjpegview);
        layoutCamera = (RelativeLayout) findViewById(R.id.stream_camera_layout);
        cameraMjpegView = (ImageView) findViewById(R.id.stream_camera_mjpegview);
        surfaceView = (SurfaceView) findViewById(R.id.stream_camera_surfaceview);

        tvTimer = (TextView) findViewById(R.id.stream_record_timer_tv);
        tvMessage = (TextView) findViewById(R.id.stream_message_tv);

        imCircle = (ImageView) findViewById(R.id.stream_circle_im);
        imBattery = (ImageView) findViewById(R.id.stream_battery_im);

        btnRecord = (ImageView) findViewById(R.id.stream_record_btn);
        btnEnlarge = (ImageView) findViewById(R.id.stream_enlarge_btn);
        btnNarrow = (ImageView) findViewById(R.id.stream_narrow_btn);
        btnLock = (ImageView) findViewById(R.id.stream_lock_btn);
        btnMirror = (ImageView) findViewById(R.id.stream_mirror_btn);

        // A display mode of 1, the default, uses the square placeholder image.
        displayMode = PreferencesHelper.getSharedPreferences(this).getInt("DISPLAY_MODE_KEY", 1);
        if (displayMode == 1) {
            imCircle.setImageResource(R.mipmap.square_icon);
        }

        deviceId = PreferencesHelper.getSharedPreferences(this).getInt("DEVICE_TYPE_ID", 0);
        deviceType = PreferencesHelper.getSharedPreferences(this).getInt("DEVICE_TYPE_KEY", 0);
        // Device type 1, except with device 90, uses the ear images for the mirror button.
        if ((deviceType == 1) && (deviceId != 90)) {
            btnMirror.setImageResource(R.mipmap.icon_ear_left);
        }

        swLight = (Switch) findViewById(R.id.stream_light_control_switch);
        swLight.setOnCheckedChangeListener(this);
    }

    /**
     * 镜像按钮，图标和翻转状态需统一
     *
     * @param view
     */
    public void onEar(View view) {
        // Device 255 toggles isSwitchCamera and passes it to StreamClient.switchCamera. For other
        // devices, setMirror is called on mjpegThread, the button image is chosen from isMirror
        // afterwards, and setMirror is also called on recordThread so the two stay in step.
        if (streamDeviceId == 255) { // 转换手机摄像头
            isSwitchCamera = !isSwitchCamera;
            mStreamClient.switchCamera(isSwitchCamera);
        } else {
            if (mjpegThread != null) {
                mjpegThread.setMirror();
                if (mjpegThread.isMirror()) {
                    if ((deviceType == 1) && (deviceId != 90)) {
                        ((ImageView) view).setImageResource(R.mipmap.icon_ear_right);
                    } else {
                        ((ImageView) view).setImageResource(R.mipmap.icon_rotate_press);
                    }
                    if (recordThread != null) {
                        recordThread.setMirror();
                    }
                } else {
                    if ((deviceType == 1) && (deviceId != 90)) {
                        ((ImageView) view).setImageResource(R.mipmap.icon_ear_left);
                    } else {
                        ((ImageView) view).setImageResource(R.mipmap.icon_rotate);
                    }
                    if (recordThread != null) {
                        recordThread.setMirror();
                    }
                }
            }
        }
    }

    /**
     * 打开图库
     *
     * @param view
     */
    public void onGallery(View view) {
        // Opens BrowseFileActivity to view the saved files.
        startActivity(new Intent(this, BrowseFileActivity.class));
    }

    /**
     * 拍照
     *
     * @param view
     */
    public void onTakePhoto(View view) {
        // mjpegView visibility is the connection check, because the view becomes visible only
        // after a frame arrives. The device listeners call this with a null view. The file path
        // joins the photo directory and a generated name.
        if (mjpegView != null) {
            if (mjpegView.getVisibility() != View.VISIBLE) {
                showShortToast(R.string.connect_device_tip);
                return;
            }
            String path = AppUtils.getPhotoPath(this) + File.separator + AppUtils.getLocalPhotoName();
            // Devices 99 and 103 hand the path to RecordThread, and the next socket frame is saved
            // by the takePicture call in onVideo. RecordThread is mirrored first when mjpegThread
            // is mirrored and it is not. If no RecordThread exists yet, nothing is saved.
            if (streamDeviceId == 99 || streamDeviceId == 103) {
                if (recordThread != null) {
                    recordThread.savePicture(path);
                    if (mjpegThread.isMirror() && !recordThread.isMirror()) {
                        recordThread.setMirror();
                    }
                }
            } else {
                // A save still in progress blocks a new one. Device 90 sets the 1600 flag before
                // saving, and the shutter sound plays only on this path.
                if (mjpegThread.isSavePicture()) {
                    return;
                }
                if (streamDeviceId == 90) {
                    mjpegThread.setIs1600(true);
                }
                mjpegThread.savePicture(path);
                SoundUtils.shootSound(this);
            }
        }
    }

    /**
     * 录像
     *
     * @param view
     */
    public void onRecordVideo(View view) {
        // Button entry point; it checks that the preview is showing before toggling recording.
        if (mjpegView != null) {
            if (mjpegView.getVisibility() != View.VISIBLE) {
                showShortToast(R.string.connect_device_tip);
                return;
            }
            onRecordVideo();
        }
    }

    /**
     * Toggles recording without the connection check; the counter paths in the listeners call it
     * directly. Devices 99 and 103 use RecordThread: stopping clears recordThread so the next
     * status packet makes a fresh one, and starting passes 640 by 480. If no RecordThread exists
     * yet, the call does nothing. Other devices play the record sound and toggle VideoModel.
     */
    public void onRecordVideo() {
        if (streamDeviceId == 99 || streamDeviceId == 103) {
            if (recordThread != null) {
                if (recordThread.isRecording()) {
                    HideRecordingUI();
                    recordThread.stopRecordVideo();
                    recordThread = null;
                } else {
                    showRecordingUI();
                    if (mjpegThread.isMirror() && !recordThread.isMirror()) {
                        recordThread.setMirror();
                    }
                    recordThread.startRecordVideo(640, 480);
                }
            }
        } else {
            SoundUtils.recordSound(this); // 录像提示音
            if (videoModel != null && !videoModel.isRecording()) {
                startRecording();
            } else {
                stopRecording();
            }
        }
    }

    /**
     * 开始录像
     */
    private void startRecording() {
        // Starts VideoModel recording into the app video directory, creating the directory with
        // mkdir if it is missing. An empty path or a failed mkdir stops here with only a log
        // entry. mkdir creates a single level, so a missing parent directory also stops here.
        String path = AppUtils.getVideoPath(this);
        if (TextUtils.isEmpty(path)) {
            Dbug.e(TAG, "Record dir is null");
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            boolean isMkdir = file.mkdir();
            if (!isMkdir) {
                Dbug.e(TAG, "mkdir Record dir failed!");
                return;
            }
        }
        Dbug.i(TAG, "initRecordStreamer dirPath = " + path);
        if (videoModel != null) {
            // Output size depends on the stream height: 480 gives 720 by 720 and any other height
            // gives 1280 by 1280, each from the 720 by 1280 defaults with one side changed.
            int width = 720;
            int height = 1280;
            int h = mjpegThread.getMjpegHeight();
            mjpegThread.getMjpegWidth();
            if (h == 480) {
                height = 720;
            } else {
                width = 1280;
            }
            videoModel.init(width, height, 20);

            // Recording needs mounted external storage and more than 50 MiB (52428800 bytes) free.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                long mSize = AppUtils.getSdCardFreeBytes();
                // 剩余不到50M时，关闭录像功能
                if (mSize <= 52428800L) {
                    showShortToast(R.string.phone_space_inefficient);
                } else {
                    // Example: with 600 MiB free, which is below 30 × 30 MiB, noCardRecordMax
                    // becomes 600 / 5 × 4 / 30 = 16.
                    if (mSize < noCardRecordMax * 31457280L) { // 剩余空间不足时缩减最大录像时长
                        noCardRecordMax = (int) ((mSize / 5) * 4 / 31457280L);
                    }
                    // The recording UI and its timer start before the recorder, and mjpegThread
                    // then receives the model.
                    showRecordingUI();
                    Dbug.e(TAG, "startNoCardRecording startRecording=");
                    videoModel.startRecorder();
                    mjpegThread.setModel(videoModel);
                }
            } else {
                showShortToast(R.string.not_found_phone_sdcard);
            }
        }
    }

    /**
     * Switches the record button to its stop image and starts a MyTimer that sends MSG_RECORD_TIME
     * ticks to mHandler; tvTimer shows the default time text until the first tick.
     */
    private void showRecordingUI() {
        btnRecord.setImageResource(R.mipmap.icon_record_video_stop);
        if (myTimer == null) {
            myTimer = new MyTimer(mHandler); // 计时器
            myTimer.setTimer(deviceVideoTime);
            myTimer.start();
            if (tvTimer.getVisibility() != View.VISIBLE) {
                tvTimer.setVisibility(View.VISIBLE);
            }
            tvTimer.setText(getString(R.string.time_default));
        }
    }

    /**
     * 停止录像
     */
    private void stopRecording() {
        // Stops whichever recorder is active and then resets the recording UI. When nothing is
        // recording, only HideRecordingUI runs, and it does nothing when there is no timer.
        if (videoModel != null && videoModel.isRecording()) {
            videoModel.stopRecorder();
        }
        if (recordThread != null && recordThread.isRecording()) {
            recordThread.stopRecordVideo();
            recordThread = null;
        }
        HideRecordingUI();
    }

    /**
     * Acts only when a timer exists, so the record image and timer text are restored once per
     * recording.
     */
    private void HideRecordingUI() {
        if (myTimer != null) { // 停止计时器
            myTimer.stopTimer();
            deviceVideoTime = 0;
            myTimer = null;
            tvTimer.setVisibility(View.GONE);
            btnRecord.setImageResource(R.mipmap.icon_record_video);
        }
    }

    /**
     * Shows the phone camera area after CAMERA permission is granted; the SurfaceViewCallback is
     * added only on the first call.
     */
    private void initCamera() {
        layoutCamera.setVisibility(View.VISIBLE);
        surfaceView.setVisibility(View.VISIBLE);
        if (mCallback == null) {
            mCallback = new SurfaceViewCallback(this);
            surfaceView.getHolder().addCallback(mCallback);
        }
    }

    /**
     * 关闭界面
     *
     * @param view
     */
    public void onBack(View view) {
        // Closes this screen.
        finish();
    }

    /**
     * 预览界面 变大
     *
     * @param view
     */
    public void onEnlarge(View view) {
        // Acts only when narrowed: it restores the full-size placeholder image for the display
        // mode and zero margins on mjpegView.
        if (isNarrow) {
            btnEnlarge.setImageResource(R.mipmap.icon_enlarge_press);
            btnNarrow.setImageResource(R.mipmap.icon_narrow);
            if (displayMode == 1) {
                imCircle.setImageResource(R.mipmap.square_icon);
            } else {
                imCircle.setImageResource(R.mipmap.circle_icon);
            }
            isNarrow = false;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mjpegView.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            mjpegView.setLayoutParams(params);
        }
    }

    /**
     * 预览界面 变小
     *
     * @param view
     */
    public void onNarrow(View view) {
        // Acts only at full size: it uses the small placeholder image and 100 px margins on all
        // sides, and mjpegThread receives the shrink flag with each frame.
        if (!isNarrow) {
            btnEnlarge.setImageResource(R.mipmap.icon_enlarge);
            btnNarrow.setImageResource(R.mipmap.icon_narrow_press);
            if (displayMode == 1) {
                imCircle.setImageResource(R.mipmap.square_small_icon);
            } else {
                imCircle.setImageResource(R.mipmap.circle_small_icon);
            }

            isNarrow = true;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mjpegView.getLayoutParams();
            params.setMargins(100, 100, 100, 100);
            mjpegView.setLayoutParams(params);
        }
    }

    /**
     * 操作界面的显示和隐藏(锁屏)
     *
     * @param view
     */
    public void onLock(View view) {
        // Locking stops auto-hide and hides every control except the lock button; unlocking
        // restarts the timer and shows all controls.
        isLock = !isLock;
        if (isLock) {
            ((ImageView) view).setImageResource(R.mipmap.icon_lock);
            stopLockScreenTimer();
            hiddenUI();
        } else {
            ((ImageView) view).setImageResource(R.mipmap.icon_unlock);
            startLockScreenTimer();
            showUI();
        }
    }

    /**
     * The Timer thread can call this, so the work runs through runOnUiThread. The lock button
     * stays visible while locked so the user can unlock. The bottom bar becomes INVISIBLE rather
     * than GONE, so it keeps its space in the layout.
     */
    private void hiddenUI() {
        if (isHidden) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isHidden = true;
                timerCount = 0;
                if (!isLock) {
                    btnLock.setVisibility(View.GONE);
                }
                layoutTop.setVisibility(View.GONE);
                layoutScale.setVisibility(View.GONE);
                layoutBottom.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Reverse of hiddenUI; it also resets timerCount, so auto-hide waits a full cycle again.
     */
    private void showUI() {
        if (!isHidden) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isHidden = false;
                timerCount = 0;
                btnLock.setVisibility(View.VISIBLE);
                layoutTop.setVisibility(View.VISIBLE);
                layoutScale.setVisibility(View.VISIBLE);
                layoutBottom.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Override of the BaseActivity permission callback; request code 2 matches the CAMERA request
     * made in onScreen.
     */
    @Override
    public void permissionSuccess(int requestCode) {
        Dbug.d(TAG, "获取权限成功=" + requestCode);
        if (requestCode == 2) {
            initCamera();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While unlocked, each finger lift toggles the controls. Returning true consumes every
        // touch event that reaches the activity.
        if (!isLock) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (isHidden) {
                    showUI();
                } else {
                    hiddenUI();
                }
            }
        }
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        // Maps the switch to light code 2 for on and 1 for off, the same codes the device
        // listeners read.
        if (view.getId() == R.id.stream_light_control_switch) {
            if (isChecked) {
                lightControl(2);
            } else {
                lightControl(1);
            }
        }
    }

    /**
     * Sends the light code over the first active channel: UDP, then socket, each with a leading 5.
     * Otherwise it sends the bare code through StreamClient.sendCommand with 0 as the second
     * argument.
     */
    private void lightControl(int code) {
        Dbug.d(TAG, "light control " + code);
        if (UdpClient.getInstance().isActive()) {
            byte[] message = {5, (byte) code};
            UdpClient.getInstance().debugSend(message);
        } else if (SocketClient.getInstance().isActive()) {
            byte[] message = {5, (byte) code};
            SocketClient.getInstance().debugSend(message);
        } else {
            byte[] message = {(byte) code};
            mStreamClient.sendCommand(message, 0);
        }
    }

    /**
     * MjpegThread callback with a decoded bitmap. The bitmap goes to mjpegView on the UI thread,
     * and also to cameraMjpegView while the phone camera view is open.
     */
    @Override
    public void onFrame(final Bitmap bitmap) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mjpegView.setImageBitmap(bitmap);
                if (isOpenCamera) cameraMjpegView.setImageBitmap(bitmap);
            }
        });
    }

}
