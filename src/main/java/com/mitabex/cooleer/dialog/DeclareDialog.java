/*
 * Shows the privacy declaration as a centered dialog whose body text carries two tappable, colored
 * links, both opening DeclareActivity. onCreateView inflates the layout and wires the two buttons;
 * onActivityCreated then builds the linked text and sizes the window from the screen width. Link
 * positions are hard-coded character ranges chosen by the stored language flag, so they must match
 * the localized string. Agreeing records a boolean preference and notifies the optional
 * OnPrivacyAgreeListener before closing; disagreeing only closes.
 */
package com.mitabex.cooleer.dialog;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitabex.cooleer.R;
import com.mitabex.cooleer.activity.DeclareActivity;
import com.mitabex.cooleer.base.BaseDialogFragment;
import com.mitabex.cooleer.utils.LocalUtil;
import com.mitabex.cooleer.utils.PreferencesHelper;

public class DeclareDialog extends BaseDialogFragment implements View.OnClickListener{

    private TextView tvDisagree;
    private TextView tvAgree;
    private TextView tvContent;

    /**
     * Optional; when null, agreeing still stores the preference and dismisses, just with no
     * callback.
     */
    private OnPrivacyAgreeListener onPrivacyAgreeListener;

    public DeclareDialog () {

    }

    public void setOnPrivacyAgreeListener(OnPrivacyAgreeListener onPrivacyAgreeListener) {
        this.onPrivacyAgreeListener = onPrivacyAgreeListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_declare, container, false);

        if (this.getDialog() != null) {

            // Must happen before the dialog's content view is set, which DialogFragment does after
            // onCreateView returns; requesting a window feature after that throws.
            this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        tvDisagree = (TextView) view.findViewById(R.id.dialog_declare_tv_disagree);
        tvAgree = (TextView) view.findViewById(R.id.dialog_declare_tv_agree);
        tvContent = (TextView) view.findViewById(R.id.dialog_declare_tv_content);

        tvDisagree.setOnClickListener(this);
        tvAgree.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without an activity, dialog or window there is nothing to size, so the method returns
        // early and the links are never built either.
        if (getActivity() == null || getDialog() == null || getDialog().getWindow() == null) return;

        initTextView();

        WindowManager.LayoutParams lp = this.getDialog().getWindow().getAttributes();
        lp.width = 250;
        lp.height = 350;

        DisplayMetrics dm = getResources().getDisplayMetrics();

        // Width is four fifths of the screen width and height equals the full screen width, e.g. a
        // 1080-pixel-wide screen gives an 864 by 1080 window.
        lp.width = dm.widthPixels * 4 / 5;
        lp.height = dm.widthPixels;
        lp.gravity = Gravity.CENTER;

        this.getDialog().getWindow().setAttributes(lp);

        this.getDialog().setCanceledOnTouchOutside(true);
        getDialog().setCancelable(false);
    }

    private void initTextView() {

        // Fallback used when no language flag has been saved under key_language_flag.
        int tempLanguage = LocalUtil.getLocaleLanguage(getActivity());
        int currentLanguageFlag = PreferencesHelper.getSharedPreferences(getActivity().getApplicationContext()).getInt("key_language_flag", tempLanguage);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(getString(R.string.dialog_string_declare_content));
        // Link offsets depend on the language of the declaration text
        int startLiteToService;
        int endLiteToService;
        int startLiteToPrivacy;
        int endLiteToPrivacy;
        // Flags 0 and 1 share one range set, and any flag not listed here falls to the final else.
        // Each end offset must not exceed the string length, or setSpan throws
        // IndexOutOfBoundsException.
        if (currentLanguageFlag == 0 || currentLanguageFlag == 1) {
            startLiteToService = 64;
            endLiteToService = 68;
            startLiteToPrivacy = 71;
            endLiteToPrivacy = 75;
        } else if (currentLanguageFlag == 3) {
            startLiteToService = 265;
            endLiteToService = 289;
            startLiteToPrivacy = 293;
            endLiteToPrivacy = 322;
        } else if (currentLanguageFlag == 6) {
            startLiteToService = 294;
            endLiteToService = 318;
            startLiteToPrivacy = 323;
            endLiteToPrivacy = 346;
        } else if (currentLanguageFlag == 4) {
            startLiteToService = 86;
            endLiteToService = 92;
            startLiteToPrivacy = 93;
            endLiteToPrivacy = 103;
        } else if (currentLanguageFlag == 8) {
            startLiteToService = 75;
            endLiteToService = 93;
            startLiteToPrivacy = 101;
            endLiteToPrivacy = 123;
        } else if (currentLanguageFlag == 7) {
            startLiteToService = 64;
            endLiteToService = 92;
            startLiteToPrivacy = 97;
            endLiteToPrivacy = 124;
        } else if (currentLanguageFlag == 5) {
            startLiteToService = 82;
            endLiteToService = 88;
            startLiteToPrivacy = 91;
            endLiteToPrivacy = 103;
        } else if (currentLanguageFlag == 9) {
            startLiteToService = 265;
            endLiteToService = 280;
            startLiteToPrivacy = 288;
            endLiteToPrivacy = 310;
        } else {
            startLiteToService = 205;
            endLiteToService = 219;
            startLiteToPrivacy = 224;
            endLiteToPrivacy = 238;
        }

        // Both spans open the same DeclareActivity, so the service and privacy links lead to one
        // screen.
        ClickableSpan clickableSpanLiteToService = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                //点击事件
                startActivity(new Intent(getActivity(), DeclareActivity.class));
            }
        };

        ClickableSpan clickableSpanLiteToPrivacy = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                startActivity(new Intent(getActivity(), DeclareActivity.class));
            }
        };

        // SPAN_EXCLUSIVE_EXCLUSIVE keeps each span from growing if text is later inserted right at
        // its edges.
        spannableStringBuilder.setSpan(clickableSpanLiteToService, startLiteToService, endLiteToService, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(clickableSpanLiteToPrivacy, startLiteToPrivacy, endLiteToPrivacy, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvContent.setText(spannableStringBuilder);

        // The color spans reuse the exact link ranges, so the tappable words are the ones drawn in
        // the link color.
        ForegroundColorSpan mForeColorLiteToService = new ForegroundColorSpan(Color.parseColor("#303F9F"));
        ForegroundColorSpan mForeColorLiteToPrivacy = new ForegroundColorSpan(Color.parseColor("#303F9F"));
        spannableStringBuilder.setSpan(mForeColorLiteToService, startLiteToService, endLiteToService, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(mForeColorLiteToPrivacy, startLiteToPrivacy, endLiteToPrivacy, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());//must, otherwise not work
        // Set again so the view shows the builder with all four spans, after the movement method
        // is in place.
        tvContent.setText(spannableStringBuilder);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View view) {

        // Returning when the fragment is detached leaves the dialog open, since dismiss is never
        // reached.
        if (view == null || getActivity() == null) return;

        switch (view.getId()) {

            // Disagree closes the dialog without writing any preference, so the agreement flag
            // keeps whatever value it had.
            case R.id.dialog_declare_tv_disagree:

                dismiss();
                break;
            case R.id.dialog_declare_tv_agree:

                // Saved before the callback runs, so a listener that reads declare_agree_share_key
                // already sees true.
                PreferencesHelper.putBooleanValue(getActivity().getApplicationContext(), "declare_agree_share_key", true);

                if (onPrivacyAgreeListener != null) {
                    onPrivacyAgreeListener.onAgree();
                }

                dismiss();
                break;
        }
    }

    /**
     * Implemented by the host to continue once the user agrees; called once per agree tap, before
     * dismiss.
     */
    public interface OnPrivacyAgreeListener{

        void onAgree();
    }
}
