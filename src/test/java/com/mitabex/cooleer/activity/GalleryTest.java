/*
 * Tests the gallery screen on files the test writes into the app's photo and video folders. Each
 * file gets a chosen modification time, and the files are written before the gallery opens so its
 * listing can see them. The gallery is opened from the main activity's navigation menu. The click
 * and tap helpers run the looper for 100 ms after each click, so counts, titles and icons are
 * updated before the asserts. grid returns the RecyclerView of the tab on screen, which the tests
 * use to read item counts and to tap items by adapter position.
 */
package com.mitabex.cooleer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.mitabex.cooleer.AppHost;
import com.mitabex.cooleer.R;
import com.mitabex.cooleer.fragment.BrowseFileFragment;
import com.mitabex.cooleer.utils.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The gallery opened from the drawer: listing, edit mode, delete and back, on files the test makes. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private final AppHost host = new AppHost();
    /**
     * The application context gives the folder paths and the drawables that icons are compared
     * against.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void listsPhotosAndVideosNewestFirstAndOpensATappedFile() throws IOException {
        Activity gallery = openGallery();
        assertEquals(0, grid(gallery).getAdapter().getItemCount());
        // Back returns to the main activity, so the next openGallery reuses it instead of
        // launching again.
        host.back();

        File older = photo(1_000_000L);
        File newer = photo(2_000_000L);
        // The video has the largest time but lives in the video folder, so the photo tab is
        // expected to list only the two photos.
        File video = video(3_000_000L);
        gallery = openGallery();
        RecyclerView photos = grid(gallery);
        assertEquals(2, photos.getAdapter().getItemCount());
        // The thumbnail decoded from the 160x120 JPEG is expected to be a bitmap drawable.
        assertTrue(thumb(photos, 0).getDrawable() instanceof BitmapDrawable);

        gallery.findViewById(R.id.browse_video_btn).performClick();
        host.run(200);
        RecyclerView videos = grid(gallery);
        assertEquals(1, videos.getAdapter().getItemCount());
        assertTrue(thumb(videos, 0).getDrawable() != null);
        gallery.findViewById(R.id.browse_photo_btn).performClick();
        host.run(200);
        // Switching back must show the same RecyclerView instance, so the photo tab's fragment is
        // kept rather than made again.
        assertSame(photos, grid(gallery));
        assertEquals(2, photos.getAdapter().getItemCount());

        photos.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Peeking leaves the intent queued, so the started activity can be checked without running
        // the looper.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Position 0 must hold the photo with time 2_000_000, which confirms newest-first order.
        assertEquals(newer.getAbsolutePath(), view.getData().getPath());
        assertEquals("image/*", view.getType());
    }

    @Test
    public void editModeCountsSingleTapsAndSelectAllToggles() throws IOException {
        photo(1_000_000L);
        photo(2_000_000L);
        photo(3_000_000L);
        Activity gallery = openGallery();
        RecyclerView photos = grid(gallery);
        TextView title = gallery.findViewById(R.id.browse_file_center_tv);
        ImageView all = gallery.findViewById(R.id.browse_file_all_select_btn);

        click(gallery, R.id.browse_file_edit_btn);
        // The title counts selected files over all files, starting at 0/3 in edit mode.
        assertEquals("0/3", title.getText().toString());
        tap(photos, 0);
        assertEquals("1/3", title.getText().toString());
        tap(photos, 0);
        assertEquals("0/3", title.getText().toString());

        click(gallery, R.id.browse_file_all_select_btn);
        assertEquals("3/3", title.getText().toString());
        assertTrue(isIcon(all, R.drawable.drawable_all_select_yellow));
        click(gallery, R.id.browse_file_all_select_btn);
        assertEquals("0/3", title.getText().toString());
        assertTrue(isIcon(all, R.drawable.drawable_all_select));

        // Single taps that select every file turn the icon yellow, and ALL then clears them.
        tap(photos, 0);
        tap(photos, 1);
        tap(photos, 2);
        assertEquals("3/3", title.getText().toString());
        assertTrue(isIcon(all, R.drawable.drawable_all_select_yellow));
        tap(photos, 1);
        assertEquals("2/3", title.getText().toString());
        assertTrue(isIcon(all, R.drawable.drawable_all_select));
        // This reselects the second photo so all three are selected again. ALL then clears them,
        // so ALL deselects when everything is already selected.
        tap(photos, 1);
        click(gallery, R.id.browse_file_all_select_btn);
        assertEquals("0/3", title.getText().toString());
        assertTrue(isIcon(all, R.drawable.drawable_all_select));
    }

    @Test
    public void deleteRemovesSelectedFilesAndLeavesEditMode() throws IOException {
        File kept = photo(1_000_000L);
        File gone = photo(2_000_000L);
        File video = video(3_000_000L);
        Activity gallery = openGallery();
        RecyclerView photos = grid(gallery);
        // Once visited, the hidden video tab stays resumed: only the tab on screen must answer.
        click(gallery, R.id.browse_video_btn);
        // Visiting the video tab and coming back leaves two resumed tabs, of which only the photo
        // tab is on screen.
        click(gallery, R.id.browse_photo_btn);

        click(gallery, R.id.browse_file_edit_btn);
        assertEquals("0/2", ((TextView) gallery.findViewById(R.id.browse_file_center_tv)).getText().toString());
        tap(photos, 0);
        click(gallery, R.id.browse_file_delete_file_btn);
        // Position 0 is the newest photo (time 2_000_000), so only it is deleted. The older photo
        // and the video remain.
        assertFalse(gone.exists());
        assertTrue(kept.exists());
        assertTrue(video.exists());
        assertEquals(1, photos.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.browse_file_edit_btn).getVisibility());
        assertEquals(View.GONE, gallery.findViewById(R.id.browse_file_edit_mode).getVisibility());
        assertEquals(View.GONE, gallery.findViewById(R.id.browse_file_center_tv).getVisibility());
        // Deleting leaves the gallery open in front and returns it to its normal, non-edit state.
        assertSame(gallery, host.front());
    }

    @Test
    public void backLeavesEditModeThenClosesTheGallery() throws IOException {
        photo(1_000_000L);
        photo(2_000_000L);
        Activity gallery = openGallery();
        RecyclerView photos = grid(gallery);

        click(gallery, R.id.browse_file_edit_btn);
        tap(photos, 0);
        click(gallery, R.id.browse_select_back);
        assertSame(gallery, host.front());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.browse_file_edit_btn).getVisibility());
        assertFalse(photos.findViewHolderForAdapterPosition(0).itemView.isSelected());
        click(gallery, R.id.browse_file_edit_btn);
        // Leaving edit mode cleared the earlier selection, so entering again starts at 0/2.
        assertEquals("0/2", ((TextView) gallery.findViewById(R.id.browse_file_center_tv)).getText().toString());

        click(gallery, R.id.browse_select_back);
        click(gallery, R.id.browse_select_back);
        // The first back leaves edit mode and the second closes the gallery.
        assertTrue(host.front() instanceof MainActivity);
    }

    private Activity openGallery() {
        // Reuses the main activity if one is in front; otherwise the app is launched first.
        MainActivity main = (MainActivity) (host.front() == null ? host.launch() : host.front());
        NavigationView navigation = main.findViewById(R.id.main_navigation);
        // Calls the navigation listener directly instead of opening the drawer and clicking the
        // item.
        main.onNavigationItemSelected(navigation.getMenu().findItem(R.id.navigation_gallery));
        // Running the looper lets the host follow the started gallery activity onto its stack.
        Activity gallery = host.run(300);
        assertTrue(gallery instanceof BrowseFileActivity);
        return gallery;
    }

    /** The grid of the tab on screen. */
    private static RecyclerView grid(Activity gallery) {
        for (Fragment fragment : ((FragmentActivity) gallery).getSupportFragmentManager().getFragments()) {
            // Hidden tabs stay in the fragment manager, so the one that is not hidden is the tab
            // on screen. Null is returned when there is none.
            if (fragment instanceof BrowseFileFragment && !fragment.isHidden()) {
                return fragment.getView().findViewById(R.id.browse_file_recycler_view);
            }
        }
        return null;
    }

    private static ImageView thumb(RecyclerView grid, int position) {
        // The item must already be laid out; otherwise the view holder is null and this throws.
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_browse_file_thumb);
    }

    private void tap(RecyclerView grid, int position) {
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.run(100);
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.run(100);
    }

    private boolean isIcon(ImageView view, int drawable) {
        // Drawables loaded from one resource share a ConstantState, so comparing states tells
        // which icon is set without comparing pixels.
        return view.getDrawable().getConstantState() == app.getDrawable(drawable).getConstantState();
    }

    private File photo(long time) throws IOException {
        // The name is built from the time, for example IMG_1000000.jpg for 1_000_000.
        File file = new File(AppUtils.getPhotoPath(app), "IMG_" + time + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // Setting the modification time ties the expected order to the given value, not to when
        // the test wrote the file.
        file.setLastModified(time);
        return file;
    }

    private File video(long time) throws IOException {
        File file = new File(AppUtils.getVideoPath(app), "VID_" + time + ".mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only the file's presence in the video folder matters, so 64 zero bytes are enough
            // for it to be listed.
            out.write(new byte[64]);
        }
        file.setLastModified(time);
        return file;
    }
}
