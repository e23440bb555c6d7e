package com.mitabex.cooleer.fragment;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mitabex.cooleer.R;
import com.mitabex.cooleer.base.BaseFragment;
import com.mitabex.cooleer.utils.AppUtils;
import com.mitabex.cooleer.utils.Dbug;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Grid of the saved photos or videos ("key_file_name"), newest first. Outside edit mode a tap
 * opens the file in a viewer; in edit mode a tap selects or unselects it. BrowseSelectFragment
 * drives the edit mode by broadcast, and this fragment answers by broadcast too.
 */
public class BrowseFileFragment extends BaseFragment {

    private static final String TAG = "BrowseFileFragment";
    private static final int THUMB_SIZE = 200;   // px, the smallest side a thumbnail is decoded to

    private final List<File> fileList = new ArrayList<>();
    private final List<File> selectList = new ArrayList<>();
    private FileAdapter mAdapter;
    private boolean isPhoto = true;
    private boolean isEditMode = false;
    private BroadcastReceiver mReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_browse_file, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.browse_file_recycler_view);
        // Three thumbnails per row.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        mAdapter = new FileAdapter();
        recyclerView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getBundle();
        if (bundle != null) {
            // The tab names are localized, so they are compared with the same strings.
            isPhoto = !getString(R.string.local_mode_video).equals(bundle.getString("key_file_name"));
        }
        // Runs after onCreateView, so mAdapter exists when loadFiles notifies it. Without a
        // bundle, the photo folder is shown.
        loadFiles();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver on each resume, paired with unregisterReceiver in onPause, so only one is
        // registered at a time.
        mReceiver = new BrowseFileReceiver();
        IntentFilter intentFilter = new IntentFilter("com.mitabex.cooleer_file_edit");
        intentFilter.addAction("com.mitabex.cooleer_file_edit_release");
        intentFilter.addAction("com.mitabex.cooleer_file_all");
        intentFilter.addAction("com.mitabex.cooleer_file_delete");
        getActivity().getApplicationContext().registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getApplicationContext().unregisterReceiver(mReceiver);
    }

    private void loadFiles() {
        String dir = isPhoto ? AppUtils.getPhotoPath(getActivity()) : AppUtils.getVideoPath(getActivity());
        fileList.clear();
        // null when the folder is missing or unreadable, which leaves the grid empty. Folders
        // inside it are skipped.
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) fileList.add(file);
            }
        }
        Collections.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Swapped arguments give descending times, so the newest file comes first.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        mAdapter.notifyDataSetChanged();
    }

    private void onItemClick(int position) {
        File file = fileList.get(position);
        if (!isEditMode) {
            openFile(file);
            return;
        }
        // Kept so that "all" is sent only when the all-selected state flips. Example: with 3 files
        // and 2 selected, tapping the third sends true, and tapping it again sends false.
        boolean wasAllSelected = isAllSelected();
        // remove() returns false when the file was not selected, so the tap adds it.
        if (!selectList.remove(file)) selectList.add(file);
        mAdapter.notifyItemChanged(position);
        sendUpdateTitle();
        if (wasAllSelected != isAllSelected()) {
            Intent intent = new Intent("com.mitabex.cooleer_select_file_all");
            intent.putExtra("file_select_all", isAllSelected());
            getActivity().sendBroadcast(intent);
        }
    }

    private boolean isAllSelected() {
        // An empty grid never counts as all selected.
        return !fileList.isEmpty() && selectList.size() == fileList.size();
    }

    private void openFile(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), isPhoto ? "image/*" : "video/*");
        // From Android 7 a file:// Uri sent to another app ends the app unless the VM policy
        // lets it pass.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Dbug.w(TAG, "no viewer for " + file);
        }
    }

    /**
     * Deletes the selected files from the disk and the grid, then asks BrowseSelectFragment to
     * leave edit mode. Nothing selected, nothing happens.
     */
    private void deleteSelected() {
        if (!isEditMode || selectList.isEmpty()) return;
        for (File file : selectList) {
            // A file that fails to delete stays in the grid, though it is unselected.
            if (file.delete()) fileList.remove(file);
        }
        selectList.clear();
        mAdapter.notifyDataSetChanged();
        sendUpdateTitle();
        // BrowseSelectFragment leaves edit mode on this. It is sent even when some deletes failed.
        getActivity().sendBroadcast(new Intent("com.mitabex.cooleer_select_back"));
    }

    private void sendUpdateTitle() {
        Intent intent = new Intent("com.mitabex.cooleer_file_update_title");
        intent.putExtra("select_item_list_size", selectList.size());
        intent.putExtra("file_info_list_size", fileList.size());
        getActivity().sendBroadcast(intent);
    }

    private class BrowseFileReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both tabs stay resumed while one of them is hidden. Only the tab on screen answers;
            // the hidden one would overwrite the title with its own counts and send a second
            // select_back, which would close the screen.
            if (isHidden()) return;
            // The filter lets only these four actions through, so getAction() is not null here.
            switch (intent.getAction()) {
                case "com.mitabex.cooleer_file_edit":
                    isEditMode = true;
                    selectList.clear();
                    mAdapter.notifyDataSetChanged();
                    sendUpdateTitle();
                    break;
                case "com.mitabex.cooleer_file_edit_release":
                    // No title is sent: BrowseSelectFragment has just cleared and hidden it, and
                    // a count would show it again.
                    isEditMode = false;
                    selectList.clear();
                    mAdapter.notifyDataSetChanged();
                    break;
                case "com.mitabex.cooleer_file_all":
                    selectList.clear();
                    // The extra picks all or none. Without the extra, none are selected.
                    if (intent.getBooleanExtra("file_select_all", false)) selectList.addAll(fileList);
                    mAdapter.notifyDataSetChanged();
                    sendUpdateTitle();
                    break;
                case "com.mitabex.cooleer_file_delete":
                    deleteSelected();
                    break;
            }
        }
    }

    /**
     * A photo is decoded at a reduced size; a video gives a frame, or null when it cannot be read.
     */
    private Bitmap loadThumb(File file) {
        if (!isPhoto) {
            try {
                return ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
            } catch (RuntimeException e) {
                // A video still being written or broken makes the retriever throw.
                return null;
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds, only the size is read. A file that cannot be decoded leaves
        // outWidth at -1, so the loop stops at 1, the second decode gives null, and the
        // placeholder shows.
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = 1;
        // Example: a 4000x3000 photo doubles up to 8 and decodes at 500x375. Doubling again would
        // give a height of 187, below 200. Both sides always stay at least THUMB_SIZE.
        while (options.outWidth / (options.inSampleSize * 2) >= THUMB_SIZE
                && options.outHeight / (options.inSampleSize * 2) >= THUMB_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    private class FileAdapter extends RecyclerView.Adapter<FileAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_browse_file, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            File file = fileList.get(position);
            Bitmap thumb = loadThumb(file);
            if (thumb != null) {
                holder.ivThumb.setImageBitmap(thumb);
            } else {
                // Placeholder icon when no thumbnail could be made.
                holder.ivThumb.setImageResource(isPhoto ? android.R.drawable.ic_menu_gallery : android.R.drawable.ic_media_play);
            }
            // A selected file is tinted yellow, like the "all" icon.
            boolean selected = selectList.contains(file);
            holder.itemView.setSelected(selected);
            if (selected) {
                holder.ivThumb.setColorFilter(0x99FFCC00);
            } else {
                // Holders are reused, so an unselected row must clear a filter left by an earlier
                // bind.
                holder.ivThumb.clearColorFilter();
            }
        }

        @Override
        public int getItemCount() {
            return fileList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            ImageView ivThumb;

            ViewHolder(View view) {
                super(view);
                ivThumb = (ImageView) view.findViewById(R.id.item_browse_file_thumb);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        // NO_POSITION while the grid is being changed; the tap is dropped.
                        if (position != RecyclerView.NO_POSITION) onItemClick(position);
                    }
                });
            }
        }
    }
}
