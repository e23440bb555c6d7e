/*
 * Lists every saved skin test record, read through LitePal, in a ReportAdapter.
 */
package com.mitabex.cooleer.activity;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mitabex.cooleer.R;
import com.mitabex.cooleer.adapter.ReportAdapter;
import com.mitabex.cooleer.base.BaseActivity;
import com.mitabex.cooleer.bean.SkinItems;

import org.litepal.LitePal;

import java.util.List;

/**
 * The saved skin test records, one row each; a row opens its result.
 */
public class ReportActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        RecyclerView recyclerView = findViewById(R.id.report_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Read once, on the main thread, in onCreate; records saved while this screen is open show
        // only when it is created again.
        List<SkinItems> skinItems = LitePal.findAll(SkinItems.class);
        recyclerView.setAdapter(new ReportAdapter(this, skinItems));
    }

    /**
     * The View parameter fits a layout onClick attribute; finishing returns to the previous
     * screen.
     */
    public void onBack(View view) {
        finish();
    }
}
