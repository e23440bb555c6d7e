/*
 * Pages through instruction pictures in a full-screen portrait ViewPager with a row of dot
 * indicators. The BannerAdapter constructor picks the picture set from the stored device type and
 * the screen aspect ratio. It fills the shared images array and adds one dot per picture to the
 * bottom layout. The page listener and getItem then both read those arrays. layoutBottom must
 * therefore be bound before the adapter is built, and the arrays exist only once the adapter has
 * been constructed.
 */
package com.mitabex.cooleer.activity;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mitabex.cooleer.R;
import com.mitabex.cooleer.base.BaseActivity;
import com.mitabex.cooleer.fragment.InstructionSubFragment;
import com.mitabex.cooleer.utils.AppUtils;
import com.mitabex.cooleer.utils.PreferencesHelper;

/**
 * 说明界面
 */
public class InstructionActivity extends BaseActivity {
    private ViewPager viewPager;
    private LinearLayout layoutBottom;
    /**
     * Mipmap ids of the pages, set only in the BannerAdapter constructor; their count sets the
     * page count, the dot count and the listener's loop bound.
     */
    private int[] images;
    private BannerAdapter adapter;
    /**
     * One dot per page, index-aligned with images.
     */
    private ImageView[] mImageViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruction);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        viewPager=findViewById(R.id.instructions_view_pager);
        layoutBottom = findViewById(R.id.instructions_bottom_layout);
        // The adapter is built before the listener is attached or the adapter is set, so images
        // and mImageViews already exist when any page callback arrives.
        adapter=new BannerAdapter(getSupportFragmentManager());
        viewPager.addOnPageChangeListener(new onPageChangeListener());
        viewPager.setAdapter(adapter);
    }

    public void onInstructionsBack(View view) {
        finish();
    }

    private class onPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        /**
         * Highlights only the dot at the selected index and resets every other one. For three
         * pages and position 1, dots 0 and 2 get the plain icon and dot 1 the read icon.
         */
        @Override
        public void onPageSelected(int position) {
            for (int i = 0; i < images.length; i++) {
                if (position == i) {
                    mImageViews[i].setBackgroundResource(R.mipmap.icon_instrucions_bottom_read);
                } else {
                    mImageViews[i].setBackgroundResource(R.mipmap.icon_instrucions_bottom);
                }
            }
        }
    }

    private class BannerAdapter extends FragmentStatePagerAdapter {

        BannerAdapter(FragmentManager fm) {
            super(fm);
            SharedPreferences preferences= PreferencesHelper.getSharedPreferences(InstructionActivity.this);
            // A device type of 1 selects the ear pages and 2 the tooth pages. 0, the default when
            // nothing is stored, or any other value selects the three noise pages.
            int flag=preferences.getInt("DEVICE_TYPE_KEY", 0);
            int screenWidth =AppUtils.getScreenWidth(InstructionActivity.this);
            int screenHeight=AppUtils.getScreenHeight(InstructionActivity.this);
            // Height over width picks the set. A 2160 by 1080 screen gives 2.0 and the _large
            // images, while 1920 by 1080 gives about 1.78 and the regular ones.
            float screenRatio=screenHeight*1.0f/screenWidth*1.0f;
            if (screenRatio >= 1.8f) {
                if (flag == 1) {
                    images = new int[]{R.mipmap.instruction_ear_page_01_large, R.mipmap.instruction_ear_page_02_large};
                } else if (flag == 2) {
                    images = new int[]{R.mipmap.instruction_tooth_page_01_large, R.mipmap.instruction_tooth_page_02_large};
                } else {
                    images = new int[]{R.mipmap.instruction_noise_page_01_large, R.mipmap.instruction_noise_page_02_large, R.mipmap.instruction_noise_page_03_large};
                }
            } else {
                if (flag == 1) {
                    images = new int[]{R.mipmap.instruction_ear_page_01, R.mipmap.instruction_ear_page_02};
                } else if (flag == 2) {
                    images = new int[]{R.mipmap.instruction_tooth_page_01, R.mipmap.instruction_tooth_page_02};
                } else {
                    images = new int[]{R.mipmap.instruction_noise_page_01, R.mipmap.instruction_noise_page_02, R.mipmap.instruction_noise_page_03};
                }
            }
            mImageViews = new ImageView[images.length];
            for (int i = 0; i < images.length; i++) {
                mImageViews[i] = new ImageView(InstructionActivity.this);
                // Each dot is 40 by 40 pixels, with 15 pixels of space left and right and 10 above
                // and below. The first dot starts highlighted to match the initial page.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(40, 40);
                int margin = 15;
                params.setMargins(margin, 10, margin, 10);
                mImageViews[i].setLayoutParams(params);
                if (i == 0) {//默认选中第一张图片
                    mImageViews[i].setBackgroundResource(R.mipmap.icon_instrucions_bottom_read);
                } else {
                    mImageViews[i].setBackgroundResource(R.mipmap.icon_instrucions_bottom);
                }
                layoutBottom.addView(mImageViews[i]);
            }
        }

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment mFragment = null;
            // Returns null for any position at or past the count. In range, each page gets a new
            // InstructionSubFragment whose bundle carries the picture id under "key_res_id".
            if (position < getCount()) {
                mFragment = new InstructionSubFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("key_res_id", images[position]);
                ((InstructionSubFragment) mFragment).setBundle(bundle);
            }
            return mFragment;
        }
    }

}
