/*
 * Shows a localized declaration text with two tappable links, one for the user agreement and one
 * for the privacy policy. Tapping a link hides the declaration layout and shows a WebView loading
 * a bundled HTML file. The link ranges come from the language index read in initTextView. The
 * Chinese-or-English file choice uses the flag field that setLanguage fills in onStart. Both read
 * the "key_language_flag" preference and fall back to the system locale index. The back icon and
 * the back key first return from the WebView to the declaration, and close only when the
 * declaration is already visible.
 */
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

public class DeclareActivity extends AppCompatActivity implements View.OnClickListener {

    private LinearLayout layoutDeclare;
    private WebView mWebView;
    private TextView mTextView;
    /**
     * Language index stored by setLanguage; the link spans read it when tapped, so they use the
     * value from the latest onStart rather than from onCreate.
     */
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

    private void initTextView(){
        int localeLanguage = LocalUtil.getLocaleLanguage(this);
        SharedPreferences preferences = PreferencesHelper.getSharedPreferences(getApplicationContext());
        // The saved language choice wins; the locale-derived index is only the fallback when
        // nothing is stored.
        int langIndex = preferences.getInt("key_language_flag", localeLanguage);

        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Two U+3000 ideographic spaces indent the text, and every span offset below counts them
        // as characters.
        builder.append("\u3000\u3000").append(getString(R.string.string_declare1));

        // Hides the declaration and shows the agreement page in the WebView; flag 0 or 1 loads the
        // Chinese file and any other value the English one.
        ClickableSpan agreementSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                if(layoutDeclare.getVisibility()==View.VISIBLE){
                    layoutDeclare.setVisibility(View.GONE);
                }
                if (flag == 0 || flag == 1) {
                    mWebView.loadUrl("file:///android_asset/user_agreement_chinese.html");
                } else {
                    mWebView.loadUrl("file:///android_asset/user_agreement_english.html");
                }
                mWebView.setVisibility(View.VISIBLE);
            }
        };

        // Same flow as the agreement link, loading the privacy policy pages instead.
        ClickableSpan policySpan = new ClickableSpan() {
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
        int agreementStart, agreementEnd, policyStart, policyEnd;
        // Offsets are end-exclusive and count from the start of the builder, the two leading
        // spaces included. For index 0 or 1 the agreement link covers characters 12 to 15, four
        // characters. Any index without its own branch gets the last range.
        if(langIndex==0||langIndex==1){//中文
            agreementStart=12; agreementEnd=16; policyStart=19; policyEnd=23;
        }else if(langIndex==3){//法语
            agreementStart=27; agreementEnd=50; policyStart=54; policyEnd=82;
        }else if(langIndex==6){//德语
            agreementStart=28; agreementEnd=47; policyStart=52; policyEnd=76;
        }else if(langIndex==4){//日语
            agreementStart=19; agreementEnd=25; policyStart=28; policyEnd=36;
        }else if(langIndex==8){//西班牙语
            agreementStart=59; agreementEnd=77; policyStart=83; policyEnd=105;
        }else if(langIndex==7){
            agreementStart=72; agreementEnd=100; policyStart=103; policyEnd=131;
        }else if(langIndex==5){//韩语
            agreementStart=21; agreementEnd=27; policyStart=30; policyEnd=42;
        }else if(langIndex==9){//意大利语
            agreementStart=60; agreementEnd=82; policyStart=92; policyEnd=114;
        }else{//英语
            agreementStart=30; agreementEnd=44; policyStart=49; policyEnd=63;
        }
        builder.setSpan(agreementSpan, agreementStart, agreementEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(policySpan, policyStart, policyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mTextView.setText(builder);

        // Each link gets its own color span object, because attaching one span instance twice to a
        // builder only moves it to the second range.
        ForegroundColorSpan agreementColor = new ForegroundColorSpan(Color.parseColor("#303F9F"));
        ForegroundColorSpan policyColor = new ForegroundColorSpan(Color.parseColor("#303F9F"));
        builder.setSpan(agreementColor,agreementStart, agreementEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(policyColor, policyStart, policyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // LinkMovementMethod routes taps on the text to the ClickableSpans; the final setText
        // passes the builder now carrying both click and color spans.
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mTextView.setText(builder);
    }

    /**
     * Configures the WebView once in onCreate, before any link can load a page. Links open inside
     * it, JavaScript is on, and pages decode as UTF-8. Pinch zoom is allowed, and wide pages are
     * scaled out to fit the screen width.
     */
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
        webSettings.setLoadWithOverviewMode(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Applying the language on every start keeps flag and the app locale in step with the
        // stored preference when the user comes back to this screen.
        setLanguage();
    }

    @Override
    public void onClick(View view) {
        // The back icon mirrors onBackPressed: leave the WebView if it is showing, otherwise close
        // the screen.
        if (view.getId() == R.id.declare_back_btn){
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
        // Runs before onCreate, so every string this activity reads later, including the
        // declaration text, comes from the context LocalUtil returns.
        super.attachBaseContext(LocalUtil.attachBaseContext(newBase));
    }

    public void setLanguage() {
        int langIndex = LocalUtil.getLocaleLanguage(this);
        SharedPreferences preferences = PreferencesHelper.getSharedPreferences(this);
        flag = preferences.getInt("key_language_flag", langIndex);
        // Maps the index to a Locale; a null result leaves the application locale unchanged.
        Locale locale = LocalUtil.getLanguage(flag);
        if (locale != null) {
            LocalUtil.setLanguage(getApplicationContext(), locale);
        }
    }
}
