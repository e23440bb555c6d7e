/*
 * Shows a help picture in a full-screen portrait WebView, choosing a bundled JPEG asset by the
 * system locale language index from LocalUtil. Unlike the declaration screen, it does not read the
 * stored language preference. The zoom and viewport settings let the picture be pinch-zoomed, and
 * it starts scaled to the screen width.
 */
package com.mitabex.cooleer.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.mitabex.cooleer.R;
import com.mitabex.cooleer.base.BaseActivity;
import com.mitabex.cooleer.utils.LocalUtil;

public class IjmeHelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ijme_help);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        WebView mWebView = findViewById(R.id.ijme_help_web_view);
        WebSettings settings = mWebView.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        // A single-column layout, with wide viewport and overview mode, makes the picture open
        // zoomed out to the screen width.
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setLoadWithOverviewMode(true);
        // Index 0 or 1 picks the Chinese image. An index with no branch of its own, such as 7,
        // falls through to the English image.
        int lang = LocalUtil.getLocaleLanguage(this);
        if (lang == 0 || lang == 1) {
            mWebView.loadUrl("file:///android_asset/help_chinese.jpg");
        } else if (lang == 3){//法语
            mWebView.loadUrl("file:///android_asset/help_french.jpg");
        }else if (lang == 6){//德语
            mWebView.loadUrl("file:///android_asset/help_german.jpg");
        }else if (lang == 4){//日语
            mWebView.loadUrl("file:///android_asset/help_japanese.jpg");
        }else if (lang == 8){//西班牙语
            mWebView.loadUrl("file:///android_asset/help_spanish.jpg");
        }else if (lang == 5){//韩语
            mWebView.loadUrl("file:///android_asset/help_korean.jpg");
        }else if (lang == 9){//意大利语
            mWebView.loadUrl("file:///android_asset/help_italian.jpg");
        }else {
            mWebView.loadUrl("file:///android_asset/help_english.jpg");
        }
    }

    public void onBack(View view) {
        finish();
    }
}
