/*
 * Shows one skin test result passed in the launching intent. It shows a result text, a
 * distribution chart of four scores and a list built from a title array plus the same result
 * object. onCreate sets up a full-screen portrait window and binds the views. setData then fills
 * them, so the views must be bound before setData runs.
 */
package com.mitabex.cooleer.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mitabex.cooleer.R;
import com.mitabex.cooleer.adapter.DetectionAdapter;
import com.mitabex.cooleer.base.BaseActivity;
import com.mitabex.cooleer.bean.SkinItems;
import com.mitabex.cooleer.view.DistributionView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DetectionActivity extends BaseActivity {

    private DistributionView mDistributionView;
    private RecyclerView mRecyclerView;
    private TextView tvResult;
    private DetectionAdapter mDetectionAdapter;
    private List<String> titleList;
    private final String TAG=DetectionActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_detection);
        mDistributionView=findViewById(R.id.detection_distribution_view);
        mRecyclerView = findViewById(R.id.detection_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setHasFixedSize(true);
        tvResult=findViewById(R.id.detection_test_results_tv);
        setData();
    }

    private void setData(){
        Intent intent=getIntent();
        Bundle bundle= intent.getExtras();
        // The extras and a SkinItems stored under "skin_items_key" are required here; both are
        // dereferenced directly.
        SkinItems skinItems= (SkinItems) bundle.getSerializable("skin_items_key");

        tvResult.setText(skinItems.getNumber());

        //设置各项评分
        String[] mItem=this.getResources().getStringArray(R.array.skin_detection_item);
        // Four scores in a fixed order, stains, oil, sensitive and blackhead, handed to the chart
        // right after the skin_detection_item labels.
        int[] mScore=new int[4];
        mScore[0]=skinItems.getPointStains();
        mScore[1]=skinItems.getPointOil();
        mScore[2]=skinItems.getPointSensitive();
        mScore[3]=skinItems.getPointBlackhead();
        mDistributionView.setAbility(mItem);
        mDistributionView.setAbilityScore(mScore);

        //设置测试结果列表
        titleList=new ArrayList<>();
        String[] titleArray=this.getResources().getStringArray(R.array.skin_detection_result);
        titleList.clear();
        // The adapter gets one title per entry of skin_detection_result together with the whole
        // SkinItems object to fill its rows from.
        Collections.addAll(titleList, titleArray);
        mDetectionAdapter=new DetectionAdapter(this,titleList,skinItems);
        mRecyclerView.setAdapter(mDetectionAdapter);
    }

    public void onBack(View view) {
        finish();
    }
}
