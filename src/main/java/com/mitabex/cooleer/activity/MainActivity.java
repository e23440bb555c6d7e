/*
 * Runs the home screen of an app that talks to a camera device over wifi through three singleton
 * clients: SocketClient, UdpClient and StreamClient. onCreate starts all three once. onStart
 * attaches this activity's listeners and onStop detaches them, so device callbacks only reach it
 * while it is visible. Each client reports a numeric device id, which the listeners map to
 * deviceId, deviceType and displayMode; these are saved in preferences and drive the home layout
 * and the drawer icons. A tap on start or on the background sets isConnecting and arms
 * connectTipRunnable. The first connect or frame callback that follows cancels that timeout and
 * opens the live view.
 */
package com.mitabex.cooleer.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.mitabex.cooleer.R;
import com.mitabex.cooleer.base.BaseActivity;
import com.mitabex.cooleer.base.MainApplication;
import com.mitabex.cooleer.dialog.DeclareDialog;
import com.mitabex.cooleer.dialog.IjmeWifiDialog;
import com.mitabex.cooleer.dialog.SettingsDialog;
import com.mitabex.cooleer.interfaces.OnStreamListener;
import com.mitabex.cooleer.interfaces.OnUdpListener;
import com.mitabex.cooleer.interfaces.OnVideoListener;
import com.mitabex.cooleer.socket.SocketClient;
import com.mitabex.cooleer.socket.UdpClient;
import com.mitabex.cooleer.utils.AppUtils;
import com.mitabex.cooleer.utils.Dbug;
import com.mitabex.cooleer.utils.LocalUtil;
import com.mitabex.cooleer.utils.PreferencesHelper;
import com.mitabex.cooleer.utils.StreamClient;
import com.google.android.material.navigation.NavigationView;

import tv.danmaku.ijk.media.widget.IjkVideoView;

/**
 * Receives clicks from the home buttons and drawer header through onClick, and drawer menu picks
 * through onNavigationItemSelected.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener{
    /**
     * Of these, btnDeviceEar, btnDeviceTooth, btnDeviceNoise and btnDeviceEye form a four-way
     * selector: whenever deviceType changes, exactly one of them shows its _select image.
     */
    private ImageView imBackground,btnStart,btnDeviceEar,btnDeviceTooth,btnDeviceNoise,btnDeviceEye;
    private Toolbar mToolbar;
    private ActionBar mActionBar;
    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    /**
     * layoutFooter is the strip that the change-device menu item shows and hides. setAIUI also
     * moves it down.
     */
    private LinearLayout layoutNoConnect,layoutFooter,icpLayout;
    /**
     * layoutIjme is shown only while deviceId is 99. Inside it, layoutNoConnect and
     * layoutConnected swap with the link state.
     */
    private RelativeLayout layoutIjme,layoutConnected;
    private ImageView btnConnect,btnIjmeStart,btnSettings,btnMedia,btnHelp,ivLogo;
    private TextView tvVersion,tvNoise,tvEar,tvTooth,tvIcp,tvWifiName,tvQuestion;
    private RelativeLayout mEyeLayout;
    /**
     * displayMode (0 or 1) and deviceType (0 to 3) are derived from the device id, and deviceId
     * holds the last id accepted. Each change is written to preferences under DISPLAY_MODE_KEY,
     * DEVICE_TYPE_KEY and DEVICE_TYPE_ID, so onCreate can rebuild the layout before any device
     * answers.
     */
    private int displayMode,deviceType,deviceId;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread. Runnables posted through mHandler can therefore touch views, just as
     * runOnUiThread ones can.
     */
    private Handler mHandler = new Handler();
    /**
     * isConnecting means a user-started connect is waiting for its first callback. isGetWifiName
     * means the wifi name was already shown for this link. isGotoWifi makes background taps
     * alternate between wifi settings and a connect. isRestart makes onDestroy skip
     * SocketClient.stop after a language restart.
     */
    private boolean isConnecting,isGetWifiName,isGotoWifi,isRestart;
    private IjkVideoView mVideoView;
    private WifiManager mWifiManager;
    private MainBroadcastReceiver mReceiver;
    private RelativeLayout layoutInitialization;
    private SettingsDialog mSettingsDialog;
    private MenuItem galleryItem,helpItem,settingsItem,changeDeviceItem,reportItem,privacyPolicyItem;
    private ConnectivityManager mConnectivityManager;
    private IjmeWifiDialog mIjmeWifiDialog;

    /**
     * Handles UdpClient replies. In one pass it decodes the wifi name and classifies the device
     * id, in the same way as the OnVideoListener below.
     */
    private OnUdpListener mUdpListener = new OnUdpListener() {
        @Override
        public void onReceiver(byte[] buffer, int degree, int battery, String wifiName, int id, int operation, int photoCount, int videoCount, int flip) {
            // Only the first reply after isGetWifiName is cleared gets handled; onStart,
            // OnVideoListener.onConnect and disConnect clear it. The flag is also set by
            // changeWifiName, so once the SSID has been read from the system, UDP replies are
            // ignored until the next reset, including their device id.
            if (isGetWifiName) {
                return;
            }
            isGetWifiName = true;
            // The wifi name arrives hex-encoded, terminated by "00"
            StringBuilder stringBuilder = new StringBuilder();
            // The loop runs over pairs of hex digits and turns each into one char. For example,
            // "414200" gives i=0 as "41", which is 'A', then i=1 as "42", which is 'B', then i=2
            // as "00", which stops the loop, so the name is "AB".
            for (int i = 0; i< wifiName.length()/2; i++) {
                String str = (i+2 == wifiName.length())?wifiName.substring(i*2):wifiName.substring(i*2,i*2+2);
                if (str.equals("00")) {
                    break;
                }
                char c = (char)Integer.parseInt(str,16);
                stringBuilder.append(c);
            }
            // The name label and the start icon are set only for a non-empty payload. The icon is
            // the play variant for id 90 and the home variant for any other id.
            if (!TextUtils.isEmpty(wifiName)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        tvWifiName.setText(stringBuilder.toString());
                        if (id == 90) {
                            btnStart.setImageResource(R.mipmap.iv_play_connected);
                        } else {
                            btnStart.setImageResource(R.mipmap.iv_home_connected);
                        }
                    }
                });
            }
            // The same three ids are special across all listeners. 99 shows the layoutIjme panel
            // as connected, 90 shows the question link with the play icon, and 237 swaps the logo.
            // For any other id, the UI of the previously stored special id is undone and deviceId
            // goes back to 0.
            if (id == 99) {
                if (deviceId != 99) {
                    deviceId = 99;
                    PreferencesHelper.putIntValue(MainActivity.this,"DEVICE_TYPE_ID",deviceId);
                    // This branch uses runOnUiThread while its siblings post to mHandler. Both end
                    // up on the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            layoutIjme.setVisibility(View.VISIBLE);
                            layoutNoConnect.setVisibility(View.GONE);
                            layoutConnected.setVisibility(View.VISIBLE);
                        }
                    });
                }
            } else if (id == 90) {
                if (deviceId != 90) {
                    deviceId = 90;
                    PreferencesHelper.putIntValue(MainActivity.this,"DEVICE_TYPE_ID",deviceId);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            tvQuestion.setVisibility(View.VISIBLE);
                            btnStart.setImageResource(R.mipmap.iv_play_connected);
                        }
                    });
                }
            } else if (id == 237) {
                if (deviceId != 237) {
                    deviceId = 237;
                    PreferencesHelper.putIntValue(MainActivity.this,"DEVICE_TYPE_ID",deviceId);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ivLogo.setImageResource(R.mipmap.ic_logo_kj008);
                            btnStart.setImageResource(R.mipmap.iv_home_connected);
                        }
                    });
                }
            } else {
                // A non-special id resets only the UI of whichever special id was stored before.
                // When deviceId is already 0 or another value, nothing changes here.
                if (deviceId == 99) {
                    deviceId = 0;
                    PreferencesHelper.putIntValue(MainActivity.this,"DEVICE_TYPE_ID",deviceId);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            layoutIjme.setVisibility(View.GONE);
                            layoutNoConnect.setVisibility(View.GONE);
                            layoutConnected.setVisibility(View.GONE);
                        }
                    });
                } else if (deviceId == 90) {
                    deviceId = 0;
                    PreferencesHelper.putIntValue(MainActivity.this,"DEVICE_TYPE_ID",deviceId);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvQuestion.setVisibility(View.GONE);
                            btnStart.setImageResource(R.mipmap.iv_home_connected);
                        }
                    });
                } else if (deviceId == 237) {
                    deviceId = 0;
                    PreferencesHelper.putIntValue(MainActivity.this,"DEVICE_TYPE_ID",deviceId);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ivLogo.setImageResource(R.mipmap.ic_logo_splash);
                        }
                    });
                }
            }
            // The ranges are tested in order, and the order matters because 162 lies inside
            // 150–219. For example, id 162 picks deviceType 3 with displayMode 1, id 150 picks
            // deviceType 0 with displayMode 1, and id 106 skips the first range and lands in the
            // tooth branch, deviceType 2 with displayMode 0. Ids outside every range leave both
            // values as they were.
            if (id >= 80 && id <= 149 && id !=106) {
                // Each branch writes preferences and redraws the selector only when the type
                // actually changes. A repeated reply with the same id therefore costs nothing.
                if (deviceType != 1) {
                    PreferencesHelper.putIntValue(MainActivity.this,"DEVICE_TYPE_KEY",1);
                    deviceType = 1;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            changeDeviceItem.setIcon(R.mipmap.ic_menu_es_ear);
                            btnDeviceEar.setImageResource(R.mipmap.device_menu_ear_select);
                            btnDeviceNoise.setImageResource(R.mipmap.device_menu_noise);
                            btnDeviceTooth.setImageResource(R.mipmap.device_menu_tooth);
                        }
                    });
                }
                // displayMode follows the range: 0 for the ear and tooth ranges, 1 for the eye id
                // and the noise range. It is stored without any UI change.
                if (displayMode == 1) {
                    PreferencesHelper.putIntValue(MainActivity.this,"DISPLAY_MODE_KEY",0);
                    displayMode = 0;
                }
            } else if (id == 162) {
                if (deviceType != 3) {
                    PreferencesHelper.putIntValue(MainActivity.this,"DEVICE_TYPE_KEY",3);
                    deviceType = 3;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The eye row is hidden by default, so a device reporting 162 must
                            // reveal it before it is marked selected.
                            if (mEyeLayout.getVisibility() != View.VISIBLE) {
                                mEyeLayout.setVisibility(View.VISIBLE);
                            }
                            changeDeviceItem.setIcon(R.mipmap.ic_menu_es_eye);
                            btnDeviceEar.setImageResource(R.mipmap.device_menu_ear);
                            btnDeviceNoise.setImageResource(R.mipmap.device_menu_noise);
                            btnDeviceTooth.setImageResource(R.mipmap.device_menu_tooth);
                            btnDeviceEye.setImageResource(R.mipmap.device_menu_eyes_select);
                        }
                    });
                }
                if (displayMode == 0) {
                    PreferencesHelper.putIntValue(MainActivity.this,"DISPLAY_MODE_KEY",1);
                    displayMode = 1;
                }
            } else if (id >= 150 && id <= 219) {
                if (deviceType != 0) {
                    PreferencesHelper.putIntValue(MainActivity.this,"DEVICE_TYPE_KEY",0);
                    deviceType = 0;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            changeDeviceItem.setIcon(R.mipmap.ic_menu_es_noise);
                            btnDeviceEar.setImageResource(R.mipmap.device_menu_ear);
                            btnDeviceNoise.setImageResource(R.mipmap.device_menu_noise_select);
                            btnDeviceTooth.setImageResource(R.mipmap.device_menu_tooth);
                        }
                    });
                }
                if (displayMode == 0) {
                    PreferencesHelper.putIntValue(MainActivity.this,"DISPLAY_MODE_KEY",1);
                    displayMode = 1;
                }
            } else if ((id >= 220 && id <= 249) || id == 106) {
                if (deviceType != 2) {
                    PreferencesHelper.putIntValue(MainActivity.this,"DEVICE_TYPE_KEY",2);
                    deviceType = 2;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            changeDeviceItem.setIcon(R.mipmap.ic_menu_es_tooth);
                            btnDeviceEar.setImageResource(R.mipmap.device_menu_ear);
                            btnDeviceNoise.setImageResource(R.mipmap.device_menu_noise);
                            btnDeviceTooth.setImageResource(R.mipmap.device_menu_tooth_select);
                        }
                    });
                }
                if (displayMode == 1) {
                    PreferencesHelper.putIntValue(MainActivity.this,"DISPLAY_MODE_KEY",0);
                    displayMode = 0;
                }
            }
        }

        @Override
        public void onConnect() {
            if (isConnecting) {
                // Cancels the timeout so that connectTipRunnable does not show its failure toast
                // after the screen has already moved on.
                mHandler.removeCallbacks(connectTipRunnable);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (layoutInitialization.getVisibility() == View.VISIBLE) {
                            layoutInitialization.setVisibility(View.GONE);
                        }
                    }
                });
                isConnecting = false;
                SocketClient.getInstance().stop();
                Intent intent = new Intent(MainActivity.this,StreamActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Handles SocketClient events: link up and down, video frames, and status packets that carry
     * the device id.
     */
    private OnVideoListener mOnVideoListener =  new OnVideoListener() {
        @Override
        public void onConnect() {
            if (layoutIjme.getVisibility() == View.VISIBLE) {
                if (layoutNoConnect.getVisibility() == View.VISIBLE) {
                    layoutNoConnect.setVisibility(View.GONE);
                }
                if (layoutConnected.getVisibility() != View.VISIBLE) {
                    layoutConnected.setVisibility(View.VISIBLE);
                }
            }
            // Clearing isGetWifiName on each new link lets the next UDP reply or status packet
            // refresh the wifi name.
            isGetWifiName = false;
            if (isConnecting) {
                mHandler.removeCallbacks(connectTipRunnable);
                if (layoutInitialization.getVisibility() == View.VISIBLE) {
                    layoutInitialization.setVisibility(View.GONE);
                }
                isConnecting = false;
                Intent intent = new Intent(MainActivity.this,StreamActivity.class);
                startActivity(intent);
            }
            if (deviceId == 90) {
                btnStart.setImageResource(R.mipmap.iv_play_connected);
            } else {
                btnStart.setImageResource(R.mipmap.iv_home_connected);
            }
        }

        @Override
        public void onDisconnect() {
            // This only changes anything while the layoutIjme panel is shown. Otherwise a socket
            // drop leaves the home screen as it is, and the wifi broadcast's disConnect resets it.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (layoutIjme.getVisibility() == View.VISIBLE) {
                        if (layoutConnected.getVisibility() == View.VISIBLE) {
                            layoutConnected.setVisibility(View.GONE);
                        }
                        if (layoutNoConnect.getVisibility() != View.VISIBLE) {
                            layoutNoConnect.setVisibility(View.VISIBLE);
                        }
                    }
               }
            });
        }
        @Override
        public void onVideo(byte[] buffer) {
            if (isConnecting) {
                mHandler.removeCallbacks(connectTipRunnable);
                if (layoutInitialization.getVisibility() == View.VISIBLE) {
                    layoutInitialization.setVisibility(View.GONE);
                }
                isConnecting = false;
            }
        }

        @Override
        public void onReceiver(byte[] buffer) {
            if (buffer.length < 4) {
                return;
            }
            int id = buffer[3];
            // Java bytes are signed, so ids above 127 arrive negative. For example, byte 0xED
            // reads as -19, and -19 + 256 gives 237.
            if (id < 0) {
                id = id + 256;
            }
            if (id == 0) {
                return;
            }
            if (id == 99) {
                if (deviceId != 99) {
                    deviceId = 99;
                    PreferencesHelper.putIntValue(MainActivity.this,"DEVICE_TYPE_ID",deviceId);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            layoutIjme.setVisibility(View.VISIBLE);
                            layoutNoConnect.setVisibility(View.GONE);
                            layoutConnected.setVisibility(View.VISIBLE);
                        }
                    });
                }
            } else if (id == 90) {
                if (deviceId != 90) {
                    deviceId = 90;
                    PreferencesHelper.putIntValue(MainActivity.this,"DEVICE_TYPE_ID",deviceId);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            tvQuestion.setVisibility(View.VISIBLE);
                            btnStart.setImageResource(R.mipmap.iv_play_connected);
                        }
                    });
                }
                // For ids 90, 237 and any ordinary id other than 103, a live socket without a
                // shown wifi name asks for fine location. permissionSuccess then reads the SSID,
                // and that read sets isGetWifiName, so the request is not repeated for later
                // packets.
                if (!isGetWifiName && SocketClient.getInstance().isActive()) {
                    requestPermissions();
                }
            } else if (id == 237) {
                if (deviceId != 237) {
                    deviceId = 237;
                    PreferencesHelper.putIntValue(MainActivity.this,"DEVICE_TYPE_ID",deviceId);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ivLogo.setImageResource(R.mipmap.ic_logo_kj008);
                        }
                    });
                }
                if (!isGetWifiName && SocketClient.getInstance().isActive()) {
                    requestPermissions();
                }
            } else {
                if (deviceId == 99) {
                    deviceId = 0;
                    PreferencesHelper.putIntValue(MainActivity.this,"DEVICE_TYPE_ID",deviceId);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            layoutIjme.setVisibility(View.GONE);
                            layoutNoConnect.setVisibility(View.GONE);
                            layoutConnected.setVisibility(View.GONE);
                        }
                    });
                } else if (deviceId == 90) {
                    deviceId = 0;
                    PreferencesHelper.putIntValue(MainActivity.this,"DEVICE_TYPE_ID",deviceId);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvQuestion.setVisibility(View.GONE);
                            btnStart.setImageResource(R.mipmap.iv_home_connected);
                        }
                    });
                } else if (deviceId == 237) {
                    deviceId = 0;
                    PreferencesHelper.putIntValue(MainActivity.this,"DEVICE_TYPE_ID",deviceId);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ivLogo.setImageResource(R.mipmap.ic_logo_splash);
                            btnStart.setImageResource(R.mipmap.iv_home_connected);
                        }
                    });
                }
                // Id 103 is left out of the permission request in this branch only.
                if (!isGetWifiName && id != 103 && SocketClient.getInstance().isActive()) {
                    requestPermissions();
                }
            }

            // Same range table as the UDP listener: 80–149 except 106 is type 1, 162 is type 3,
            // 150–219 is type 0, and 220–249 plus 106 is type 2.
            if (id >= 80 && id <= 149 && id != 106) {
                if (deviceType != 1) {
                    PreferencesHelper.putIntValue(MainActivity.this,"DEVICE_TYPE_KEY",1);
                    deviceType = 1;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            changeDeviceItem.setIcon(R.mipmap.ic_menu_es_ear);
                            btnDeviceEar.setImageResource(R.mipmap.device_menu_ear_select);
                            btnDeviceNoise.setImageResource(R.mipmap.device_menu_noise);
                            btnDeviceTooth.setImageResource(R.mipmap.device_menu_tooth);
                        }
                    });
                }
                if (displayMode == 1) {
                    PreferencesHelper.putIntValue(MainActivity.this,"DISPLAY_MODE_KEY",0);
                    displayMode = 0;
                }
            } else if (id == 162) {
                if (deviceType != 3) {
                    PreferencesHelper.putIntValue(MainActivity.this,"DEVICE_TYPE_KEY",3);
                    deviceType = 3;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mEyeLayout.getVisibility() != View.VISIBLE) {
                                mEyeLayout.setVisibility(View.VISIBLE);
                            }
                            changeDeviceItem.setIcon(R.mipmap.ic_menu_es_eye);
                            btnDeviceEar.setImageResource(R.mipmap.device_menu_ear);
                            btnDeviceNoise.setImageResource(R.mipmap.device_menu_noise);
                            btnDeviceTooth.setImageResource(R.mipmap.device_menu_tooth);
                            btnDeviceEye.setImageResource(R.mipmap.device_menu_eyes_select);
                        }
                    });
                }
                if (displayMode == 0) {
                    PreferencesHelper.putIntValue(MainActivity.this,"DISPLAY_MODE_KEY",1);
                    displayMode = 1;
                }
            } else if (id >= 150 && id <= 219) {
                if (deviceType != 0) {
                    PreferencesHelper.putIntValue(MainActivity.this,"DEVICE_TYPE_KEY",0);
                    deviceType = 0;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            changeDeviceItem.setIcon(R.mipmap.ic_menu_es_noise);
                            btnDeviceEar.setImageResource(R.mipmap.device_menu_ear);
                            btnDeviceNoise.setImageResource(R.mipmap.device_menu_noise_select);
                            btnDeviceTooth.setImageResource(R.mipmap.device_menu_tooth);
                        }
                    });
                }
                if (displayMode == 0) {
                    PreferencesHelper.putIntValue(MainActivity.this,"DISPLAY_MODE_KEY",1);
                    displayMode = 1;
                }
            } else if ((id >= 220 && id <= 249) || id == 106) {
                if (deviceType != 2) {
                    PreferencesHelper.putIntValue(MainActivity.this,"DEVICE_TYPE_KEY",2);
                    deviceType = 2;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            changeDeviceItem.setIcon(R.mipmap.ic_menu_es_tooth);
                            btnDeviceEar.setImageResource(R.mipmap.device_menu_ear);
                            btnDeviceNoise.setImageResource(R.mipmap.device_menu_noise);
                            btnDeviceTooth.setImageResource(R.mipmap.device_menu_tooth_select);
                        }
                    });
                }
                if (displayMode == 1) {
                    PreferencesHelper.putIntValue(MainActivity.this,"DISPLAY_MODE_KEY",0);
                    displayMode = 0;
                }
            }
        }
    };

    /**
     * Handles StreamClient events. Frames here can open either SkinActivity or StreamActivity,
     * depending on the stored deviceId.
     */
    private OnStreamListener mOnStreamListener = new OnStreamListener(){

        @Override
        public void onVideo(byte[] buffer, int quality, int frameRate, byte[] angleData) {
            // StreamClient's active flag turns the first frame into a one-shot trigger, and later
            // frames return at once. onStart and disConnect set it to false again, so each return
            // to this screen or each wifi drop re-arms it.
            if (StreamClient.getInstance().isActive()) {
                return;
            }
            StreamClient.getInstance().setIsActive(true);

            // This is the first frame of a stream session, so it is when the wifi name gets
            // refreshed, through the location permission and changeWifiName.
            requestPermissions();
            if (isConnecting) {
                mHandler.removeCallbacks(connectTipRunnable);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (layoutInitialization.getVisibility() == View.VISIBLE) {
                            layoutInitialization.setVisibility(View.GONE);
                        }
                    }
                });
                isConnecting = false;
                // Ids that AppUtils.isAIDeviceId accepts open SkinActivity. Every other id opens
                // StreamActivity.
                Intent intent = new Intent(MainActivity.this,AppUtils.isAIDeviceId(deviceId) ? SkinActivity.class : StreamActivity.class);
                startActivity(intent);
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (deviceId == 90) {
                        btnStart.setImageResource(R.mipmap.iv_play_connected);
                    } else {
                        btnStart.setImageResource(R.mipmap.iv_home_connected);
                    }
                }
            });
        }

        @Override
        public void onReceiver(int id, int battery, int light, int operation) {
            if (id == 0) {
                return;
            }
            if (deviceId != id) {
                // An AI id only reveals the report item and moves the footer. The UI of a previous
                // 99 or 90 id is not reset on this path.
                if (AppUtils.isAIDeviceId(id)) {
                    setAIUI();
                } else if (id == 90) {
                    if (tvQuestion.getVisibility() != View.VISIBLE) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                tvQuestion.setVisibility(View.VISIBLE);
                                btnStart.setImageResource(R.mipmap.iv_play_connected);
                            }
                        });
                    }
                } else {
                    if (deviceId == 99) {
                        deviceId = 0;
                        PreferencesHelper.putIntValue(MainActivity.this,"DEVICE_TYPE_ID",deviceId);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                layoutIjme.setVisibility(View.GONE);
                                layoutNoConnect.setVisibility(View.GONE);
                                layoutConnected.setVisibility(View.GONE);
                            }
                        });
                    } else if (deviceId == 90) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                tvQuestion.setVisibility(View.GONE);
                                btnStart.setImageResource(R.mipmap.iv_home_connected);
                            }
                        });
                    }
                }
                deviceId = id;
                PreferencesHelper.putIntValue(MainActivity.this,"DEVICE_TYPE_ID",deviceId);
            }
            // This table differs from the other two listeners. Here 157 also counts as type 1, 106
            // falls into 80–149 and so counts as type 1 too, and only 220–249 counts as type 2.
            if ((id >= 80 && id <= 149) || id == 157) {
                if (deviceType != 1) {
                    PreferencesHelper.putIntValue(MainActivity.this,"DEVICE_TYPE_KEY",1);
                    deviceType = 1;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            changeDeviceItem.setIcon(R.mipmap.ic_menu_es_ear);
                            btnDeviceEar.setImageResource(R.mipmap.device_menu_ear_select);
                            btnDeviceNoise.setImageResource(R.mipmap.device_menu_noise);
                            btnDeviceTooth.setImageResource(R.mipmap.device_menu_tooth);
                        }
                    });
                }
                if (displayMode == 1) {
                    PreferencesHelper.putIntValue(MainActivity.this,"DISPLAY_MODE_KEY",0);
                    displayMode = 0;
                }
            } else if (id == 162) {
                if (deviceType != 3) {
                    PreferencesHelper.putIntValue(MainActivity.this,"DEVICE_TYPE_KEY",3);
                    deviceType = 3;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mEyeLayout.getVisibility() != View.VISIBLE) {
                                mEyeLayout.setVisibility(View.VISIBLE);
                            }
                            changeDeviceItem.setIcon(R.mipmap.ic_menu_es_eye);
                            btnDeviceEar.setImageResource(R.mipmap.device_menu_ear);
                            btnDeviceNoise.setImageResource(R.mipmap.device_menu_noise);
                            btnDeviceTooth.setImageResource(R.mipmap.device_menu_tooth);
                            btnDeviceEye.setImageResource(R.mipmap.device_menu_eyes_select);
                        }
                    });
                }
                if (displayMode == 0) {
                    PreferencesHelper.putIntValue(MainActivity.this,"DISPLAY_MODE_KEY",1);
                    displayMode = 1;
                }
            } else if (id >= 150 && id <= 219) {
                if (deviceType != 0) {
                    PreferencesHelper.putIntValue(MainActivity.this,"DEVICE_TYPE_KEY",0);
                    deviceType = 0;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            changeDeviceItem.setIcon(R.mipmap.ic_menu_es_noise);
                            btnDeviceEar.setImageResource(R.mipmap.device_menu_ear);
                            btnDeviceNoise.setImageResource(R.mipmap.device_menu_noise_select);
                            btnDeviceTooth.setImageResource(R.mipmap.device_menu_tooth);
                        }
                    });
                }
                if (displayMode == 0) {
                    PreferencesHelper.putIntValue(MainActivity.this,"DISPLAY_MODE_KEY",1);
                    displayMode = 1;
                }
            } else if (id >= 220 && id <= 249) { /* 牙齿模式 */
                if (deviceType != 2) {
                    PreferencesHelper.putIntValue(MainActivity.this,"DEVICE_TYPE_KEY",2);
                    deviceType = 2;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            changeDeviceItem.setIcon(R.mipmap.ic_menu_es_tooth);
                            btnDeviceEar.setImageResource(R.mipmap.device_menu_ear);
                            btnDeviceNoise.setImageResource(R.mipmap.device_menu_noise);
                            btnDeviceTooth.setImageResource(R.mipmap.device_menu_tooth_select);
                        }
                    });
                }
                if (displayMode == 1) {
                    PreferencesHelper.putIntValue(MainActivity.this,"DISPLAY_MODE_KEY",0);
                    displayMode = 0;
                }
            }

        }

    };

    /**
     * This is the connect timeout, armed for 5 s by the start button and for 2 s by the background
     * tap. When no connect or frame callback cancels it in time, it hides the spinner, shows a
     * hint toast and allows another tap.
     */
    private Runnable connectTipRunnable = new Runnable() {
        @Override
        public void run() {
            layoutInitialization.setVisibility(View.GONE);
            showShortToast(R.string.connect_device_tip);
            isConnecting = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the launcher brings an existing task to the front by starting a second instance, that
        // instance closes at once. It is still created, so onDestroy checks the same flag before
        // touching the shared clients.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(mToolbar);
        layoutFooter = (LinearLayout) findViewById(R.id.main_footer_layout);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mNavigationView = (NavigationView) findViewById(R.id.main_navigation);
        mNavigationView.setNavigationItemSelectedListener(this);

        // A null tint list keeps the drawer icons in their own colours instead of the theme tint.
        mNavigationView.setItemIconTintList(null);

        galleryItem = mNavigationView.getMenu().findItem(R.id.navigation_gallery);
        helpItem = mNavigationView.getMenu().findItem(R.id.navigation_help);
        settingsItem = mNavigationView.getMenu().findItem(R.id.navigation_settings);
        changeDeviceItem = mNavigationView.getMenu().findItem(R.id.navigation_change_device);
        reportItem = mNavigationView.getMenu().findItem(R.id.navigation_report);
        privacyPolicyItem = mNavigationView.getMenu().findItem(R.id.navigation_privacy_policy);

        tvVersion = (TextView)mNavigationView.getHeaderView(0).findViewById(R.id.navigation_header_version_tv);

        tvNoise = (TextView) findViewById(R.id.navigation_header_device_noise_tv);
        tvEar = (TextView) findViewById(R.id.navigation_header_device_ear_tv);
        tvTooth = (TextView) findViewById(R.id.navigation_header_device_tooth_tv);
        tvIcp = (TextView) findViewById(R.id.navigation_header_icp_tv);
        tvWifiName = (TextView) findViewById(R.id.main_wifi_name_tv);
        tvQuestion = (TextView) findViewById(R.id.main_question_tv);
        imBackground = (ImageView) findViewById(R.id.main_home_background_im);
        ivLogo = (ImageView) findViewById(R.id.main_logo_iv);
        btnStart = (ImageView) findViewById(R.id.main_start_btn);
        btnDeviceEar = (ImageView) findViewById(R.id.navigation_header_device_ear_btn);
        btnDeviceTooth = (ImageView) findViewById(R.id.navigation_header_device_tooth_btn);
        btnDeviceNoise = (ImageView) findViewById(R.id.navigation_header_device_noise_btn);
        btnDeviceEye = (ImageView) findViewById(R.id.navigation_header_device_eye_btn);
        mEyeLayout = (RelativeLayout) findViewById(R.id.navigation_header_device_eye_layout);

        icpLayout = (LinearLayout) findViewById(R.id.navigation_header_icp_layout);
        mVideoView = (IjkVideoView) findViewById(R.id.main_video_view);
        layoutInitialization = (RelativeLayout) findViewById(R.id.main_home_initialization_layout);
        tvIcp.setOnClickListener(this);

        btnDeviceEar.setOnClickListener(this);
        btnDeviceTooth.setOnClickListener(this);
        btnDeviceNoise.setOnClickListener(this);
        btnDeviceEye.setOnClickListener(this);
        imBackground.setOnClickListener(this);
        tvQuestion.setOnClickListener(this);

        tvVersion.setText("Ver:2.0.0");

        layoutIjme = (RelativeLayout) findViewById(R.id.main_ijme_layout);
        layoutNoConnect = (LinearLayout) findViewById(R.id.ijme_home_no_connect_layout);
        layoutConnected = (RelativeLayout)findViewById(R.id.ijme_home_connected_layout);
        btnConnect = (ImageView) findViewById(R.id.ijme_home_connect_btn);
        btnIjmeStart = (ImageView) findViewById(R.id.ijme_home_start_btn);
        btnSettings = (ImageView) findViewById(R.id.ijme_home_settings_btn);
        btnMedia = (ImageView) findViewById(R.id.ijme_home_media_btn);
        btnHelp = (ImageView) findViewById(R.id.ijme_home_help_btn);

        btnConnect.setOnClickListener(this);
        btnIjmeStart.setOnClickListener(this);
        btnSettings.setOnClickListener(this);
        btnMedia.setOnClickListener(this);
        btnHelp.setOnClickListener(this);

        // The servers and clients start here, once per instance, and not in onStart. Returning
        // from StreamActivity reuses the connections that are already running.
        StreamClient.getInstance().startServer();

        // The default values rebuild the UI before any device has answered: displayMode 1,
        // deviceType 0 (noise selected) and deviceId 0.
        displayMode = PreferencesHelper.getSharedPreferences(MainActivity.this).getInt("DISPLAY_MODE_KEY",1);
        deviceType = PreferencesHelper.getSharedPreferences(MainActivity.this).getInt("DEVICE_TYPE_KEY",0);
        if (deviceType == 1) {
            changeDeviceItem.setIcon(R.mipmap.ic_menu_es_ear);
            btnDeviceEar.setImageResource(R.mipmap.device_menu_ear_select);
        } else if (deviceType == 2) {
            changeDeviceItem.setIcon(R.mipmap.ic_menu_es_tooth);
            btnDeviceTooth.setImageResource(R.mipmap.device_menu_tooth_select);
        } else if (deviceType == 3) {
            mEyeLayout.setVisibility(View.VISIBLE);
            btnDeviceEye.setImageResource(R.mipmap.device_menu_eyes_select);
        } else {
            btnDeviceNoise.setImageResource(R.mipmap.device_menu_noise_select);
        }
        deviceId = PreferencesHelper.getSharedPreferences(MainActivity.this).getInt("DEVICE_TYPE_ID",0);
        if (deviceId == 99) {
            layoutIjme.setVisibility(View.VISIBLE);
        } else if (deviceId == 90) {
            tvQuestion.setVisibility(View.VISIBLE);
            // Before any connection, id 90 shows the plain play icon. The connected variant comes
            // from the listeners.
            btnStart.setImageResource(R.mipmap.iv_play);
        } else if (deviceId == 237) {
            ivLogo.setImageResource(R.mipmap.ic_logo_kj008);
        } else if (AppUtils.isAIDeviceId(deviceId)) {
            setAIUI();
        }
        // When MainApplication reports isGoogle(), the footer link row is hidden, and
        // privatePolicyWindows skips its dialog.
        if (MainApplication.getInstance().isGoogle()) {
            icpLayout.setVisibility(View.GONE);
        }
        mWifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        registerBroadCastReceiver();
        privatePolicyWindows();

        // The video view must be handed to SocketClient before start(), so that playback has a
        // target when the first frames arrive.
        SocketClient.getInstance().initVideoView(mVideoView);
        SocketClient.getInstance().start();
        // The UDP client takes mHandler, the main-thread handler.
        UdpClient.getInstance().start(mHandler);
    }

    private void privatePolicyWindows() {
        if (MainApplication.getInstance().isGoogle()) {
            return;
        }

        // The declaration dialog appears on each launch until the boolean
        // "declare_agree_share_key" is true in the shared preferences. This method only reads that
        // key.
        if (!PreferencesHelper.getSharedPreferences(MainActivity.this).getBoolean("declare_agree_share_key",false)) {
            DeclareDialog mDialog = new DeclareDialog();

            mDialog.setOnPrivacyAgreeListener(new DeclareDialog.OnPrivacyAgreeListener() {
                @Override
                public void onAgree() {

                }
            });
            mDialog.show(getFragmentManager(),"dialog_declare");
        }
    }

    private void registerBroadCastReceiver() {
        mReceiver = new MainBroadcastReceiver();
        // One receiver handles both the app's own language-change broadcast and the system wifi
        // network-state changes. It is unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter("com.mitabex.cooleer_language_change");
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(mReceiver,intentFilter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Setting StreamClient back to inactive re-arms the one-shot first-frame handling in
        // mOnStreamListener.onVideo for this visit.
        StreamClient.getInstance().setIsActive(false);
        changeBackground();
        StreamClient.getInstance().setOnStreamListener(mOnStreamListener);
        SocketClient.getInstance().addOnVideoListener(mOnVideoListener);
        UdpClient.getInstance().addOnUdpListener(mUdpListener);
        // If every client went idle while the screen was away, the wifi label and start icon go
        // back to their disconnected state. This happens only when a name was shown before.
        if (!SocketClient.getInstance().isActive() && !StreamClient.getInstance().isActive() && !UdpClient.getInstance().isActive()) {
            if (isGetWifiName) {
                tvWifiName.setText(getString(R.string.main_wifi_name));
                if (deviceId == 90) {
                    btnStart.setImageResource(R.mipmap.iv_play);
                } else {
                    btnStart.setImageResource(R.mipmap.iv_home);
                }
            }
        }
        // Cleared on every start, so the next reply or frame fetches the wifi name again.
        isGetWifiName = false;
        // A socket that is not active gets its playback restarted when the screen returns.
        if (!SocketClient.getInstance().isActive()) {
            SocketClient.getInstance().stopAndRestartPlayback();
        }
    }

    private void requestPermissions() {
        // Request code 3 is what permissionSuccess checks. Any other code is ignored there.
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        requestPermission(permissions,3);
    }

    @Override
    public void permissionSuccess(int requestCode) {
        if (requestCode == 3) {
            changeWifiName();
        }
    }

    private void changeWifiName() {
        // The flag is set before the lookup, even if wifiInfo is null. This stops further requests
        // from the packet handlers and makes the UDP listener ignore later replies.
        isGetWifiName = true;
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return;
        }
        String name = wifiInfo.getSSID();
        if (!TextUtils.isEmpty(name)) {
            // getSSID wraps names in double quotes, so for example "\"Cam\"" becomes "Cam". A
            // result equal to "<unknownssid>" after stripping is not shown.
            if (name.contains("\"")) {
                name = name.replace("\"","");
            }
            if (!name.equals("<unknownssid>")) {
                final String finalName = name;
                // Posted to the UI thread because this can run from a listener callback thread
                // through requestPermissions.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvWifiName.setText(finalName);
                    }
                });
            }
        }
    }

    public void changeBackground() {
        // The saved "key_language_flag" wins over the locale. The locale index from LocalUtil is
        // only the default. Flags 0 to 9 each pick a localised background, and any other value
        // leaves the current image.
        int language = LocalUtil.getLocaleLanguage(MainActivity.this);
        int flag = PreferencesHelper.getSharedPreferences(getApplicationContext()).getInt("key_language_flag", language);
        if (flag == 0) {
            imBackground.setImageResource(R.mipmap.home_background_2);
        } else if (flag == 1) {
            imBackground.setImageResource(R.mipmap.home_background_2_hk);
        } else if (flag == 2) {
            imBackground.setImageResource(R.mipmap.home_background_2_en);
        } else if (flag == 3) {
            imBackground.setImageResource(R.mipmap.home_background_2_fr);
        } else if (flag == 4) {
            imBackground.setImageResource(R.mipmap.home_background_2_ja);
        } else if (flag == 5) {
            imBackground.setImageResource(R.mipmap.home_background_2_ko);
        } else if (flag == 6) {
            imBackground.setImageResource(R.mipmap.home_background_2_de);
        } else if (flag == 8) {
            imBackground.setImageResource(R.mipmap.home_background_2_es);
        } else if (flag == 7) {
            imBackground.setImageResource(R.mipmap.home_background_2_ru);
        } else if (flag == 9) {
            imBackground.setImageResource(R.mipmap.home_background_2_it);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Detaching while the screen is hidden means the listeners cannot start activities or
        // change views behind StreamActivity. The clients themselves keep running.
        StreamClient.getInstance().removeOnStreamListener(mOnStreamListener);
        SocketClient.getInstance().removeOnVideoListener(mOnVideoListener);
        UdpClient.getInstance().removeOnUdpListener(mUdpListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A duplicate that finished in onCreate leaves the running instance's clients alone.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            return;
        }
        // Removing the pending timeout stops connectTipRunnable from touching views of a destroyed
        // activity.
        mHandler.removeCallbacks(connectTipRunnable);
        // After a language restart, the receiver has already stopped SocketClient and set
        // isRestart, so the new instance is not disturbed by a second stop.
        if (!isRestart) {
            SocketClient.getInstance().stop();
        }
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        UdpClient.getInstance().stop();
    }

    /**
     * Start button. While a connect is pending, taps are ignored. With no client active, it shows
     * the spinner and arms a 5 s timeout tip. Otherwise it opens the live view directly
     * (SkinActivity for an AI device).
     */
    public void onStart(View view) {
        if (isConnecting) {
            return;
        }
        // The connect counts as pending only while every client is idle. The spinner check keeps
        // repeated taps from arming several timeouts.
        if (!StreamClient.getInstance().isActive() && !SocketClient.getInstance().isActive() && !UdpClient.getInstance().isActive()) {
            if (layoutInitialization.getVisibility() != View.VISIBLE) {
                layoutInitialization.setVisibility(View.VISIBLE);
                isConnecting = true;
                mHandler.postDelayed(connectTipRunnable, 5000);
            }
        } else {
            // When any client is already active there is nothing to wait for, so the live view
            // opens at once.
            Intent intent = new Intent(this,AppUtils.isAIDeviceId(deviceId) ? SkinActivity.class : StreamActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button, enabled in onCreate with setDisplayHomeAsUpEnabled, opens the drawer.
        // Every other item is passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            mDrawerLayout.openDrawer(Gravity.START);

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.ijme_home_connect_btn:
                // The wifi dialog is created once and reused for later taps.
                if (mIjmeWifiDialog == null) {
                    mIjmeWifiDialog = new IjmeWifiDialog();
                }
                mIjmeWifiDialog.show(getFragmentManager(),"IJME_WIFI_DIALOG");
                break;
            case R.id.ijme_home_help_btn:
                startActivity(new Intent(this,IjmeHelpActivity.class));
                break;
            case R.id.ijme_home_media_btn:
                startActivity(new Intent(this, BrowseFileActivity.class));
                break;
            case R.id.ijme_home_settings_btn:
                startActivity(new Intent(this,IjmeSettingsActivity.class));
                break;
            case R.id.ijme_home_start_btn:
                startActivity(new Intent(this,IjmeStreamActivity.class));
                break;
            case R.id.navigation_header_device_ear_btn:
                // The four selector cases share a pattern: only a real change is saved and
                // redrawn, and each case sets all four header images, including the eye row. The
                // listeners leave the eye image alone.
                if (deviceType != 1) {
                    PreferencesHelper.putIntValue(MainActivity.this,"DEVICE_TYPE_KEY",1);
                    deviceType = 1;
                    changeDeviceItem.setIcon(R.mipmap.ic_menu_es_ear);
                    btnDeviceEar.setImageResource(R.mipmap.device_menu_ear_select);
                    btnDeviceNoise.setImageResource(R.mipmap.device_menu_noise);
                    btnDeviceTooth.setImageResource(R.mipmap.device_menu_tooth);
                    btnDeviceEye.setImageResource(R.mipmap.device_menu_eyes);
                }
                break;
            case R.id.navigation_header_device_tooth_btn:
                if (deviceType != 2) {
                    PreferencesHelper.putIntValue(MainActivity.this,"DEVICE_TYPE_KEY",2);
                    deviceType = 2;
                    changeDeviceItem.setIcon(R.mipmap.ic_menu_es_tooth);
                    btnDeviceEar.setImageResource(R.mipmap.device_menu_ear);
                    btnDeviceNoise.setImageResource(R.mipmap.device_menu_noise);
                    btnDeviceTooth.setImageResource(R.mipmap.device_menu_tooth_select);
                    btnDeviceEye.setImageResource(R.mipmap.device_menu_eyes);
                }
                break;
            case R.id.navigation_header_device_noise_btn:
                if (deviceType != 0) {
                    PreferencesHelper.putIntValue(MainActivity.this,"DEVICE_TYPE_KEY",0);
                    deviceType = 0;
                    changeDeviceItem.setIcon(R.mipmap.ic_menu_es_noise);
                    btnDeviceEar.setImageResource(R.mipmap.device_menu_ear);
                    btnDeviceNoise.setImageResource(R.mipmap.device_menu_noise_select);
                    btnDeviceTooth.setImageResource(R.mipmap.device_menu_tooth);
                    btnDeviceEye.setImageResource(R.mipmap.device_menu_eyes);
                }
                break;
            case R.id.navigation_header_device_eye_btn:
                if (deviceType != 3) {
                    PreferencesHelper.putIntValue(MainActivity.this,"DEVICE_TYPE_KEY",3);
                    deviceType = 3;
                    changeDeviceItem.setIcon(R.mipmap.ic_menu_es_eye);
                    btnDeviceEar.setImageResource(R.mipmap.device_menu_ear);
                    btnDeviceNoise.setImageResource(R.mipmap.device_menu_noise);
                    btnDeviceTooth.setImageResource(R.mipmap.device_menu_tooth);
                    btnDeviceEye.setImageResource(R.mipmap.device_menu_eyes_select);
                }
                break;
            case R.id.navigation_header_icp_tv:
                // Hands the fixed address to any app that handles ACTION_VIEW for web links.
                intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse("https://beian.miit.gov.cn");
                intent.setData(content_url);
                startActivity(intent);
                break;
            case R.id.main_question_tv:
                startActivity(new Intent(this,QuestionActivity.class));
                break;
            case R.id.main_home_background_im:
                // Taps are ignored while a connect is pending.
                if (isConnecting) {
                    return;
                }
                if (!StreamClient.getInstance().isActive() && !SocketClient.getInstance().isActive() && !UdpClient.getInstance().isActive()) {
                    // First tap opens the wifi settings, the next one starts connecting
                    if (isGotoWifi) {
                        isGotoWifi = false;
                        if (isConnecting) {
                            return;
                        }
                        if (!StreamClient.getInstance().isActive() && !SocketClient.getInstance().isActive() && !UdpClient.getInstance().isActive()) {
                            if (layoutInitialization.getVisibility() != View.VISIBLE) {
                                layoutInitialization.setVisibility(View.VISIBLE);
                                isConnecting = true;
                                // This path waits 2 s before the timeout tip, where the start
                                // button waits 5 s.
                                mHandler.postDelayed(connectTipRunnable,2000);
                            }
                        } else {
                            Intent mIntent = new Intent(this,StreamActivity.class);
                            startActivity(mIntent);
                        }
                    } else {
                        isGotoWifi = true;
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }

                } else {
                    // With a client already active, the background only shows a toast and does not
                    // open the live view.
                    showShortToast(R.string.connected_device_tip);
                }
                break;
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.navigation_gallery:
                startActivity(new Intent(this, BrowseFileActivity.class));
                break;
            case R.id.navigation_settings:
                // A new dialog is made for each tap, replacing any earlier reference in
                // mSettingsDialog.
                mSettingsDialog = new SettingsDialog();

                mSettingsDialog.show(getFragmentManager(),"SETTINGS_DIALOG");
                break;
            case R.id.navigation_help:
                startActivity(new Intent(this,InstructionActivity.class));
                break;
            case R.id.navigation_privacy_policy:
                startActivity(new Intent(this, DeclareActivity.class));
                break;
            case R.id.navigation_report:
                startActivity(new Intent(this,ReportActivity.class));
                break;
            case R.id.navigation_change_device:
                // The change-device item toggles the footer selector row.
                if (layoutFooter.getVisibility() == View.VISIBLE) {
                    layoutFooter.setVisibility(View.GONE);
                } else {
                    layoutFooter.setVisibility(View.VISIBLE);
                }
                break;
        }

        // Returning true marks every menu item as handled, including ids with no case.
        return true;
    }

    private void setAIUI() {
        // Callers include listener callbacks on other threads, so the work runs on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reportItem.setVisible(true);
                // The cast assumes layoutFooter sits inside a FrameLayout. The 450 dp margin is
                // converted to pixels for the current screen density.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)layoutFooter.getLayoutParams();
                layoutParams.topMargin = AppUtils.dip2px(MainActivity.this,450);
                layoutFooter.setLayoutParams(layoutParams);
            }
        });
    }

    private void disConnect() {
        // Resets the link state so the next connection starts fresh: the wifi name will be fetched
        // again and the next stream frame is handled as a first frame.
        isGetWifiName = false;
        StreamClient.getInstance().setIsActive(false);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // With the layoutIjme panel shown, it switches to its not-connected view.
                // Otherwise the wifi label goes back to its placeholder. In both cases the start
                // icon loses its connected look.
                if (layoutIjme.getVisibility() == View.VISIBLE) {
                    if (layoutConnected.getVisibility() == View.VISIBLE) {
                        layoutConnected.setVisibility(View.GONE);
                    }
                    if (layoutNoConnect.getVisibility() != View.VISIBLE) {
                        layoutNoConnect.setVisibility(View.VISIBLE);
                    }
                } else {
                    tvWifiName.setText(getString(R.string.main_wifi_name));
                }
                if (deviceId == 90) {
                    btnStart.setImageResource(R.mipmap.iv_play);
                } else {
                    btnStart.setImageResource(R.mipmap.iv_home);
                }
            }
        });
    }

    /**
     * Runs on each wifi CONNECTED broadcast and registers a new one-shot callback each time. It
     * does nothing below Lollipop, where this API is missing.
     */
    private void bindNetwork() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Bind the process to the device's wifi even though it has no internet access
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The default request requires internet, so dropping that capability is what lets a wifi
        // network without internet match.
        builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        NetworkRequest request = builder.build();

        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);

                if (null != mConnectivityManager) {
                    // The callback removes itself on the first match, so the process is bound once
                    // for each registration.
                    mConnectivityManager.unregisterNetworkCallback(this);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Marshmallow replaced setProcessDefaultNetwork with bindProcessToNetwork,
                        // hence the version split.
                        mConnectivityManager.bindProcessToNetwork(network);
                    } else {
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }
                }
            }
        };
        if (null != mConnectivityManager) {
            mConnectivityManager.registerNetworkCallback(request,callback);
        }
    }

    @Override
    public void onBackPressed() {
        // Back stops the TCP and UDP clients before closing, so leaving this screen ends the
        // device session. StreamClient keeps running.
        SocketClient.getInstance().stop();
        UdpClient.getInstance().stop();
        finish();
    }

    private class MainBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case "com.mitabex.cooleer_language_change":
                    // The order matters here. isRestart is set first, so this instance's onDestroy
                    // skips SocketClient.stop. The clients are marked and stopped before the new
                    // task starts, and then the old stream listener is detached.
                    isRestart = true;
                    if (SocketClient.getInstance().isActive()) {
                        SocketClient.getInstance().setChangeLanguage(true);
                    }
                    SocketClient.getInstance().stop();
                    if (UdpClient.getInstance().isActive()) {
                        UdpClient.getInstance().setChangeLanguage(true);
                    }
                    UdpClient.getInstance().stop();
                    Intent mIntent = new Intent(MainActivity.this,MainActivity.class);
                    // CLEAR_TASK together with NEW_TASK finishes this instance and every activity
                    // above it, and starts a fresh MainActivity that loads the new language
                    // resources.
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mIntent);
                    StreamClient.getInstance().removeOnStreamListener(mOnStreamListener);
                    // Marking the stream as active makes onVideo skip frames until the new
                    // instance's onStart clears the flag.
                    StreamClient.getInstance().setIsActive(true);
                    break;
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    // Some broadcasts come without the NetworkInfo extra. In that case the active
                    // network is asked instead, and the ConnectivityManager is fetched on first
                    // use.
                    if (info == null) {
                        if (null != mConnectivityManager) {
                            info = mConnectivityManager.getActiveNetworkInfo();
                        } else {
                            mConnectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                            if (null != mConnectivityManager) {
                                info = mConnectivityManager.getActiveNetworkInfo();
                            }
                        }
                    }
                    if (info != null) {
                        NetworkInfo.State state = info.getState();
                        // A wifi drop resets the home screen and stops UDP when it is running. A
                        // new connection rebinds the process to wifi through bindNetwork. Other
                        // states are ignored.
                        if (state == NetworkInfo.State.DISCONNECTED) {
                            Dbug.d(TAG,"NetworkInfo DISCONNECTED");
                            disConnect();
                            if (UdpClient.getInstance().isActive()) {
                                UdpClient.getInstance().stop();
                            }
                        } else if (state == NetworkInfo.State.CONNECTED) {
                            Dbug.d(TAG,"NetworkInfo CONNECTED");
                            bindNetwork();
                        }
                    }
                    break;
            }
        }

    }

}
