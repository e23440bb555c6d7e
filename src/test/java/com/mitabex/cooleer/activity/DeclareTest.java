/*
 * Tests the first-start declaration dialog and DeclareActivity by driving the real launcher
 * activity through AppHost. The agreement flag is read back from shared preferences. Two tests
 * close the host and launch again in the middle, to check what the saved flag does on the next
 * start. links asserts that a text view holds exactly two clickable spans covering the expected
 * phrases, and returns them in that order so the tests can click each one.
 */
package com.mitabex.cooleer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.mitabex.cooleer.AppHost;
import com.mitabex.cooleer.R;
import com.mitabex.cooleer.utils.PreferencesHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The declaration dialog of the first start, and DeclareActivity. */
@RunWith(RobolectricTestRunner.class)
public class DeclareTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty activity stack.
     */
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        // Tests that relaunch mid-way leave a second launched activity on the stack, and this call
        // closes it.
        host.close();
    }

    private static DialogFragment declareDialog(Activity main) {
        // The dialog is looked up by tag on the platform fragment manager, which returns null when
        // no such fragment was added.
        return (DialogFragment) main.getFragmentManager().findFragmentByTag("dialog_declare");
    }

    /** The two link spans of a text view, each with the phrase it covers. */
    private static ClickableSpan[] links(TextView view, String first, String second) {
        Spanned text = (Spanned) view.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, spans.length);
        String[] phrases = {first, second};
        for (int i = 0; i < 2; i++) {
            // Spans are expected in text order: the first covers the first phrase, the second the
            // second.
            assertEquals(phrases[i], text.subSequence(text.getSpanStart(spans[i]), text.getSpanEnd(spans[i])).toString());
        }
        return spans;
    }

    private static boolean agreed(Activity activity) {
        // Defaults to false, so a fresh start with no saved value reads as not agreed.
        return PreferencesHelper.getSharedPreferences(activity).getBoolean("declare_agree_share_key", false);
    }

    @Test
    public void firstStartShowsDeclarationUntilAgreed() {
        Activity main = host.launch();
        DialogFragment fragment = declareDialog(main);
        Dialog dialog = fragment.getDialog();
        assertTrue(dialog.isShowing());
        // neither back nor a tap outside closes it
        dialog.onBackPressed();
        // An ACTION_OUTSIDE event at (-10, -10) is a touch outside the dialog window.
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -10, -10, 0));
        host.run(100);
        assertTrue(dialog.isShowing());

        TextView content = fragment.getView().findViewById(R.id.dialog_declare_tv_content);
        ClickableSpan[] spans = links(content, "User Agreement", "Privacy Policy");
        for (ClickableSpan span : spans) {
            span.onClick(content);
            // Each link opens DeclareActivity, and back must return to the same main instance with
            // the dialog still up.
            assertTrue(host.run(100) instanceof DeclareActivity);
            assertEquals(main, host.back());
        }
        assertTrue(dialog.isShowing());

        fragment.getView().findViewById(R.id.dialog_declare_tv_agree).performClick();
        host.run(100);
        assertFalse(dialog.isShowing());
        assertTrue(agreed(main));
        host.close();
        // The relaunch reads the saved flag, so after agreeing no dialog fragment is added.
        assertNull(declareDialog(host.launch()));
    }

    @Test
    public void disagreeOnlyClosesTheDialog() {
        Activity main = host.launch();
        DialogFragment fragment = declareDialog(main);
        fragment.getView().findViewById(R.id.dialog_declare_tv_disagree).performClick();
        host.run(100);
        // The dialog may already be gone after dismissal, so a null dialog counts as closed.
        assertFalse(fragment.getDialog() != null && fragment.getDialog().isShowing());
        assertFalse(agreed(main));
        host.close();
        // Disagreeing saves nothing, so the next start shows the dialog again.
        assertTrue(declareDialog(host.launch()).getDialog().isShowing());
    }

    private void checkDeclareActivity(Activity main, String agreement, String policy, String pageLanguage) {
        SettingsTest.openDrawerItem(main, R.id.navigation_privacy_policy);
        Activity declare = host.run(100);
        assertTrue(declare instanceof DeclareActivity);
        TextView text = declare.findViewById(R.id.declare_tv);
        View layout = declare.findViewById(R.id.layout_declare);
        WebView web = declare.findViewById(R.id.declare_privacy_policy_webview);
        ClickableSpan[] spans = links(text, agreement, policy);
        String[] pages = {"user_agreement_", "privacy_policy_"};
        for (int i = 0; i < 2; i++) {
            spans[i].onClick(text);
            assertEquals(View.GONE, layout.getVisibility());
            assertEquals(View.VISIBLE, web.getVisibility());
            assertEquals("file:///android_asset/" + pages[i] + pageLanguage + ".html", shadowOf(web).getLastLoadedUrl());
            // back returns from the page to the text
            declare.findViewById(R.id.declare_back_btn).performClick();
            assertEquals(View.VISIBLE, layout.getVisibility());
            assertEquals(View.GONE, web.getVisibility());
        }
        assertEquals(main, host.back());
    }

    @Test
    public void declareActivityOpensEnglishPagesFromItsLinks() {
        checkDeclareActivity(host.launch(), "User Agreement", "Privacy Policy", "english");
    }

    @Test
    public void declareActivityOpensChinesePagesForTheChineseFlags() {
        Activity main = host.launch();
        SettingsTest.openSettings(host, main).findViewById(R.id.settings_chinese_traditional_btn).performClick();
        // Changing the language is expected to remake the main activity, so the new front activity
        // is taken after the looper runs.
        main = host.run(200);
        checkDeclareActivity(main, "使用條款", "隱私政策", "chinese");
    }
}
