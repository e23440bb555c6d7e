/*
 * Shows a settings dialog where the user picks one of ten interface languages and a circle or
 * square display mode, and keeps both choices in shared preferences. onCreateView inflates the
 * layout and wires every button to this fragment's single click handler. onActivityCreated sizes
 * the window from the screen metrics and orientation, and onResume highlights the buttons that
 * match the stored choices. A click changes the locale or display mode, saves the new integer flag
 * under its preference key, and sends a broadcast with a fixed action string. Views are looked up
 * once in onCreateView, so onResume and onClick rely on those fields having been assigned first.
 */
package com.mitabex.cooleer.dialog;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitabex.cooleer.R;
import com.mitabex.cooleer.base.BaseDialogFragment;
import com.mitabex.cooleer.utils.LocalUtil;
import com.mitabex.cooleer.utils.PreferencesHelper;

import java.util.Locale;

/**
 * Acts as its own click listener, so onClick tells the twelve buttons apart by view id rather than
 * through separate listener objects.
 */
public class SettingsDialog extends BaseDialogFragment implements View.OnClickListener {

    /**
     * One button per language; onClick and initView map each one to a numeric flag, with Spanish
     * on 8 and Russian on 7.
     */
    private TextView btnSimplifiedChinese, btnTraditionalChinese, btnEnglish, btnFrench, btnJapanese;
    private TextView btnKorean, btnGerman, btnSpanish, btnRussian, btnItalian;
    private TextView btnCircle, btnSquare;
    /**
     * Container for the circle and square buttons, which initView hides for device type 1.
     */
    private LinearLayout layoutDisplay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates without attaching to the container and stores every button reference that initView
     * and onClick use later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_settings, container, false);
        // Window features must be requested before content is set, so the title bar is dropped
        // here while the view is still being built.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // Each findViewById result is cast without a null check, so every id must exist in the
        // dialog_settings layout or the setOnClickListener calls below throw.
        layoutDisplay = (LinearLayout) view.findViewById(R.id.settings_display_layout);
        btnSimplifiedChinese = (TextView) view.findViewById(R.id.settings_chinese_simplified_btn);
        btnTraditionalChinese = (TextView) view.findViewById(R.id.settings_chinese_traditional_btn);
        btnEnglish = (TextView) view.findViewById(R.id.settings_english_btn);
        btnFrench = (TextView) view.findViewById(R.id.settings_french_btn);
        btnJapanese = (TextView) view.findViewById(R.id.settings_japanese_btn);
        btnKorean = (TextView) view.findViewById(R.id.settings_korean_btn);
        btnGerman = (TextView) view.findViewById(R.id.settings_german_btn);
        btnSpanish = (TextView) view.findViewById(R.id.settings_spanish_btn);
        btnRussian = (TextView) view.findViewById(R.id.settings_russian_btn);
        btnItalian = (TextView) view.findViewById(R.id.settings_italian_btn);
        btnCircle = (TextView) view.findViewById(R.id.settings_display_circle_btn);
        btnSquare = (TextView) view.findViewById(R.id.settings_display_square_btn);

        btnSimplifiedChinese.setOnClickListener(this);
        btnTraditionalChinese.setOnClickListener(this);
        btnEnglish.setOnClickListener(this);
        btnFrench.setOnClickListener(this);
        btnJapanese.setOnClickListener(this);
        btnKorean.setOnClickListener(this);
        btnGerman.setOnClickListener(this);
        btnSpanish.setOnClickListener(this);
        btnRussian.setOnClickListener(this);
        btnItalian.setOnClickListener(this);
        btnCircle.setOnClickListener(this);
        btnSquare.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Returns early when detached, since getResources and the dialog window below need a host
        // activity.
        if (getActivity() == null) {
            return;
        }
        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
            // Fallback size in raw pixels, used only if the orientation is neither landscape nor
            // portrait (for example undefined), since both branches below overwrite it.
            lp.width = 250;
            lp.height = 500;
            DisplayMetrics dm = getResources().getDisplayMetrics();
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape sizes the width from the screen height, e.g. heightPixels 1080 gives
                // 1080 * 4 / 5 = 864 px, and lets the height follow the content.
                lp.width = dm.heightPixels * 4 / 5;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Portrait takes 5/6 of the width and 4/5 of the height: on a 1080 x 1920 screen
                // that is 900 x 1536 px, and integer division drops any remainder.
                lp.width = dm.widthPixels * 5 / 6;
                lp.height = dm.heightPixels * 4 / 5;
            }
            lp.gravity = Gravity.CENTER;

            // The edited attributes only take effect once they are written back to the window.
            getDialog().getWindow().setAttributes(lp);
            // Tapping outside the sized window dismisses the dialog.
            getDialog().setCanceledOnTouchOutside(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing here rather than once at creation makes the highlights reflect the stored
        // preferences each time the dialog comes back to the foreground.
        initView();
    }

    /**
     * Marks the buttons that match the stored language flag and display mode, and hides the
     * display section for one device type; it only ever applies the pressed background and never
     * restores the normal one.
     */
    private void initView() {
        // Language flags: 0 simplified Chinese, 1 traditional Chinese, 2 English, 3 French,
        // 4 Japanese, 5 Korean, 6 German, 7 Russian, 8 Spanish, 9 Italian
        int defLanguageFlag = LocalUtil.getLocaleLanguage(getActivity());
        // The stored flag wins, and the locale-derived flag is only the default when
        // "key_language_flag" has never been saved. A value outside 0 to 9 highlights no language
        // button.
        int sharedLanguageFlag = PreferencesHelper.getSharedPreferences(getActivity().getApplicationContext()).getInt("key_language_flag", defLanguageFlag);
        if (sharedLanguageFlag == 0) {
            btnSimplifiedChinese.setBackgroundResource(R.mipmap.settings_background_press);
        } else if (sharedLanguageFlag == 1) {
            btnTraditionalChinese.setBackgroundResource(R.mipmap.settings_background_press);
        } else if (sharedLanguageFlag == 2) {
            btnEnglish.setBackgroundResource(R.mipmap.settings_background_press);
        } else if (sharedLanguageFlag == 3) {
            btnFrench.setBackgroundResource(R.mipmap.settings_background_press);
        } else if (sharedLanguageFlag == 4) {
            btnJapanese.setBackgroundResource(R.mipmap.settings_background_press);
        } else if (sharedLanguageFlag == 5) {
            btnKorean.setBackgroundResource(R.mipmap.settings_background_press);
        } else if (sharedLanguageFlag == 6) {
            btnGerman.setBackgroundResource(R.mipmap.settings_background_press);
        } else if (sharedLanguageFlag == 8) {
            btnSpanish.setBackgroundResource(R.mipmap.settings_background_press);
        } else if (sharedLanguageFlag == 7) {
            btnRussian.setBackgroundResource(R.mipmap.settings_background_press);
        } else if (sharedLanguageFlag == 9) {
            btnItalian.setBackgroundResource(R.mipmap.settings_background_press);
        }

        // Display mode: 0 circle, 1 square
        int displayMode = PreferencesHelper.getSharedPreferences(getActivity().getApplicationContext()).getInt("DISPLAY_MODE_KEY", 1);
        // A missing "DISPLAY_MODE_KEY" counts as 1, so square stays highlighted until the user
        // chooses circle.
        if (displayMode == 0) {
            btnCircle.setBackgroundResource(R.mipmap.settings_background_press);
        } else if (displayMode == 1) {
            btnSquare.setBackgroundResource(R.mipmap.settings_background_press);
        }

        // DEVICE_TYPE_KEY defaults to 0, and only the value 1 hides the display-mode buttons.
        int deviceType = PreferencesHelper.getSharedPreferences(getActivity().getApplicationContext()).getInt("DEVICE_TYPE_KEY", 0);
        if (deviceType == 1) {
            // INVISIBLE rather than GONE, so the hidden section still takes up its space in the
            // layout.
            layoutDisplay.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Language buttons switch the locale and display buttons toggle the mode; clicking the option
     * that is already selected does nothing.
     */
    @Override
    public void onClick(View v) {
        // Returns when detached, since every branch needs the activity for preferences and
        // broadcasts.
        if (v == null || getActivity() == null) {
            return;
        }
        // Reads the current flag the same way initView does, so an unsaved preference is compared
        // against the locale-derived default. For example, if the device locale maps to 2 and
        // nothing is saved, tapping English does nothing.
        int defLanguageFlag = LocalUtil.getLocaleLanguage(getActivity());
        int sharedLanguageFlag = PreferencesHelper.getSharedPreferences(getActivity().getApplicationContext()).getInt("key_language_flag", defLanguageFlag);
        switch (v.getId()) {
            case R.id.settings_chinese_simplified_btn:
                // Each language case follows the same order: apply the locale app-wide, persist
                // the flag, then broadcast the change; only the flag value differs between cases.
                if (sharedLanguageFlag != 0) {
                    Locale simplifiedLocale = LocalUtil.getLanguage(0);
                    // If LocalUtil returns no locale for the flag, nothing is applied, saved or
                    // broadcast, yet the button below still gets the pressed background.
                    if (simplifiedLocale != null) {
                        LocalUtil.setLanguage(getActivity().getApplicationContext(), simplifiedLocale);
                        PreferencesHelper.putIntValue(getActivity().getApplicationContext(), "key_language_flag", 0);
                        getActivity().sendBroadcast(new Intent("com.mitabex.cooleer_language_change"));
                    }
                    btnSimplifiedChinese.setBackgroundResource(R.mipmap.settings_background_press);
                }
                break;
            case R.id.settings_chinese_traditional_btn:
                if (sharedLanguageFlag != 1) {
                    Locale traditionalLocale = LocalUtil.getLanguage(1);
                    if (traditionalLocale != null) {
                        LocalUtil.setLanguage(getActivity().getApplicationContext(), traditionalLocale);
                        PreferencesHelper.putIntValue(getActivity().getApplicationContext(), "key_language_flag", 1);
                        getActivity().sendBroadcast(new Intent("com.mitabex.cooleer_language_change"));
                    }
                    btnTraditionalChinese.setBackgroundResource(R.mipmap.settings_background_press);
                }
                break;
            case R.id.settings_english_btn:
                if (sharedLanguageFlag != 2) {
                    Locale englishLocale = LocalUtil.getLanguage(2);
                    if (englishLocale != null) {
                        LocalUtil.setLanguage(getActivity().getApplicationContext(), englishLocale);
                        PreferencesHelper.putIntValue(getActivity().getApplicationContext(), "key_language_flag", 2);
                        getActivity().sendBroadcast(new Intent("com.mitabex.cooleer_language_change"));
                    }
                    btnEnglish.setBackgroundResource(R.mipmap.settings_background_press);
                }
                break;
            case R.id.settings_french_btn:
                if (sharedLanguageFlag != 3) {
                    Locale frenchLocale = LocalUtil.getLanguage(3);
                    if (frenchLocale != null) {
                        LocalUtil.setLanguage(getActivity().getApplicationContext(), frenchLocale);
                        PreferencesHelper.putIntValue(getActivity().getApplicationContext(), "key_language_flag", 3);
                        getActivity().sendBroadcast(new Intent("com.mitabex.cooleer_language_change"));
                    }
                    btnFrench.setBackgroundResource(R.mipmap.settings_background_press);
                }
                break;
            case R.id.settings_japanese_btn:
                if (sharedLanguageFlag != 4) {
                    Locale japaneseLocale = LocalUtil.getLanguage(4);
                    if (japaneseLocale != null) {
                        LocalUtil.setLanguage(getActivity().getApplicationContext(), japaneseLocale);
                        PreferencesHelper.putIntValue(getActivity().getApplicationContext(), "key_language_flag", 4);
                        getActivity().sendBroadcast(new Intent("com.mitabex.cooleer_language_change"));
                    }
                    btnJapanese.setBackgroundResource(R.mipmap.settings_background_press);
                }
                break;
            case R.id.settings_korean_btn:
                if (sharedLanguageFlag != 5) {
                    Locale koreanLocale = LocalUtil.getLanguage(5);
                    if (koreanLocale != null) {
                        LocalUtil.setLanguage(getActivity().getApplicationContext(), koreanLocale);
                        PreferencesHelper.putIntValue(getActivity().getApplicationContext(), "key_language_flag", 5);
                        getActivity().sendBroadcast(new Intent("com.mitabex.cooleer_language_change"));
                    }
                    btnKorean.setBackgroundResource(R.mipmap.settings_background_press);
                }
                break;
            case R.id.settings_german_btn:
                if (sharedLanguageFlag != 6) {
                    Locale germanLocale = LocalUtil.getLanguage(6);
                    if (germanLocale != null) {
                        LocalUtil.setLanguage(getActivity().getApplicationContext(), germanLocale);
                        PreferencesHelper.putIntValue(getActivity().getApplicationContext(), "key_language_flag", 6);
                        getActivity().sendBroadcast(new Intent("com.mitabex.cooleer_language_change"));
                    }
                    btnGerman.setBackgroundResource(R.mipmap.settings_background_press);
                }
                break;
            // Spanish uses flag 8, matching initView, even though its case comes before Russian's
            // flag 7.
            case R.id.settings_spanish_btn:
                if (sharedLanguageFlag != 8) {
                    Locale spanishLocale = LocalUtil.getLanguage(8);
                    if (spanishLocale != null) {
                        LocalUtil.setLanguage(getActivity().getApplicationContext(), spanishLocale);
                        PreferencesHelper.putIntValue(getActivity().getApplicationContext(), "key_language_flag", 8);
                        getActivity().sendBroadcast(new Intent("com.mitabex.cooleer_language_change"));
                    }
                    btnSpanish.setBackgroundResource(R.mipmap.settings_background_press);
                }
                break;
            case R.id.settings_russian_btn:
                if (sharedLanguageFlag != 7) {
                    Locale russianLocale = LocalUtil.getLanguage(7);
                    if (russianLocale != null) {
                        LocalUtil.setLanguage(getActivity().getApplicationContext(), russianLocale);
                        PreferencesHelper.putIntValue(getActivity().getApplicationContext(), "key_language_flag", 7);
                        getActivity().sendBroadcast(new Intent("com.mitabex.cooleer_language_change"));
                    }
                    btnRussian.setBackgroundResource(R.mipmap.settings_background_press);
                }
                break;
            case R.id.settings_italian_btn:
                if (sharedLanguageFlag != 9) {
                    Locale italianLocale = LocalUtil.getLanguage(9);
                    if (italianLocale != null) {
                        LocalUtil.setLanguage(getActivity().getApplicationContext(), italianLocale);
                        PreferencesHelper.putIntValue(getActivity().getApplicationContext(), "key_language_flag", 9);
                        getActivity().sendBroadcast(new Intent("com.mitabex.cooleer_language_change"));
                    }
                    btnItalian.setBackgroundResource(R.mipmap.settings_background_press);
                }
                break;
            // Display buttons reread "DISPLAY_MODE_KEY" with the same default of 1 that initView
            // uses.
            case R.id.settings_display_circle_btn:
                int displayMode = PreferencesHelper.getSharedPreferences(getActivity().getApplicationContext()).getInt("DISPLAY_MODE_KEY", 1);
                // Only switches from square (1) to circle (0); any other stored value leaves
                // everything unchanged.
                if (displayMode == 1) {
                    PreferencesHelper.putIntValue(getActivity().getApplicationContext(), "DISPLAY_MODE_KEY", 0);
                    btnCircle.setBackgroundResource(R.mipmap.settings_background_press);
                    // Unlike the language buttons, the display pair resets its partner's
                    // background, so exactly one display button looks pressed after a toggle.
                    btnSquare.setBackgroundResource(R.mipmap.settings_background);
                    // The display change reuses the language-change broadcast action, so one
                    // action covers both kinds of setting change.
                    getActivity().sendBroadcast(new Intent("com.mitabex.cooleer_language_change"));
                }
                break;
            case R.id.settings_display_square_btn:
                displayMode = PreferencesHelper.getSharedPreferences(getActivity().getApplicationContext()).getInt("DISPLAY_MODE_KEY", 1);
                // Mirror of the circle case: only a stored 0 switches back to square and flips
                // both backgrounds.
                if (displayMode == 0) {
                    PreferencesHelper.putIntValue(getActivity().getApplicationContext(), "DISPLAY_MODE_KEY", 1);
                    btnSquare.setBackgroundResource(R.mipmap.settings_background_press);
                    btnCircle.setBackgroundResource(R.mipmap.settings_background);
                    getActivity().sendBroadcast(new Intent("com.mitabex.cooleer_language_change"));
                }
                break;
        }
    }
}
