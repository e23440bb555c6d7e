/*
 * Robolectric tests open InstructionActivity from the drawer's help item and check its ViewPager
 * pages. The screen-size qualifier decides between the large and small image sets and the page
 * count, and the ear device gives two pages. The bottom dots mark only the current page. The FAQ
 * screen, reached for a device 90 camera, expands a tapped question into its answer. Two tests use
 * no camera, so tearDown stops one only if it was made.
 */
package com.mitabex.cooleer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.mitabex.camera.CameraStandIn;
import com.mitabex.cooleer.AppHost;
import com.mitabex.cooleer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

/** The instructions from the drawer's help, and the FAQ of device 90. */
@RunWith(RobolectricTestRunner.class)
public class InstructionTest {
    private final AppHost host = new AppHost();
    private CameraStandIn camera;

    @After
    public void tearDown() {
        if (camera != null) {
            camera.stop();
        }
        host.close();
    }

    /**
     * Opens help through SettingsTest's drawer helper, runs the app 100 ms and fails unless
     * InstructionActivity is in front.
     */
    private Activity openHelp(Activity main) {
        SettingsTest.openDrawerItem(main, R.id.navigation_help);
        Activity help = host.run(100);
        assertTrue(help instanceof InstructionActivity);
        return help;
    }

    /**
     * Gives the drawable resource of the first attached page's image, which is page 0 while the
     * pager is at its start.
     */
    private static int firstPage(Activity help) {
        ViewPager pager = help.findViewById(R.id.instructions_view_pager);
        return SettingsTest.resId(((ImageView) pager.getChildAt(0).findViewById(R.id.iv_image)).getDrawable());
    }

    /**
     * Gives the background resource of the dot at this index in the bottom layout.
     */
    private static int dot(Activity help, int index) {
        ViewGroup dots = help.findViewById(R.id.instructions_bottom_layout);
        return SettingsTest.resId(dots.getChildAt(index).getBackground());
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void helpShowsThreeLargePagesWhoseDotsFollowThePage() {
        Activity help = openHelp(host.launch());
        ViewPager pager = help.findViewById(R.id.instructions_view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((ViewGroup) help.findViewById(R.id.instructions_bottom_layout)).getChildCount());
        assertEquals(R.mipmap.instruction_noise_page_01_large, firstPage(help));
        assertEquals(R.mipmap.icon_instrucions_bottom_read, dot(help, 0));
        // Moving to the last page must mark dot 2 only; dots 0 and 1 go back to the plain image.
        pager.setCurrentItem(2);
        host.run(100);
        assertEquals(R.mipmap.icon_instrucions_bottom, dot(help, 0));
        assertEquals(R.mipmap.icon_instrucions_bottom, dot(help, 1));
        assertEquals(R.mipmap.icon_instrucions_bottom_read, dot(help, 2));
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void earShowsTwoPagesOfTheSmallSetOnAWideScreen() {
        Activity main = host.launch();
        // Choosing the ear device before opening help gives the small two-page set, even on a
        // 480dp-wide screen.
        main.findViewById(R.id.navigation_header_device_ear_btn).performClick();
        Activity help = openHelp(main);
        assertEquals(2, ((ViewPager) help.findViewById(R.id.instructions_view_pager)).getAdapter().getCount());
        assertEquals(R.mipmap.instruction_ear_page_01, firstPage(help));
    }

    @Test
    public void device90QuestionsOpenToTheirAnswers() throws Exception {
        camera = new CameraStandIn(Collections.singletonList(SettingsTest.jpeg()));
        camera.setDeviceId(90);
        Activity main = host.launch();
        // The camera starts sending over UDP only after launch.
        camera.startUdp();
        View question = main.findViewById(R.id.main_question_tv);
        // Polls for at most 4 s of wall-clock time, not app time, in 100 ms runs; it does not fail
        // on timeout, so the click below is tried anyway.
        long end = System.currentTimeMillis() + 4000;
        while (question.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            host.run(100);
        }
        question.performClick();
        Activity faq = host.run(100);
        assertTrue(faq instanceof QuestionActivity);
        String[] titles = faq.getResources().getStringArray(R.array.question_titles);
        String[] answers = faq.getResources().getStringArray(R.array.question_answers);
        RecyclerView list = faq.findViewById(R.id.question_recycler_view);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        // Tapping the second question inserts one row for its answer, so the count becomes the
        // number of titles plus one.
        list.getChildAt(1).performClick();
        host.run(500);
        assertEquals(titles.length + 1, list.getAdapter().getItemCount());
        assertTrue(AppHost.texts(faq).contains(answers[1]));
    }
}
