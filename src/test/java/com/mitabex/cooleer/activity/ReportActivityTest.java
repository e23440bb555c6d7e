/*
 * Checks the skin-test report list, which is opened from the home drawer's report item. That item
 * must be visible once id 250 is known. The first test runs two detections over the native channel
 * and confirms two SkinItems rows in LitePal. It then checks that the list shows them, that
 * tapping a row opens its detail, and that the list is unchanged after the host closes and the
 * Application is created again. The second test saves three records directly, with scores on both
 * sides of each band, and checks the degree texts on each detail screen. Both run on a 360 by 800
 * dp screen.
 */
package com.mitabex.cooleer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Menu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.mitabex.camera.CameraStandIn;
import com.mitabex.cooleer.AppHost;
import com.mitabex.cooleer.R;
import com.mitabex.cooleer.bean.SkinItems;
import com.mitabex.cooleer.utils.PreferencesHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ReportActivityTest {
    private final AppHost host = new AppHost();
    /**
     * Only the first test sets `camera`; elsewhere it stays null, hence the check in `tearDown`.
     */
    private CameraStandIn camera;

    @After
    public void tearDown() {
        if (camera != null) camera.stop();
        host.close();
    }

    /** Opens the reports through the home screen's report menu item, which must be shown. */
    private Activity openReports() {
        // Reads the menu of whatever activity is in front, so callers must have main there. The
        // visibility assertion fails early if the stored device state hides the item.
        Menu menu = ((NavigationView) host.front().findViewById(R.id.main_navigation)).getMenu();
        assertTrue(menu.findItem(R.id.navigation_report).isVisible());
        menu.performIdentifierAction(R.id.navigation_report, 0);
        assertTrue(host.run(300) instanceof ReportActivity);
        return host.front();
    }

    /** The title, then per record its number, date and the five scores under their names. */
    private static List<String> reportTexts(Activity a, List<SkinItems> items) {
        // Expected texts in screen order: the title once, then twelve strings per record. These
        // are the number, the date, then a label and a value for each of total, oil, sensitive,
        // blackhead and stains; each value becomes a string by concatenation with "", so 72 gives
        // "72".
        List<String> texts = new ArrayList<>(Collections.singletonList(a.getString(R.string.report_title)));
        for (SkinItems item : items) {
            texts.addAll(Arrays.asList(item.getNumber(), item.getDate(), a.getString(R.string.text_score), "" + item.getPointTotal(),
                    a.getString(R.string.text_oil), "" + item.getPointOil(), a.getString(R.string.text_sensitive), "" + item.getPointSensitive(),
                    a.getString(R.string.text_blackhead), "" + item.getPointBlackhead(), a.getString(R.string.text_stains), "" + item.getPointStains()));
        }
        return texts;
    }

    @Test
    public void reportsListSavedTestsAndSurviveRestart() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Uses a 16x16 frame here, smaller than the 160x120 frame of the other tests.
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        camera = new CameraStandIn(Collections.singletonList(jpeg.toByteArray()));
        camera.setDeviceId(250);
        Activity main = host.launch();
        camera.startNative();
        // One second of steps lets id 250 arrive over the native channel before start is pressed,
        // so start opens SkinActivity.
        host.run(1000);
        main.findViewById(R.id.main_start_btn).performClick();
        // Each round starts a detection and polls up to 100 steps of 100 ms until
        // DetectionActivity is in front, then goes back to SkinActivity. Two rounds should save
        // two records, and the back after the loop returns to main.
        for (int i = 0; i < 2; i++) {
            assertTrue(host.run(500) instanceof SkinActivity);
            SkinActivityTest.click(host.front(), R.string.text_skin_detection);
            for (int t = 0; t < 100 && !(host.front() instanceof DetectionActivity); t++) host.run(100);
            host.back();
        }
        host.back();
        List<SkinItems> items = LitePal.findAll(SkinItems.class);
        // The expected texts come from the saved rows themselves, so they match whatever numbers
        // and dates the app generated.
        assertEquals(2, items.size());
        Activity reports = openReports();
        assertEquals(reportTexts(reports, items), AppHost.texts(reports));
        ((RecyclerView) reports.findViewById(R.id.report_recycler_view)).getChildAt(1).performClick();
        // Tapping row index 1 must open the detail of `items.get(1)`, so the list keeps the order
        // of `findAll`.
        Activity detection = host.run(300);
        assertEquals(items.get(1).getNumber(), ((TextView) detection.findViewById(R.id.detection_test_results_tv)).getText().toString());

        // the app stops and starts again (its Application too): the records come back from the database
        camera.stop();
        host.close();
        RuntimeEnvironment.getApplication().onCreate();
        host.launch();
        reports = openReports();
        assertEquals(reportTexts(reports, items), AppHost.texts(reports));
    }

    private static void save(int total, int sensitive, int stains, int blackhead) {
        SkinItems item = new SkinItems();
        // The number is "NO." plus the total, for example "NO.64". Date and oil stay unset, since
        // the detail checks don't read them.
        item.setNumber("NO." + total);
        item.setPointTotal(total);
        item.setPointSensitive(sensitive);
        item.setPointStains(stains);
        item.setPointBlackhead(blackhead);
        item.save();
    }

    @Test
    public void detectionDegreesFollowTheBands() {
        // composite below 65 / 65-74 / 75 and up; sub-scores slight from 70 (acne from blackheads)
        save(64, 70, 69, 70);
        save(65, 69, 70, 69);
        save(75, 70, 69, 70);
        // Storing id 250 before launch makes the report item visible without any camera
        // connection.
        PreferencesHelper.putIntValue(RuntimeEnvironment.getApplication(), "DEVICE_TYPE_ID", 250);
        host.launch();
        Activity a = openReports();
        int[] bands = {R.string.detection_skin_composite_score_slight, R.string.detection_skin_composite_score_moderate,
                R.string.detection_skin_composite_score_severe};
        String slight = a.getString(R.string.detection_skin_slight), moderate = a.getString(R.string.detection_skin_moderate);
        // Row i is the i-th saved record. For i=0 (64; sensitive 70, stains 69, blackhead 70) the
        // degrees are slight, moderate, slight under the slight composite band. For i=1 (65; 69,
        // 70, 69) they are moderate, slight, moderate under the moderate band. For i=2 (75) they
        // are as for i=0, under the severe band.
        for (int i = 0; i < 3; i++) {
            ((RecyclerView) a.findViewById(R.id.report_recycler_view)).getChildAt(i).performClick();
            // back, title, number, then name, degree and text of: composite, sensitive, stains, acne
            List<String> texts = AppHost.texts(host.run(300));
            // Each block is name, degree, text, so with back, title and number at 0 to 2, the
            // composite degree is at 4 and shows the score plus the point suffix. The composite
            // text at 5 shows the band, and the degrees of sensitive, stains and acne sit at 7, 10
            // and 13.
            assertEquals(Arrays.asList(new int[]{64, 65, 75}[i] + a.getString(R.string.detection_view_report_point), a.getString(bands[i]),
                    i == 1 ? moderate : slight, i == 1 ? slight : moderate, i == 1 ? moderate : slight),
                    Arrays.asList(texts.get(4), texts.get(5), texts.get(7), texts.get(10), texts.get(13)));
            host.back();
        }
    }
}
