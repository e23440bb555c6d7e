package com.mitabex.cooleer.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.mitabex.cooleer.R;
import com.mitabex.cooleer.utils.LocalUtil;
import com.mitabex.cooleer.utils.PreferencesHelper;

import java.util.Locale;

/**
 * Shows the declaration text with two links that open local agreement and policy pages in place of
 * the text.
 */
public class DeclareActivity extends AppCompatActivity implements View.OnClickListener {

    private LinearLayout layoutDeclare;
    private WebView mWebView;
    private TextView mTextView;
    private int flag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_declare);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        layoutDeclare=findViewById(R.id.layout_declare);
        mWebView = findViewById(R.id.declare_privacy_policy_webview);
        mTextView = findViewById(R.id.declare_tv);
        ImageView ivBack = findViewById(R.id.declare_back_btn);
        ivBack.setOnClickListener(this);
        initWebView();
        initTextView();
    }

    /**
     * Link positions depend on the saved language index; the stored preference overrides the
     * device locale.
     */
    private void initTextView(){
        int localeLanguage = LocalUtil.getLocaleLanguage(this);
        SharedPreferences preferences = PreferencesHelper.getSharedPreferences(getApplicationContext());
        int langIndex = preferences.getInt("key_language_flag", localeLanguage);

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("\u3000\u3000").append(getString(R.string.string_declare1));

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                if(layoutDeclare.getVisibility()==View.VISIBLE){
                    layoutDeclare.setVisibility(View.GONE);
                }
                // Page language follows flag, which setLanguage sets in onStart; 0 and 1 get the
                // Chinese page, all else English.
                if (flag == 0 || flag == 1) {
                    mWebView.loadUrl("file:///android_asset/user_agreement_chinese.html");
                } else {
                    mWebView.loadUrl("file:///android_asset/user_agreement_english.html");
                }
                mWebView.setVisibility(View.VISIBLE);
            }
        };

        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {

                if(layoutDeclare.getVisibility()==View.VISIBLE){
                    layoutDeclare.setVisibility(View.GONE);
                }
                if (flag == 0 || flag == 1) {
                    mWebView.loadUrl("file:///android_asset/privacy_policy_chinese.html");
                } else {
                    mWebView.loadUrl("file:///android_asset/privacy_policy_english.html");
                }
                mWebView.setVisibility(View.VISIBLE);
            }
        };

        // Character ranges of the two links inside the localized declaration text
        int j, k, m, n;
        // Each pair is a start and end index into the text built above, counting the two leading
        // full-width spaces. If a translated string changes length or word order these numbers
        // must change too, or setSpan throws when an end passes the text length.
        if(langIndex==0||langIndex==1){//中文
            j=12; k=16; m=19; n=23;
        }else if(langIndex==3){//法语
            j=27; k=50; m=54; n=82;
        }else if(langIndex==6){//德语
            j=28; k=47; m=52; n=76;
        }else if(langIndex==4){//日语
            j=19; k=25; m=28; n=36;
        }else if(langIndex==8){//西班牙语
            j=59; k=77; m=83; n=105;
        }else if(langIndex==7){
            j=72; k=100; m=103; n=131;
        }else if(langIndex==5){//韩语
            j=21; k=27; m=30; n=42;
        }else if(langIndex==9){//意大利语
            j=60; k=82; m=92; n=114;
        }else{//英语
            // English example: the first link spans characters 30 to 44, 14 characters, and the
            // second 49 to 63.
            j=30; k=44; m=49; n=63;
        }
        builder.setSpan(clickableSpan, j, k, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(clickableSpan2, m, n, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The text is set again below after the colour spans are added, so the first call is
        // followed by a second.
        mTextView.setText(builder);

        ForegroundColorSpan color = new ForegroundColorSpan(Color.parseColor("#303F9F"));
        ForegroundColorSpan color2 = new ForegroundColorSpan(Color.parseColor("#303F9F"));
        builder.setSpan(color,j, k, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(color2, m, n, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Needed so taps on the clickable spans reach onClick.
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mTextView.setText(builder);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        WebSettings webSettings;
        //设置WebView#点击超链接以后网站在当前WebView中显示而非打开默认浏览器
        mWebView.setWebViewClient(new WebViewClient());

        //设置滚动条的样式
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        //获取网页设置
        webSettings = mWebView.getSettings();
        //设置网页支持js
        webSettings.setJavaScriptEnabled(true);
        //设置网页默认编码
        webSettings.setDefaultTextEncodingName("UTF-8");
        //设置网页支持多点触摸来控制缩放，具体需要看网页是否支持
        webSettings.setBuiltInZoomControls(true);
        //设置网页窗口能够大于浏览器的屏幕
        webSettings.setUseWideViewPort(true);
        // With wide view port this fits the page to the screen width on first load.
        webSettings.setLoadWithOverviewMode(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so flag is set before any link can be tapped.
        setLanguage();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.declare_back_btn){
            // While a page is shown, back returns to the declaration text; only from the text does
            // it close.
            if(layoutDeclare.getVisibility()!=View.VISIBLE){
                layoutDeclare.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
            }else {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if(layoutDeclare.getVisibility()!=View.VISIBLE){
            layoutDeclare.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.GONE);
        }else {
            super.onBackPressed();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the saved locale before any resources are read.
        super.attachBaseContext(LocalUtil.attachBaseContext(newBase));
    }

    public void setLanguage() {
        int langIndex = LocalUtil.getLocaleLanguage(this);
        SharedPreferences preferences = PreferencesHelper.getSharedPreferences(this);
        flag = preferences.getInt("key_language_flag", langIndex);
        Locale locale = LocalUtil.getLanguage(flag);
        if (locale != null) {
            LocalUtil.setLanguage(getApplicationContext(), locale);
        }
    }
}
