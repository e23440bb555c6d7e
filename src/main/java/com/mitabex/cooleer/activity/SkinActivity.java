/*
 * Shows a live camera stream from a connected device and lets the user take photos, record video,
 * switch the light, rotate the screen and start a skin check. StreamClient calls mOnStreamListener
 * from outside the UI thread: onReceiver updates the battery icon, low-battery dialog and light
 * switch, and onVideo shows the view and draws each frame into mjpegView. The listener and the
 * lock-screen timer exist only between onStart and onStop. mjpegView being VISIBLE doubles as the
 * connected flag that the photo, record and skin-check actions check first. mHandler, created on
 * the main thread, carries both UI posts and the recording-time messages from MyTimer.
 */
package com.mitabex.cooleer.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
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
import com.mitabex.cooleer.bean.SkinItems;
import com.mitabex.cooleer.dialog.BatteryDialog;
import com.mitabex.cooleer.dialog.WaitingDialog;
import com.mitabex.cooleer.interfaces.OnStreamListener;
import com.mitabex.cooleer.utils.AppUtils;
import com.mitabex.cooleer.utils.BufChangeHex;
import com.mitabex.cooleer.utils.Dbug;
import com.mitabex.cooleer.utils.MyTimer;
import com.mitabex.cooleer.utils.PreferencesHelper;
import com.mitabex.cooleer.utils.ScanFilesHelper;
import com.mitabex.cooleer.utils.SoundUtils;
import com.mitabex.cooleer.utils.StreamClient;
import com.mitabex.cooleer.utils.TimeFormater;
import com.mitabex.cooleer.utils.VideoModel;
import com.mitabex.cooleer.view.MjpegView;

import java.io.File;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class SkinActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    /**
     * Log tag taken from the runtime class name.
     */
    public String TAG = getClass().getSimpleName();
    private StreamClient mStreamClient;
    private MjpegView mjpegView;
    private TextView tvTimer, tvMessage;       // 显示录像时长
    private RelativeLayout layoutTop;
    private LinearLayout layoutScale;
    private LinearLayout layoutBottom;
    private ImageView imCircle, imBattery;
    private ImageView btnLock, btnMirror;
    private ImageView btnRecord, btnEnlarge, btnNarrow;
    private VideoModel videoModel;
    private ScanFilesHelper scanFilesHelper;
    // 无卡录像上限，默认30
    private int noCardRecordMax = 30;
    /**
     * Passed to MyTimer as its starting value; HideRecordingUI resets it to 0, so each new
     * recording starts counting from zero.
     */
    private int deviceVideoTime = 0;    // 设备当前录制总时长（s）
    private MyTimer myTimer;            // 设备连接上APP后开始录像之后的录制时间显示

    private Handler mHandler;
    private Timer timerLockScreen;
    /**
     * Seconds without a hide; the lock-screen TimerTask adds one per second, and hiddenUI and
     * showUI set it back to 0.
     */
    private int timerCount = 0; // 定时锁屏
    
    private BatteryDialog mBatteryDialog;   // 电池电量低
    private WaitingDialog mWaitingDialog;   // 正在肌肤检测
    // 开关状态
    private boolean isHidden;      // 控件状态
    /**
     * When true, touches no longer toggle the controls, the auto-hide timer is stopped, and
     * hiddenUI leaves btnLock visible.
     */
    private boolean isLock;        // 锁屏状态
    /**
     * Read on every frame in onVideo and passed to mjpegView.setShrink, so toggling it takes
     * effect on the next frame.
     */
    private boolean isNarrow;  // 镜头范围
    private Switch swLight;        // 电筒控制
    private int streamType = 1;         // Mjpegview在竖屏/横屏的状态: 0:横屏, 1:竖屏,
    private int displayMode = 0;        // Mjpegview显示模式(0:圆形, 1:方形)
    private int deviceType = 0;         // 设备类型(0:机头, 1:耳挂)
    
    /**
     * Starts at 10, and onReceiver only ever lowers it, so the first report at or below 90 sets
     * the icon and later higher reports leave it unchanged.
     */
    private int battery = 10,           // 电池电量级别(1~10)
        batteryTip = 0,           // 电池电量低时否显示提示状态(0:未显示, 1:电量在15%以下显示, 2:电量在5%以下显示)
        pointBlackhead = 0,        // 黑头分数
        pointSensitive = 0;        // 敏感度
    
    /**
     * The handler is built here because a Handler with no Looper argument binds to the
     * constructing thread's Looper, and activities are constructed on the main thread, so posts
     * from the stream callbacks run on the UI thread.
     */
    public SkinActivity() {
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // 更新录制时间
                if (msg != null && msg.what == MyTimer.MSG_RECORD_TIME) {
                    // Ticks arriving after HideRecordingUI has stopped and cleared the timer are
                    // dropped, so a late message cannot overwrite the label. msg.obj must be an
                    // Integer or the cast throws.
                    if (myTimer != null && myTimer.isTimerRunning()) {
                        String strTime = TimeFormater.showRecordingTimeFormat((Integer) msg.obj);
                        if (!TextUtils.isEmpty(strTime))
                            tvTimer.setText(strTime);
                    }
                }
                // Returning false lets the Handler's own handleMessage see the message as well.
                return false;
            }
        });
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 隐藏状态栏，并且保持应用界面尺寸恒定
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // initView must run before anything else here, because it binds the views that the later
        // callbacks touch.
        initView();
        if (scanFilesHelper == null) {
            scanFilesHelper = new ScanFilesHelper(getApplicationContext());
        }
        videoModel = new VideoModel(this);
        // Only the client is fetched here; the listener is attached in onStart, so no frames
        // arrive before the activity is visible.
        mStreamClient = StreamClient.getInstance();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // onStop passes -1 to the same helper when the activity leaves the screen.
        AppUtils.changeAppBrightness(this, 0.8f);
        mStreamClient.setOnStreamListener(mOnStreamListener);
        // The timer fires first after one second and then every second. A hide happens on the tick
        // after timerCount reaches 10, so about 11 seconds without a toggle hides the controls.
        // While isHidden is true the task does nothing.
        startLockScreenTimer();
    }
    
    private void startLockScreenTimer() {
        // The null check keeps onStart and an unlock in onLock from starting a second timer.
        if (timerLockScreen == null) {
            timerLockScreen = new Timer();
            timerLockScreen.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (!isHidden) {
                        if (timerCount >= 10) {
                            hiddenUI();
                        } else {
                            timerCount++;
                        }
                    }
                }
            }, 1000, 1000);
        }
    }
    
    private void stopLockScreenTimer() {
        if (timerLockScreen != null) {
            timerLockScreen.cancel();
            // A cancelled Timer cannot be rescheduled, so the field is cleared to let
            // startLockScreenTimer build a new one.
            timerLockScreen = null;
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Hiding the view marks the stream as disconnected; the next frame in onVideo makes it
        // visible again and reapplies displayMode.
        mjpegView.setVisibility(View.GONE);
        // Recording is stopped before the listener is removed, so no frame is fed to a recorder
        // after the activity leaves the screen.
        stopRecording();
        mStreamClient.removeOnStreamListener(mOnStreamListener);
        stopLockScreenTimer();
        AppUtils.changeAppBrightness(this, -1);
    }
    
    /**
     * Registered in onStart and removed in onStop, so it only receives data while the activity is
     * visible.
     */
    OnStreamListener mOnStreamListener = new OnStreamListener() {
        @Override
        public void onReceiver(int id, int bat, int light, int operation) {
            // bat is read as a battery level in steps of 10: 1-10 is level 1, up to 81-90 is level
            // 9. Any other value leaves the icon as it is.
            if (bat <= 10 && bat > 0) {
                // Example: a report of 12 shows the dialog with tip type 1, a later 4 shows it
                // with type 2, and a later 14 shows nothing, because batteryTip is no longer 0.
                if (bat <= 5 && batteryTip != 2) {
                    batteryTip = 2;
                    showBatteryTip();
                }
                // Each branch only lowers the level. With battery at 5, a report of 75 falls in
                // level 8, fails the battery > 8 test and leaves the icon at 5.
                if (battery > 1) {
                    battery = 1;
                    setBattery(battery);
                }
            } else if (bat <= 20 && bat > 10) {
                if (battery > 2) {
                    battery = 2;
                    setBattery(battery);
                }
                if (bat <= 15 && batteryTip == 0) {
                    batteryTip = 1;
                    showBatteryTip();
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
            
            // light reports the light state, using the same codes lightControl sends: 2 is on and
            // 1 is off. This is called off the UI thread, so the switch is set through mHandler.
            if (light == 2) {
                // 灯亮
                if (!swLight.isChecked()) {
                    // setChecked also fires onCheckedChanged, so a state reported by the device is
                    // sent back to it as a light command.
                    mHandler.post(() -> swLight.setChecked(true));
                }
            } else if (light == 1) {
                // 灯灭
                if (swLight.isChecked()) {
                    mHandler.post(() -> swLight.setChecked(false));
                }
            }
        }
        
        @Override
        public void onVideo(byte[] data, int quality, int frameRate, final byte[] angleData) {
            // The first frame after onCreate or onStop finds the view hidden and posts the change
            // to the UI thread; the frame itself is still drawn below.
            if (mjpegView != null) {
                if (mjpegView.getVisibility() != View.VISIBLE) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mjpegView.setVisibility(View.VISIBLE);
                            mjpegView.setDisplayMode(displayMode);
                        }
                    });
                }
            }
            
            if (angleData != null && angleData.length > 0) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String angleHex = BufChangeHex.bytesToHex(angleData);
                        float angle = BufChangeHex.getAngle(angleHex);
                        // Angles of 1 degree or less either way are ignored, so a reading of 0.5
                        // leaves the current rotation as it is.
                        if (Math.abs(angle) > 1 && mjpegView != null)
                            mjpegView.setRotate(angle);
                    }
                });
            }
            
            // The overlay shape is hidden once the first frame arrives; nothing in this activity
            // shows it again.
            if (imCircle.getVisibility() == View.VISIBLE) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        imCircle.setVisibility(View.GONE);
                    }
                });
            }
            
            // Orientation and shrink are set again before every frame, so changes from onScreen
            // and onNarrow need no separate push. drawBitmap runs on the calling thread, not
            // through mHandler.
            if (mjpegView != null) {
                mjpegView.setStreamType(streamType);
                mjpegView.setShrink(isNarrow);
                mjpegView.drawBitmap(data);
            }
        }
    };
    
    private void showBatteryTip() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is created once and reused. If it is still open when a lower tip
                // level is reached, it is not shown again with the new type.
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
     * Posts through mHandler because onReceiver calls it off the UI thread. Any value outside 1 to
     * 9, including the starting 10, shows the full icon.
     */
    private void setBattery(final int battery) {
        Dbug.d(TAG, "setBattery" + battery);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (battery == 1)
                    imBattery.setImageResource(R.mipmap.n5_icon_camera_battery_1);
                else if (battery == 2)
                    imBattery.setImageResource(R.mipmap.n5_icon_camera_battery_2);
                else if (battery == 3)
                    imBattery.setImageResource(R.mipmap.n5_icon_camera_battery_3);
                else if (battery == 4)
                    imBattery.setImageResource(R.mipmap.n5_icon_camera_battery_4);
                else if (battery == 5)
                    imBattery.setImageResource(R.mipmap.n5_icon_camera_battery_5);
                else if (battery == 6)
                    imBattery.setImageResource(R.mipmap.n5_icon_camera_battery_6);
                else if (battery == 7)
                    imBattery.setImageResource(R.mipmap.n5_icon_camera_battery_7);
                else if (battery == 8)
                    imBattery.setImageResource(R.mipmap.n5_icon_camera_battery_8);
                else if (battery == 9)
                    imBattery.setImageResource(R.mipmap.n5_icon_camera_battery_9);
                else
                    imBattery.setImageResource(R.mipmap.n5_icon_camera_battery_10);
            }
        });
    }
    
    /**
     * 旋屏切换显示窗口
     */
    public void onScreen(View view) {
        // Recording is stopped before the orientation changes, so a file is never recorded across
        // both orientations.
        stopRecording();
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {// 切换窗口为横屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // onVideo passes the new streamType to mjpegView on the next frame.
            streamType = 0;
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            streamType = 1;
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // onConfigurationChanged reruns initView, which calls setContentView again and rebinds
        // every view field, so state held only in the old views must be reapplied. Only the zoom
        // button images are restored here.
        setLanguage();
        initView();
        if (isNarrow) {
            btnEnlarge.setImageResource(R.mipmap.icon_enlarge);
            btnNarrow.setImageResource(R.mipmap.icon_narrow_press);
        }
    }
    
    private void initView() {
        setContentView(R.layout.activity_skin);
        layoutTop = (RelativeLayout) findViewById(R.id.stream_top_layout);
        layoutScale = (LinearLayout) findViewById(R.id.stream_scale_layout);
        layoutBottom = (LinearLayout) findViewById(R.id.stream_bottom_layout);
        mjpegView = (MjpegView) findViewById(R.id.stream_mjpegview);
        tvTimer = (TextView) findViewById(R.id.stream_record_timer_tv);
        tvMessage = (TextView) findViewById(R.id.stream_message_tv);
        imCircle = (ImageView) findViewById(R.id.stream_circle_im);
        imBattery = (ImageView) findViewById(R.id.stream_battery_im);
        btnRecord = (ImageView) findViewById(R.id.stream_record_btn);
        btnEnlarge = (ImageView) findViewById(R.id.stream_enlarge_btn);
        btnNarrow = (ImageView) findViewById(R.id.stream_narrow_btn);
        btnLock = (ImageView) findViewById(R.id.stream_lock_btn);
        btnMirror = (ImageView) findViewById(R.id.stream_mirror_btn);
        // 获取Mjpegview显示模式
        SharedPreferences shared = PreferencesHelper.getSharedPreferences(this);
        // Defaults to 1 when nothing is stored, so the square overlay is used unless a value of 0
        // has been saved.
        displayMode = shared.getInt("DISPLAY_MODE_KEY", 1);
        if (displayMode == 1) {
            imCircle.setImageResource(R.mipmap.square_icon);
        }
        // 获取设备类型
        deviceType = PreferencesHelper.getSharedPreferences(this).getInt("DEVICE_TYPE_KEY", 0);
        // Ear devices start with the right-ear icon; onEar switches it after that.
        if (deviceType == 1) {
            btnMirror.setImageResource(R.mipmap.icon_ear_right);
        }
        
        // 电筒控制
        swLight = (Switch) findViewById(R.id.stream_light_control_switch);
        // The activity is the listener; onCheckedChanged turns switch changes into light commands.
        swLight.setOnCheckedChangeListener(this);
    }
    
    /**
     * 切换挂耳左右侧
     */
    public void onEar(View view) {
        if (mjpegView != null) {
            // The mirror state is read back after the toggle, so the icon always matches what
            // mjpegView reports, not a copy kept here.
            mjpegView.setMirror();
            if (mjpegView.isMirror()) {
                if (deviceType == 1) {
                    ((ImageView) view).setImageResource(R.mipmap.icon_ear_right);
                } else {
                    ((ImageView) view).setImageResource(R.mipmap.icon_rotate);
                }
            } else {
                if (deviceType == 1) {
                    ((ImageView) view).setImageResource(R.mipmap.icon_ear_left);
                } else {
                    ((ImageView) view).setImageResource(R.mipmap.icon_rotate_press);
                }
            }
        }
    }
    
    /**
     * 查看相册
     */
    public void onGallery(View view) {
        startActivity(new Intent(this, BrowseFileActivity.class));
    }
    
    /**
     * 拍照
     */
    public void onTakePhoto(View view) {
        // A hidden mjpegView means no frame has arrived since the last onStop, so the device
        // counts as not connected.
        if (mjpegView != null) {
            // 如果没有连上设备不能拍照、录像
            if (mjpegView.getVisibility() != View.VISIBLE) {
                showShortToast(R.string.connect_device_tip);
                return;
            }
            // No new photo is started while isSavePicture reports true.
            if (mjpegView.isSavePicture()) {
                return;
            }
            // The file name is the photo folder from AppUtils, a path separator, and a name from
            // AppUtils.getLocalPhotoName.
            String fileName = AppUtils.getPhotoPath(this) + File.separator + AppUtils.getLocalPhotoName();
            mjpegView.savePicture(fileName, scanFilesHelper);
            // 拍照声音
            SoundUtils.shootSound(this);
        }
    }
    
    /**
     * 录像
     */
    public void onRecordVideo(View view) {
        if (mjpegView != null) {
            // 如果没有连上设备不能拍照、录像
            if (mjpegView.getVisibility() != View.VISIBLE) {
                showShortToast(R.string.connect_device_tip);
                return;
            }
            // 录像声音
            SoundUtils.recordSound(this);
            // A null videoModel falls to stopRecording, which then only resets the recording UI.
            if (videoModel != null && !videoModel.isRecording()) {
                startRecording();
            } else {
                stopRecording();
            }
        }
    }
    
    private void startRecording() {
        // Called before the size is read, so the getMjpegWidth and getMjpegHeight values below
        // come after setSetResolution.
        mjpegView.setSetResolution();
        
        String savePath = AppUtils.getVideoPath(this);
        if (TextUtils.isEmpty(savePath)) {
            Dbug.e(TAG, "Record dir is null");
            return;
        }
        File dirFile = new File(savePath);
        if (!dirFile.exists()) {
            // mkdir creates only the last folder of the path; if the parent is missing it fails
            // and recording is abandoned.
            boolean isMkdir = dirFile.mkdir(); // 不存在目录则先建立目录
            if (!isMkdir) {
                Dbug.e(TAG, "mkdir Record dir failed!");
                return;
            }
        }
        Dbug.i(TAG, "initRecordStreamer dirPath = " + savePath);
        if (videoModel != null) {
            // 根据画面分辨率调整录像宽高
            int width = mjpegView.getMjpegWidth(), height = mjpegView.getMjpegHeight();
            // Square 480 frames record at 720 and square 720 frames at 1080; any other size is
            // passed on unchanged. The third init argument is always 20.
            if (width == 480 && height == 480) {
                width = 720;
                height = 720;
            } else if (width == 720 && height == 720) {
                width = 1080;
                height = 1080;
            }
            videoModel.init(width, height, 20);
            
            // 先检查本地磁盘空间大小(是否大于50M)
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                long available = AppUtils.getSdCardFreeBytes();
                // 本地剩余空间不足，停止录像
                if (available <= 50 * 1024 * 1024) {
                    showShortToast(R.string.phone_space_inefficient);
                    return;
                }
                // SD卡剩余空间则按照剩余空间算
                if (available < noCardRecordMax * 30L * 1024 * 1024) {
                    noCardRecordMax = (int) (available / 5 * 4 / (30L * 1024 * 1024));
                }
                // The UI and timer start before the recorder. The model is then handed to
                // mjpegView so it receives the frames.
                showRecordingUI();
                Dbug.e(TAG, "startNoCardRecording startRecording=");
                videoModel.startRecorder();
                mjpegView.setModel(videoModel);
            } else {
                showShortToast(R.string.not_found_phone_sdcard);
            }
        }
    }
    
    /**
     * 开始录像ui变化
     */
    private void showRecordingUI() {
        btnRecord.setImageResource(R.mipmap.icon_record_video_stop);
        // A running timer is kept, so a second call does not restart the count.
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
     * 停止录像
     */
    private void stopRecording() {
        // The recorder is only stopped when it reports it is recording. The UI is reset in every
        // case, so onStop and onScreen can call this when nothing is recording.
        if (videoModel != null && videoModel.isRecording()) {
            videoModel.stopRecorder();
        }
        HideRecordingUI();
    }
    
    /**
     * 停止录像ui复原
     */
    private void HideRecordingUI() {
        // The null check makes this do nothing when no recording UI was shown.
        if (myTimer != null) {
            myTimer.stopTimer();
            deviceVideoTime = 0;
            myTimer = null;
            tvTimer.setVisibility(View.GONE);
            btnRecord.setImageResource(R.mipmap.icon_record_video);
        }
    }
    
    /**
     * 返回键
     */
    public void onBack(View view) {
        finish();
    }
    
    /**
     * 放大镜头
     */
    public void onEnlarge(View view) {
        // Only acts when zoomed out; the overlay image follows displayMode, square for 1 and
        // circle for anything else.
        if (isNarrow) {
            btnEnlarge.setImageResource(R.mipmap.icon_enlarge_press);
            btnNarrow.setImageResource(R.mipmap.icon_narrow);
            if (displayMode == 1) {
                imCircle.setImageResource(R.mipmap.square_icon);
            } else {
                imCircle.setImageResource(R.mipmap.circle_icon);
            }
            isNarrow = false;
        }
    }
    
    /**
     * 缩小镜头
     */
    public void onNarrow(View view) {
        // Mirror of onEnlarge: only acts when not already narrowed, and switches to the small
        // overlay images.
        if (!isNarrow) {
            btnEnlarge.setImageResource(R.mipmap.icon_enlarge);
            btnNarrow.setImageResource(R.mipmap.icon_narrow_press);
            if (displayMode == 1) {
                imCircle.setImageResource(R.mipmap.square_small_icon);
            } else {
                imCircle.setImageResource(R.mipmap.circle_small_icon);
            }
            isNarrow = true;
        }
    }
    
    /**
     * 锁屏解屏(未锁屏时约10s无操作自动隐藏控件)
     */
    public void onLock(View view) {
        // Locking hides the controls and stops the auto-hide timer. Because isLock is already
        // true, hiddenUI leaves btnLock on screen so the user can unlock.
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
     * 隐藏控件
     */
    private void hiddenUI() {
        // isHidden is checked here but set inside the posted runnable, since the lock-screen timer
        // calls this from its own thread.
        if (!isHidden) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isHidden = true;
                    timerCount = 0;
                    if (!isLock)
                        btnLock.setVisibility(View.GONE);
                    layoutTop.setVisibility(View.GONE);
                    layoutScale.setVisibility(View.GONE);
                    // INVISIBLE keeps the bottom bar's space in the layout, while the other bars
                    // use GONE and give theirs up.
                    layoutBottom.setVisibility(View.INVISIBLE);
                }
            });
        }
    }
    
    /**
     * 显示控件
     */
    private void showUI() {
        if (isHidden) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isHidden = false;
                    timerCount = 0;
                    // btnLock is always shown again, because hiddenUI may have removed it.
                    btnLock.setVisibility(View.VISIBLE);
                    layoutTop.setVisibility(View.VISIBLE);
                    layoutScale.setVisibility(View.VISIBLE);
                    layoutBottom.setVisibility(View.VISIBLE);
                }
            });
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 只有没锁屏的时候才能点击屏幕显示／隐藏控件
        if (!isLock && event.getAction() == MotionEvent.ACTION_UP) {
            if (isHidden) {
                showUI();
            } else {
                hiddenUI();
            }
        }
        // Every touch is reported as consumed, whatever its action.
        return true;
    }
    
    @Override
    public void onCheckedChanged(CompoundButton compound, boolean selected) {
        // Only the light switch is handled; the default case ignores any other button that uses
        // this listener.
        switch (compound.getId()) {
            case R.id.stream_light_control_switch:
                if (selected) {
                    // 0x02 turns the light on and 0x01 turns it off. These are the same codes
                    // onReceiver reads from light.
                    lightControl(0x02);
                } else {
                    lightControl(0x01);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 电筒控制
     */
    private void lightControl(int light) {
        Dbug.d(TAG, "light control " + light);
        // The command is a single byte holding the light code; the second sendCommand argument is
        // always 0.
        byte[] cmd = new byte[1];
        cmd[0] = (byte) light;
        mStreamClient.sendCommand(cmd, 0);
    }
    
    /**
     * 肌肤检测
     */
    public void onSkinDetection(View view) {
        // Unlike the photo and record actions, there is no null check on mjpegView before reading
        // its visibility.
        if (mjpegView.getVisibility() != View.VISIBLE) {
            showShortToast(R.string.connect_device_tip);
            return;
        }
        
        // The dialog is built once, cannot be cancelled by the user, and stays up until the
        // delayed runnable dismisses it.
        if (mWaitingDialog == null) {
            mWaitingDialog = new WaitingDialog();
            mWaitingDialog.setNotifyContent(getString(R.string.dialog_detecting));
            mWaitingDialog.setCancelable(false);
        }
        if (!mWaitingDialog.isShowing()) {
            mWaitingDialog.show(getFragmentManager(), "waiting_detection_dialog");
        }
        // The result is produced after a fixed 1000 ms delay on mHandler, with no data taken from
        // the stream.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 模拟数据
                SkinItems mSkinItem = new SkinItems();
                Date start = new Date(System.currentTimeMillis());
                String date = TimeFormater.formatYMDHM(start);
                String number = TimeFormater.formatYMD_HMS(start);
                Random random = new Random();

                // Scores come from Random: first 10 to 98 (nextInt(89) + 10), then each later
                // check adds 0 to 4 to the previous value, with no upper bound.
                int oil, stains, blackhead, sensitive, total;
                
                // 首次随机取值，之后在上一次测量值基础上小幅增加
                if (pointBlackhead == 0)
                    pointBlackhead = random.nextInt(89) + 10;
                else
                    pointBlackhead += random.nextInt(5);
                
                if (pointSensitive == 0)
                    pointSensitive = random.nextInt(89) + 10;
                else
                    pointSensitive += random.nextInt(5);

                oil = 25;
                stains = 35;
                blackhead = pointBlackhead;
                sensitive = pointSensitive;
                // Integer average of the four scores. Example: blackhead 51 and sensitive 30 give
                // (25 + 35 + 51 + 30) / 4 = 141 / 4 = 35, with the remainder dropped.
                total = (oil + stains + blackhead + sensitive) / 4;
                
                // One Date feeds both strings, so the record number and the shown date refer to
                // the same moment.
                mSkinItem.setNumber("NO." + number);
                mSkinItem.setDate(date);
                mSkinItem.setPointOil(oil);          // 出油点
                mSkinItem.setPointStains(stains);       // 色斑
                mSkinItem.setPointBlackhead(blackhead); // 黑头
                mSkinItem.setPointSensitive(sensitive); // 敏感度
                mSkinItem.setPointTotal(total);
                // The record is saved before the next screen opens, so it is stored even if the
                // user never looks at the result.
                mSkinItem.save();

                if (mWaitingDialog.isShowing()) {
                    // dismissAllowingStateLoss avoids the exception a plain dismiss throws when
                    // the runnable runs after the activity has saved its state.
                    mWaitingDialog.dismissAllowingStateLoss();
                }
                Intent intent = new Intent(SkinActivity.this, DetectionActivity.class);
                Bundle bundle = new Bundle();
                // The whole item is passed as a Serializable extra under this key;
                // DetectionActivity must read it with the same key.
                bundle.putSerializable("skin_items_key", mSkinItem);
                intent.putExtras(bundle);
                SkinActivity.this.startActivity(intent);
            }
        }, 1000);
    }
}
