/*
 * Shows the live picture from a socket-connected camera device in a full-screen portrait screen,
 * with controls for photo, recording, mirroring, zoom, shrinking and locking the overlay.
 * SocketClient hands each frame to mOnVideoListener.onVideo, which passes it to MjpegThread for
 * display (its onFrame callback posts the bitmap to mjpegView) and to RecordThread for pictures
 * and video. Status packets reach onReceiver, which sets rotation, the battery icon and the
 * low-battery dialog, and turns the device's photo and video counters into the same actions as the
 * on-screen buttons. The overlay flags isHidden, isLock and timerCount are shared by a background
 * Timer, touch handling and the socket callbacks. Lifecycle order matters: onCreate starts
 * MjpegThread and the clock receiver, onStart registers the socket listener and the auto-hide
 * timer, onStop undoes that, and onDestroy releases both.
 */
package com.mitabex.cooleer.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mitabex.cooleer.R;
import com.mitabex.cooleer.base.BaseActivity;
import com.mitabex.cooleer.dialog.BatteryDialog;
import com.mitabex.cooleer.interfaces.OnMjpegListener;
import com.mitabex.cooleer.interfaces.OnVideoListener;
import com.mitabex.cooleer.socket.SocketClient;
import com.mitabex.cooleer.utils.AppUtils;
import com.mitabex.cooleer.utils.BufChangeHex;
import com.mitabex.cooleer.utils.Dbug;
import com.mitabex.cooleer.utils.MjpegThread;
import com.mitabex.cooleer.utils.MyTimer;
import com.mitabex.cooleer.utils.PreferencesHelper;
import com.mitabex.cooleer.utils.RecordThread;
import com.mitabex.cooleer.utils.TimeFormater;
import com.mitabex.cooleer.view.camera.SurfaceViewCallback;
import com.mitabex.cooleer.view.verticalseekbar.VerticalSeekBar;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class IjmeStreamActivity extends BaseActivity implements OnMjpegListener, SeekBar.OnSeekBarChangeListener {

    public String TAG = getClass().getSimpleName();

    private VerticalSeekBar mVerticalSeekBar;//变焦放大条
    private ImageView mjpegView, btnEnlarge, btnNarrow, btnLock, btnMirror, imBattery, btnRecord, imCircle;

    private LinearLayout layoutBottom;
    private RelativeLayout layoutTop;

    private SurfaceView surfaceView;
    private SurfaceViewCallback mCallback;

    private BatteryDialog mBatteryDialog;

    /**
     * Non-null only while the recording clock is shown: showRecordingUI creates it and
     * HideRecordingUI clears it. Its ticks arrive at mHandler as MSG_RECORD_TIME.
     */
    private MyTimer myTimer;
    //本地开启的定时器（用于锁屏定时）
    private Timer timerLockScreen;
    //拍照定时器
    private Timer takePhotoTimer;

    private TextView tvRealTime, tvTimer, tvMessage;

    /**
     * battery is the icon level in use, from 1 to 11, and starts at 10 so the first lower reading
     * updates the icon. batteryTip is 0 until a tip is raised, then 1 or 2. timerCount counts idle
     * seconds for auto-hide. streamType is passed unchanged to MjpegThread with every frame.
     */
    private int deviceVideoTime = 0, timerCount = 0, streamType = 1, displayMode = 0, battery = 10, batteryTip = 0;
    /**
     * Last photo and video counters read from status bytes 5 and 6. A new, higher counter is what
     * triggers a device-side photo or recording.
     */
    private int numPhoto = 0, numVideo = 0;
    /**
     * isLock stops both auto-hide and tap toggling. isNarrow is pushed to MjpegThread with every
     * frame.
     */
    private boolean isOpenCamera, isNarrow, isHidden, isLock;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置为竖屏，屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //隐藏状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Must run before tvRealTime is written below and before any frame or packet callback
        // touches the cached views.
        initView(R.layout.activity_ijme_stream);

        // Lives from here until onDestroy, so it survives onStop and onStart. Only its visibility
        // flag and settings change between them.
        mjpegThread = new MjpegThread(this);
        mjpegThread.setOnMjpegListener(this);
        mjpegThread.start();

        // Sets the clock at once, because ACTION_TIME_TICK only arrives at the next minute
        // boundary.
        String currentTime = TimeFormater.formatHM(new Date(System.currentTimeMillis()));
        tvRealTime.setText(currentTime);
        //定义一个IntentFilter对象
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        //注册BroadcastReceiver与IntentFilter
        registerReceiver(receiver, filter);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStop calls the same helper with -1.0F, so the 0.8F brightness holds only while the
        // screen is started.
        AppUtils.changeAppBrightness(this, 0.8F);
        // Paired with removeOnVideoListener in onStop, so frames and status packets only reach
        // this screen while it is started.
        SocketClient.getInstance().addOnVideoListener(mOnVideoListener);
        startLockScreenTimer();

        // The listener and timer were already registered above. finish() still leads through
        // onStop, which removes them again.
        if (!SocketClient.getInstance().isActive()) {
            finish();
        }
    }

    /**
     * 开启定时
     */
    private void startLockScreenTimer() {
        // The null guard keeps a second Timer from starting. stopLockScreenTimer nulls the field,
        // because a cancelled Timer cannot be rescheduled.
        if (timerLockScreen == null) {
            timerLockScreen = new Timer();
            // Runs on the Timer's own thread once a second after a one-second delay. Counting from
            // 0, ticks 1 to 10 raise timerCount to 10 and tick 11 hides the overlay. hiddenUI and
            // showUI both reset the count to 0.
            timerLockScreen.schedule(new TimerTask() {
                @Override
                public void run() {

                    if (!isHidden) {
                        if (timerCount >= 10) {
                            hiddenUI();
                        } else {
                            timerCount += 1;
                        }
                    }
                }
            }, 1000, 1000);
        }
    }

    /**
     * 关闭定时
     */
    private void stopLockScreenTimer() {
        if (timerLockScreen != null) {
            timerLockScreen.cancel();
            timerLockScreen = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hiding the view makes the first frame after the next onStart run the reveal branch in
        // onVideo again. Until then the photo and record buttons only show a toast.
        mjpegView.setVisibility(View.GONE);
        // Ends any recording before the listener is removed. A stopped recorder is dropped, so a
        // fresh one needs a later status packet.
        stopRecording();
        SocketClient.getInstance().removeOnVideoListener(mOnVideoListener);
        stopLockScreenTimer();
        AppUtils.changeAppBrightness(this, -1.0F);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        //注销定时广播
        unregisterReceiver(receiver);
        // Released here rather than in onStop because it is created once in onCreate.
        mjpegThread.release();
    }

    //定义BroadcastReceiver
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only ACTION_TIME_TICK is registered, and the receiver runs on the main thread, so
            // the view is written directly.
            if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
                String currentTime = TimeFormater.formatHM(new Date(System.currentTimeMillis()));
                tvRealTime.setText(currentTime);
            }
        }
    };


    /**
     * Packets from any of these device ids never open the battery dialog, even after
     * batteryTip has changed. That tip is therefore consumed without being shown.
     */
    private void showBatteryTip(final int id) {
        if (id == 0x52 /* 82 */
                || id == 0x96 /* 150 */
                || id == 0xA2 /* 162 */ || id == 0x62 /* 98 */) {
            //不显示
            return;
        }
        // The check above runs on the caller's thread, and the dialog is shown on the UI thread.
        // batteryTip is read when the runnable runs, not when it was posted.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // One dialog instance is reused. If it is already on screen, the newer tip is not
                // shown, although batteryTip has already advanced.
                if (mBatteryDialog == null) {
                    mBatteryDialog = new BatteryDialog();
                }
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
     * Unsigned device id from byte 3 of the latest status packet. onReceiver uses it to decide on
     * creating a RecordThread and on showing battery tips.
     */
    private int streamDeviceId = 0x00;

    /**
     * Levels 1 to 9 get their own icons and 11 gets the charging icon. Any other value, including
     * 10, falls to the last icon. The work is posted to mHandler, which runs on the main thread.
     */
    private void setBattery(final int battery) {
        Dbug.d(TAG, "setBattery" + battery);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (battery == 1) {
                    imBattery.setImageResource(R.mipmap.n5_icon_camera_battery_1);
                } else if (battery == 2) {
                    imBattery.setImageResource(R.mipmap.ijme_icon_camera_battery_2);
                } else if (battery == 3) {
                    imBattery.setImageResource(R.mipmap.ijme_icon_camera_battery_3);
                } else if (battery == 4) {
                    imBattery.setImageResource(R.mipmap.ijme_icon_camera_battery_4);
                } else if (battery == 5) {
                    imBattery.setImageResource(R.mipmap.ijme_icon_camera_battery_5);
                } else if (battery == 6) {
                    imBattery.setImageResource(R.mipmap.ijme_icon_camera_battery_6);
                } else if (battery == 7) {
                    imBattery.setImageResource(R.mipmap.ijme_icon_camera_battery_7);
                } else if (battery == 8) {
                    imBattery.setImageResource(R.mipmap.ijme_icon_camera_battery_8);
                } else if (battery == 9) {
                    imBattery.setImageResource(R.mipmap.ijme_icon_camera_battery_9);
                } else if (battery == 11) {
                    imBattery.setImageResource(R.mipmap.battery_charge);
                } else {
                    imBattery.setImageResource(R.mipmap.ijme_icon_camera_battery_10);
                }
            }
        });
    }

    public void onScreen(View view) {
        // The flag flips before the permission result is known. If permission is refused, the next
        // tap takes the hide branch.
        isOpenCamera = !isOpenCamera;
        if (isOpenCamera) {
            // Request code 2 is the one permissionSuccess maps to initCamera.
            requestPermission(new String[]{Manifest.permission.CAMERA}, 2);
        } else {
            surfaceView.setVisibility(View.GONE);
        }
    }

    private void initView(int layout) {
        setContentView(layout);
        layoutTop = (RelativeLayout) findViewById(R.id.stream_top_layout);
        layoutBottom = (LinearLayout) findViewById(R.id.stream_bottom_layout);

        mjpegView = (ImageView) findViewById(R.id.stream_mjpegview);
        surfaceView = (SurfaceView) findViewById(R.id.stream_camera_surfaceview);
        tvRealTime = (TextView) findViewById(R.id.ijme_stream_time_tv);
        tvTimer = (TextView) findViewById(R.id.stream_record_timer_tv);
        tvMessage = (TextView) findViewById(R.id.stream_message_tv);
        imCircle = (ImageView) findViewById(R.id.stream_circle_im);
        imBattery = (ImageView) findViewById(R.id.stream_battery_im);
        btnRecord = (ImageView) findViewById(R.id.stream_record_btn);

        btnEnlarge = (ImageView) findViewById(R.id.stream_enlarge_btn);
        btnNarrow = (ImageView) findViewById(R.id.stream_narrow_btn);
        btnLock = (ImageView) findViewById(R.id.stream_lock_btn);
        btnMirror = (ImageView) findViewById(R.id.stream_mirror_btn);

        mVerticalSeekBar = (VerticalSeekBar) findViewById(R.id.ijme_stream_scale_seek_progress);
        // A maximum of 50 pairs with the clamp in onProgressChanged, so MjpegThread receives 0 to
        // 49.
        mVerticalSeekBar.setMax(50);
        mVerticalSeekBar.setOnSeekBarChangeListener(this);

        // Defaults to 1 when nothing is stored. Mode 0 is the only one in which onReceiver applies
        // the device rotation byte.
        displayMode = PreferencesHelper.getSharedPreferences(this).getInt("DISPLAY_MODE_KEY", 1);
        // Mode 1 swaps in the square placeholder. Other modes keep the image from the layout until
        // the first frame hides it.
        if (displayMode == 1) {
            imCircle.setImageResource(R.mipmap.square_icon);
        }
    }

    /**
     * 镜像
     */
    public void onEar(View v) {
        if (mjpegThread != null) {
            //设置镜像
            mjpegThread.setMirror();
            // The recorder is mirrored only if it exists. onTakePhoto and onRecordVideo compare
            // isMirror on both threads before calling setMirror, which brings a recorder created
            // after mirroring back in step.
            if (recordThread != null) {
                //设置镜像
                recordThread.setMirror();
            }
        }
    }

    /**
     * 相册
     */
    public void onGallery(View v) {
        startActivity(new Intent(this, BrowseFileActivity.class));
    }

    /**
     * 拍照
     */
    public void onTakePhoto(View v) {
        if (mjpegView != null) {
            // The view becomes visible only once a frame has arrived since the last onStart, so no
            // frame means nothing to save.
            if (mjpegView.getVisibility() != View.VISIBLE) {
                showShortToast(R.string.connect_device_tip);
                return;
            }
            final String photoPath = AppUtils.getPhotoPath(IjmeStreamActivity.this) + File.separator + AppUtils.getLocalPhotoName();
            if (recordThread != null) {
                // onVideo checks isSavePicture on each frame and passes the frame to takePicture,
                // so the file is written from a following frame.
                recordThread.savePicture(photoPath);
                if (mjpegThread.isMirror() && !recordThread.isMirror()) {
                    recordThread.setMirror(); //同步镜像
                }
            }
        }
    }

    /**
     * 录像
     */
    public void onRecordVideo(View v) {
        if (mjpegView != null) {
            if (mjpegView.getVisibility() != View.VISIBLE) {
                showShortToast(R.string.connect_device_tip);
                return;
            }
            // With no RecordThread, which exists only after a status packet with a matching device
            // id, the tap does nothing.
            if (recordThread != null) {
                if (recordThread.isRecording()) {
                    HideRecordingUI();
                    recordThread.stopRecordVideo();
                    // A stopped recorder is discarded. Another recording needs onReceiver to
                    // create a new one first.
                    recordThread = null;
                } else {
                    showRecordingUI();
                    if (mjpegThread.isMirror() && !recordThread.isMirror()) {
                        recordThread.setMirror(); //同步镜像
                    }
                    // After this call, onVideo feeds each frame to addData while isRecording is
                    // true.
                    recordThread.startRecordVideo(640, 480);
                }

            }
        }
    }

    private void showRecordingUI() {
        // The null guard means a repeated call does not restart the clock. deviceVideoTime is
        // passed as the clock's starting value.
        if (myTimer == null) {
            myTimer = new MyTimer(mHandler);
            myTimer.setTimer(deviceVideoTime);
            myTimer.start();
            if (tvTimer.getVisibility() != View.VISIBLE) {
                tvTimer.setVisibility(View.VISIBLE);
            }
            tvTimer.setText(getString(R.string.time_default));

        }
    }

    /**
     * 停止录像UI
     */
    private void stopRecording() {
        // The clock is hidden unconditionally. The recorder is stopped and dropped only when it is
        // actually recording, otherwise it is kept for later use.
        HideRecordingUI();
        if (recordThread != null && recordThread.isRecording()) {
            recordThread.stopRecordVideo();
            recordThread = null;
        }
    }

    /**
     * 隐藏UI
     */
    private void HideRecordingUI() {
        // Does nothing when no clock runs. deviceVideoTime is reset so the next recording starts
        // from 0.
        if (myTimer != null) {
            myTimer.stopTimer();
            deviceVideoTime = 0;
            myTimer = null;
            tvTimer.setVisibility(View.GONE);
        }
    }

    private void initCamera() {
        surfaceView.setVisibility(View.VISIBLE);
        // The callback is attached once. Later toggles of onScreen only change the surface's
        // visibility.
        if (mCallback == null) {
            mCallback = new SurfaceViewCallback(this);
            surfaceView.getHolder().addCallback(mCallback);
        }
    }

    /**
     * 返回
     */
    public void onBack(View v) {
        finish();
    }

    /**
     * 放大
     */
    public void onEnlarge(View view) {
        // Acts only when shrunk. Margins go back to 0, and the placeholder returns to the
        // full-size variant for the current displayMode.
        if (isNarrow) {
            btnEnlarge.setImageResource(R.mipmap.icon_enlarge_press);
            btnNarrow.setImageResource(R.mipmap.icon_narrow);
            if (displayMode == 1) {
                imCircle.setImageResource(R.mipmap.square_icon);
            } else {
                imCircle.setImageResource(R.mipmap.circle_icon);
            }
            isNarrow = false;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mjpegView.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            mjpegView.setLayoutParams(layoutParams);
        }
    }

    /**
     * 缩小
     */
    public void onNarrow(View view) {
        // Adds a 100-pixel margin on every side. onVideo passes isNarrow to MjpegThread with the
        // next frame, so drawing follows the new size.
        if (!isNarrow) {
            btnEnlarge.setImageResource(R.mipmap.icon_enlarge);
            btnNarrow.setImageResource(R.mipmap.icon_narrow_press);
            if (displayMode == 1) {
                imCircle.setImageResource(R.mipmap.square_small_icon);
            } else {
                imCircle.setImageResource(R.mipmap.circle_small_icon);
            }
            isNarrow = true;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mjpegView.getLayoutParams();
            layoutParams.setMargins(100, 100, 100, 100);
            mjpegView.setLayoutParams(layoutParams);
        }
    }

    /**
     * 锁屏
     */
    public void onLock(View v) {

        // Locking stops the auto-hide countdown and hides the overlay. Unlocking restarts the
        // countdown and shows it. hiddenUI leaves btnLock visible while locked, so the lock can
        // still be undone.
        isLock = !isLock;
        if (isLock) {
            ((ImageView) v).setImageResource(R.mipmap.ijme_icon_lock);
            stopLockScreenTimer();
            hiddenUI();
        } else {
            ((ImageView) v).setImageResource(R.mipmap.ijme_icon_unlock);
            startLockScreenTimer();
            showUI();
        }

    }

    /**
     * 隐藏
     */
    private void hiddenUI() {
        // Called from the Timer thread as well as the UI thread. isHidden changes only inside the
        // runnable, so a tick that arrives before it runs may post again. The repeat sets the same
        // state and is harmless.
        if (!isHidden) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isHidden = true;
                    timerCount = 0;
                    if (!isLock) {
                        btnLock.setVisibility(View.GONE);
                    }
                    layoutTop.setVisibility(View.INVISIBLE);
                    layoutBottom.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * 显示
     */
    private void showUI() {
        // Resetting timerCount here restarts the 10-second auto-hide countdown each time the
        // overlay reappears.
        if (isHidden) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isHidden = false;
                    timerCount = 0;
                    btnLock.setVisibility(View.VISIBLE);
                    layoutTop.setVisibility(View.VISIBLE);
                    layoutBottom.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void permissionSuccess(int requestCode) {
        Dbug.d(TAG, "获取权限成功=" + requestCode);
        switch (requestCode) {
            // Matches the code requested in onScreen. Other codes are ignored.
            case 2:
                initCamera();
                break;

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP toggles, so one tap toggles once. Returning true consumes every event.
        // While locked, taps change nothing.
        if (!isLock && event.getAction() == MotionEvent.ACTION_UP) {
            if (isHidden) {
                showUI();
            } else {
                hiddenUI();
            }
        }
        return true;
    }


    private MjpegThread mjpegThread;
    private RecordThread recordThread;


    @Override
    public void onFrame(final Bitmap bitmap) {
        // onFrame is delivered by MjpegThread, so the bitmap is set on the main thread through
        // mHandler.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mjpegView.setImageBitmap(bitmap);
            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Clamps the top of the 0 to 50 range, so a full slide sends 49, the same as one step
        // below it.
        if (progress == 50) {
            progress = 49;
        }
        mjpegThread.setFocusScale(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * ------------------------------------------------
     * 处理网络数据
     */
    private final OnVideoListener mOnVideoListener = new OnVideoListener() {

        @Override
        public void onConnect() {

        }

        @Override
        public void onDisconnect() {
            // Losing the socket ends the screen. onStop then stops any recording and removes this
            // listener.
            finish();
        }

        @Override
        public void onVideo(byte[] data) {
            // The first frame reveals the view and pushes displayMode to MjpegThread. Later frames
            // skip this branch. Frames arriving before the post runs may post it again with the
            // same effect.
            if (mjpegView != null && mjpegView.getVisibility() != View.VISIBLE) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mjpegView.setVisibility(View.VISIBLE);
                        mjpegThread.setDisplayMode(displayMode);
                    }
                });
            }
            // The placeholder icon is hidden once frames flow. Nothing in this class shows it
            // again.
            if (imCircle.getVisibility() == View.VISIBLE) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        imCircle.setVisibility(View.GONE);
                    }
                });
            }
            //Display
            if (mjpegThread != null) {
                // Settings are pushed with every frame, so a change to isNarrow takes effect on
                // the next one.
                mjpegThread.setStreamType(streamType);
                mjpegThread.setShrink(isNarrow);
                mjpegThread.drawBitmap(data);

            }
            //Save picture
            if (recordThread != null && recordThread.isSavePicture()) {
                recordThread.takePicture(data);
            }
            //Save video
            if (recordThread != null && recordThread.isRecording()) {
                recordThread.addData(data);
            }
        }

        @Override
        public void onReceiver(byte[] data) {

            // Bytes 0 to 3 hold the flag, rotation, battery and device id, so shorter packets are
            // dropped before any of them is read. Bytes 4 to 7 are read further down, and only
            // when the packet has at least 8 bytes.
            if (data.length < 4) return;

            // Java bytes are signed, so a raw rotation above 127 arrives negative and is shifted
            // back up. For example, a byte of -1 becomes 255.
            int rotate = data[1];
            // When data[0] is 1, the shift is applied even to non-negative values. For example, a
            // rotation of 10 becomes 266.
            if (data[0] == 1 || rotate < 0)
                rotate = 256 + rotate;

            //Rotate
            if (displayMode == 0 && mjpegThread != null) {
                // In other display modes byte 1 is still decoded and logged but not applied.
                mjpegThread.setRotate(rotate);
            }

            streamDeviceId = data[3];
            // The device id byte is widened to its unsigned value. For example, -99 becomes 157, so
            // the hex comparisons below can match values above 0x7F.
            if (streamDeviceId < 0x00)
                streamDeviceId = 256 + streamDeviceId;

            // A RecordThread exists only after one of these two device ids arrives. Stopping a
            // recording sets it back to null, so photo and video actions do nothing until the next
            // such packet.
            if ((streamDeviceId == 0x63 || streamDeviceId == 0x67) && recordThread == null) {
                recordThread = new RecordThread(IjmeStreamActivity.this);
            }
            //Get current battery
            int currentBattery = data[2];

            // Each branch only lowers the level, so the icon never rises until a reading of 101
            // sets 11. For example, starting at 10, a reading of 45 sets 5, then 75 leaves 5
            // because 5 is not above 8, then 101 sets 11, and after that 75 sets 8. Readings of 0
            // or less, 91 to 100, or above 101 change nothing.
            if (currentBattery <= 15 && currentBattery > 0) {
                // A reading of 5 or less raises tip type 2 once. A reading of 6 to 15 raises type
                // 1 only if no tip was ever raised. For example, 12 gives type 1, then 4 gives
                // type 2, then 12 again gives nothing. Nothing in this class sets batteryTip back
                // to 0.
                if (currentBattery <= 5 && batteryTip != 2) {
                    batteryTip = 2;
                    showBatteryTip(streamDeviceId);
                }
                if (currentBattery > 5 && batteryTip == 0) {
                    batteryTip = 1;
                    showBatteryTip(streamDeviceId);
                }
                if (battery > 1) {
                    battery = 1;
                    setBattery(battery);
                }
            } else if (currentBattery <= 20 && currentBattery > 15) {
                if (battery > 2) {
                    battery = 2;
                    setBattery(battery);
                }
            } else if (currentBattery <= 30 && currentBattery > 20) {
                if (battery > 3) {
                    battery = 3;
                    setBattery(battery);
                }
            } else if (currentBattery <= 40 && currentBattery > 30) {
                if (battery > 4) {
                    battery = 4;
                    setBattery(battery);
                }
            } else if (currentBattery <= 50 && currentBattery > 40) {
                if (battery > 5) {
                    battery = 5;
                    setBattery(battery);
                }
            } else if (currentBattery <= 60 && currentBattery > 50) {
                if (battery > 6) {
                    battery = 6;
                    setBattery(battery);
                }
            } else if (currentBattery <= 70 && currentBattery > 60) {
                if (battery > 7) {
                    battery = 7;
                    setBattery(battery);
                }
            } else if (currentBattery <= 80 && currentBattery > 70) {
                if (battery > 8) {
                    battery = 8;
                    setBattery(battery);
                }
            } else if (currentBattery <= 90 && currentBattery > 80) {
                if (battery > 9) {
                    battery = 9;
                    setBattery(battery);
                }
            } else if (currentBattery == 101 && battery < 11) {
                battery = 11;
                setBattery(battery);
            }

            // Bytes 4 to 7 carry the device's button event, the two counters and the rotate flag.
            if (data.length >= 8) {
                if (data[4] == 0x4D) {//拍照
                    //Photo
                    String byteFormatHex = BufChangeHex.byteToHex(data[5]);
                    // Byte 5 goes through its hex text and back with radix 16 to become the
                    // counter compared with numPhoto.
                    int n = Integer.parseInt(byteFormatHex, 16);
                    // A rise counts as a new press, and so does a drop after 255 when the counter
                    // wraps. For example, numPhoto 3 with n 4 takes a photo, a repeated 4 does
                    // nothing, and numPhoto 255 with n 0 takes one. From the start value 0, any
                    // non-zero counter triggers.
                    if (n > numPhoto || (numPhoto == 255 && n < numPhoto)) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Allows at most one photo per 600 ms. The one-shot TimerTask
                                // cancels itself and clears the field on the Timer thread, which
                                // reopens the gate.
                                if (takePhotoTimer == null) {
                                    onTakePhoto(null);
                                    // 定时.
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
                        // The counter is stored and the two-byte reply is sent even when the 600
                        // ms gate skipped the photo.
                        numPhoto = n;
                        SocketClient.getInstance().debugSend(new byte[]{0x02, 0x01});
                    }
                } else if (data[4] == 0x58) {//录像
                    //Video
                    String byteFormatHex = BufChangeHex.byteToHex(data[6]);
                    int n = Integer.parseInt(byteFormatHex, 16);
                    // The same counter rule as for photos. Each new value toggles recording
                    // through onRecordVideo, so alternate presses start and stop it.
                    if (n > numVideo || (numVideo == 255 && n < numVideo)) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onRecordVideo(null);
                            }
                        });
                        numVideo = n;
                        SocketClient.getInstance().debugSend(new byte[]{0x02, 0x02});
                    }
                }
                // Only a value of 1 acts, and it sets rotation on. Nothing here turns it off
                // again.
                if (data[7] == 0x01) {
                    if (mjpegThread != null) {
                        mjpegThread.setRotate(true);
                    }
                    if (recordThread != null) {
                        recordThread.setRotate(true);
                    }
                }
            }

            Dbug.i(TAG, "Udp Recv : data = " + Arrays.toString(data) + ",degree = " + rotate + ",battery = " + currentBattery);
        }
    };

    /**
     * The field is created while the activity is built on the main thread, so runnables posted
     * here run on that thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    case MyTimer.MSG_RECORD_TIME:
                        // Ticks that arrive after HideRecordingUI has cleared myTimer are ignored,
                        // so a stale time never reappears.
                        if (myTimer != null && myTimer.isTimerRunning()) {
                            String strTime = TimeFormater.showRecordingTimeFormat((Integer) msg.obj);
                            if (!TextUtils.isEmpty(strTime)) {
                                tvTimer.setText(strTime);
                            }
                        }
                        break;
                }
            }
            // Returning false leaves the message to the Handler's default handling after this
            // callback.
            return false;
        }
    });

}
