/*
 * Shows one image whose drawable resource id comes from the bundle key key_res_id. The view is
 * looked up in onCreateView and filled in onActivityCreated, which runs after it.
 */
package com.mitabex.cooleer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mitabex.cooleer.R;
import com.mitabex.cooleer.base.BaseFragment;

/**
 * 图片介绍；
 */
public class InstructionSubFragment extends BaseFragment {
    private ImageView imageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_insturction_sub, container, false);
        imageView = (ImageView) view.findViewById(R.id.iv_image);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            Bundle bundle = getBundle();
            if (bundle != null) {
                // -1 marks a missing key and leaves the image view as the layout defines it.
                int resID = bundle.getInt("key_res_id", -1);
                if (resID != -1) {
                    imageView.setImageResource(resID);
                }
            }
        }
    }
}
