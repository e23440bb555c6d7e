/*
 * Hosts a photo/video file browser with a tab bar and an edit mode, showing one of two
 * BrowseFileFragment children in a frame and driving them through broadcasts. onCreateView wires
 * every button to onClick and shows the photo child through initFragment. The tabs build the video
 * child on first use and swap children with switchContent, which hides the old child instead of
 * removing it. Edit, all-select, delete and back-from-edit send broadcasts to the children, while
 * the inner receiver, registered only between onResume and onPause, takes back requests, title
 * counts and all-select state from them. isEditMode and isAllSelect are shared by the click
 * handler and the receiver.
 */
package com.mitabex.cooleer.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mitabex.cooleer.R;
import com.mitabex.cooleer.base.BaseFragment;

public class BrowseSelectFragment extends BaseFragment implements View.OnClickListener {
    //设置显示数据类型；
    private String whichDir = "front_view";
    /**
     * The child currently shown; switchContent compares against it and hides it on each swap.
     */
    private BaseFragment lastFragment;
    /**
     * Built once on first use and then reused, so switching tabs keeps each child's state.
     */
    private BaseFragment videoFragment;
    private BaseFragment photoFragment;
    private TextView tvVideo;
    private TextView tvPhoto;
    private ImageView ivBack;
    private ImageView btnEdit;
    private ImageView btnDeleteFile;
    private ImageView btnAllSelect;
    private TextView tvCenter;
    private LinearLayout layoutSelect;
    private LinearLayout layoutEditMode;
    /**
     * Decides whether back leaves edit mode or the whole screen, and gates the all-select toggle.
     */
    private boolean isEditMode = false;
    private boolean isDeleting = false;
    /**
     * Mirrors the all-select icon; set both by the toggle and by the children's select_file_all
     * broadcast.
     */
    private boolean isAllSelect = false;
    /**
     * A new instance is made on each onResume and unregistered in onPause.
     */
    private BroadcastReceiver mReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_browse_select, container, false);
        ivBack = (ImageView) view.findViewById(R.id.browse_select_back);
        tvPhoto = (TextView) view.findViewById(R.id.browse_photo_btn);
        tvVideo = (TextView) view.findViewById(R.id.browse_video_btn);
        btnEdit = (ImageView) view.findViewById(R.id.browse_file_edit_btn);
        btnDeleteFile = (ImageView) view.findViewById(R.id.browse_file_delete_file_btn);
        layoutEditMode = (LinearLayout) view.findViewById(R.id.browse_file_edit_mode);
        layoutSelect = (LinearLayout) view.findViewById(R.id.browse_file_select_btn_layout);
        btnAllSelect = (ImageView) view.findViewById(R.id.browse_file_all_select_btn);
        tvCenter = (TextView) view.findViewById(R.id.browse_file_center_tv);
        tvPhoto.setOnClickListener(BrowseSelectFragment.this);
        tvVideo.setOnClickListener(BrowseSelectFragment.this);
        btnEdit.setOnClickListener(BrowseSelectFragment.this);
        btnDeleteFile.setOnClickListener(BrowseSelectFragment.this);
        btnAllSelect.setOnClickListener(BrowseSelectFragment.this);
        ivBack.setOnClickListener(BrowseSelectFragment.this);

        Bundle bundle = getBundle();
        if (bundle != null) {
            // Read before initFragment, so both children get this value. A bundle without the
            // key makes whichDir null.
            whichDir = bundle.getString("key_dir_type");
        }
        // Must run after tvPhoto is found above, because initFragment marks it selected.
        initFragment();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on the application context, so onPause must unregister it from that same
        // context; together the two calls keep it active only while resumed.
        mReceiver = new BrowseSelectReceiver();
        IntentFilter intentFilter = new IntentFilter("com.mitabex.cooleer_select_back");
        intentFilter.addAction("com.mitabex.cooleer_file_update_title");
        intentFilter.addAction("com.mitabex.cooleer_select_file_all");

        getActivity().getApplicationContext().registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getApplicationContext().unregisterReceiver(mReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.browse_photo_btn:
                // A tab that is already selected is ignored, so tapping the shown tab does
                // nothing; initFragment selects the photo tab at start.
                if (!tvPhoto.isSelected()) {
                    tvPhoto.setSelected(true);
                    tvVideo.setSelected(false);

                    if (photoFragment == null) {
                        photoFragment = new BrowseFileFragment();
                        Bundle bundle = new Bundle();
                        String type = getString(R.string.local_mode_picture);
                        bundle.putString("key_file_name", type);
                        bundle.putString("key_dir_type", whichDir);
                        photoFragment.setBundle(bundle);
                    }
                    // Passes the field as the old fragment, which switchContent hides.
                    switchContent(lastFragment, photoFragment);
                }
                break;

            case R.id.browse_video_btn:
                if (!tvVideo.isSelected()) {
                    tvVideo.setSelected(true);
                    tvPhoto.setSelected(false);
                    if (videoFragment == null) {
                        videoFragment = new BrowseFileFragment();
                        Bundle bundle = new Bundle();
                        String type = getString(R.string.local_mode_video);
                        bundle.putString("key_file_name", type);
                        bundle.putString("key_dir_type", whichDir);
                        videoFragment.setBundle(bundle);
                    }
                    switchContent(lastFragment, videoFragment);
                }
                break;

            case R.id.browse_select_back:  //退出编辑模式
                // Back has two meanings: in edit mode it resets the edit flags and restores the
                // normal toolbar, otherwise it leaves the screen. The receiver's select_back
                // action reaches this same branch through performClick.
                if (isEditMode) {
                    //初始化数据
                    isEditMode = false;
                    isAllSelect = false;
                    isDeleting = false;
                    // Tells the children to leave edit mode.
                    intent = new Intent("com.mitabex.cooleer_file_edit_release");
                    getActivity().sendBroadcast(intent);
                    tvCenter.setText("");
                    tvCenter.setVisibility(View.GONE);
                    layoutEditMode.setVisibility(View.GONE);
                    layoutSelect.setVisibility(View.VISIBLE);
                    btnEdit.setVisibility(View.VISIBLE);
                    // Resets the icon to match isAllSelect being cleared above.
                    btnAllSelect.setImageResource(R.drawable.drawable_all_select);
                } else {
                    //退出浏览界面
                    getActivity().onBackPressed();
                }
                break;

            case R.id.browse_file_edit_btn:  //进入编辑模式
                // Hides the normal toolbar, shows the edit bar and center text, then tells the
                // children to enter edit mode; tvCenter is filled in later by update_title
                // broadcasts.
                isEditMode = true;
                btnEdit.setVisibility(View.GONE);
                layoutSelect.setVisibility(View.GONE);
                tvCenter.setVisibility(View.VISIBLE);
                layoutEditMode.setVisibility(View.VISIBLE);
                intent = new Intent("com.mitabex.cooleer_file_edit");
                getActivity().sendBroadcast(intent);
                break;

            case R.id.browse_file_all_select_btn: //设置全选按钮;直接改变图片

                // Outside edit mode the button does nothing.
                if (isEditMode) {
                    isAllSelect = !isAllSelect;
                    intent = new Intent("com.mitabex.cooleer_file_all");
                    // Carries the new state, e.g. false becomes true on the first tap, so each
                    // child gets the value to apply.
                    intent.putExtra("file_select_all", isAllSelect);
                    getActivity().sendBroadcast(intent);

                    // Yellow marks the all-selected state.
                    if (isAllSelect) btnAllSelect.setImageResource(R.drawable.drawable_all_select_yellow);
                    else btnAllSelect.setImageResource(R.drawable.drawable_all_select);
                }
                break;

            case R.id.browse_file_delete_file_btn:  //删除文件
                // Only broadcasts; no local state or view changes here, whatever isEditMode is.
                intent = new Intent("com.mitabex.cooleer_file_delete");
                getActivity().sendBroadcast(intent);
                break;
        }
    }

    public void initFragment() {
        // Uses the activity's fragment manager and commits a replace, so any child already in the
        // frame is swapped for the photo child, which also becomes lastFragment.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (photoFragment == null) {
            photoFragment = new BrowseFileFragment();
            Bundle bundle = new Bundle();
            String type = getString(R.string.local_mode_picture);
            bundle.putString("key_file_name", type);
            bundle.putString("key_dir_type", whichDir);
            photoFragment.setBundle(bundle);
            // Marks the photo tab selected only when the child is first built, which keeps onClick
            // from adding it again.
            tvPhoto.setSelected(true);
        }

        fragmentTransaction.replace(R.id.browse_file_select_frame_layout, lastFragment = photoFragment).commit();
    }

    /**
     * Does nothing when the target is already shown. Otherwise the field is updated first while
     * the lastFragment parameter still holds the old child for hide; a child not yet added is
     * added to the frame, and one added before is only shown again, so its views survive.
     */
    public void switchContent(BaseFragment lastFragment, BaseFragment afterFragment) {
        if (this.lastFragment != afterFragment) {
            this.lastFragment = afterFragment;
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            if (!afterFragment.isAdded()) {
                fragmentTransaction.hide(lastFragment).add(R.id.browse_file_select_frame_layout, afterFragment).commit();
            } else {
                fragmentTransaction.hide(lastFragment).show(afterFragment).commit();
            }
        }
    }

    private class BrowseSelectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores null intents and empty actions before the switch.
            if(intent == null) return;
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) return;

            switch (action) {
                case "com.mitabex.cooleer_select_back":
                    // Routes through onClick so a back request from a child follows the same
                    // edit-mode rules as the on-screen button.
                    ivBack.performClick();
                    break;
                case "com.mitabex.cooleer_file_update_title":  //展示界面文本； 选中的条目 / 文件列表长度
                    // Missing extras default to 0, which gives a 0-of-0 title.
                    int selectListSize = intent.getIntExtra("select_item_list_size", 0);
                    int fileListSize = intent.getIntExtra("file_info_list_size", 0);
                    updateCenterTV(selectListSize, fileListSize);
                    break;

                case "com.mitabex.cooleer_select_file_all":  //全选；
                    // Only syncs the flag and icon from a child's report; nothing is broadcast
                    // back.
                    isAllSelect = intent.getBooleanExtra("file_select_all", false);
                    if (isAllSelect) btnAllSelect.setImageResource(R.drawable.drawable_all_select_yellow);
                    else btnAllSelect.setImageResource(R.drawable.drawable_all_select);
                    break;
            }
        }
    }

    /**
     * selectSize <= fileSize
     *
     * @param selectSize 选中的视频(照片)；
     * @param fileSize   文件列表的大小；
     */
    private void updateCenterTV(int selectSize, int fileSize) {
        // Rejects negative counts and a selection larger than the list: (3, 10) passes, while (11,
        // 10) returns without touching the view.
        if (selectSize < 0 || fileSize < 0 || fileSize < selectSize) return;

        // Formats the selected_tip resource with the selected count first and the total second,
        // e.g. 3 then 10.
        String select = String.format(getString(R.string.selected_tip), selectSize, fileSize);

        if (tvCenter != null) {
            // Makes the text visible even if tvCenter was hidden.
            if (tvCenter.getVisibility() != View.VISIBLE)
                tvCenter.setVisibility(View.VISIBLE);
            tvCenter.setText(select);
        }
    }
}
