/*
 * Lists stored skin reports, one row per SkinItems, showing its number, date, total and four
 * category scores. Tapping a row opens DetectionActivity with that row's SkinItems passed as a
 * serializable extra.
 */
package com.mitabex.cooleer.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mitabex.cooleer.R;
import com.mitabex.cooleer.activity.DetectionActivity;
import com.mitabex.cooleer.bean.SkinItems;

import java.util.List;

public class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.ViewHolder> {

    /**
     * Report records in display order; getItemCount returns its size, so it must be non-null.
     */
    private List<SkinItems> mDatas;
    private Context mContext;

    public ReportAdapter(Context context, List<SkinItems> datas) {
        mDatas = datas;
        mContext = context;

    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvId;
        TextView tvDate;
        TextView tvPoint;
        TextView tvOil;
        TextView tvSensitive;
        TextView tvBlackhead;
        TextView tvStains;

        public ViewHolder(View view) {
            super(view);

            tvId = view.findViewById(R.id.report_item_id_tv);
            tvDate = view.findViewById(R.id.report_item_date_tv);
            tvPoint = view.findViewById(R.id.report_item_point_tv);
            tvOil = view.findViewById(R.id.report_item_oil_tv);
            tvSensitive = view.findViewById(R.id.report_item_sensitive_tv);
            tvBlackhead = view.findViewById(R.id.report_item_blackhead_tv);
            tvStains = view.findViewById(R.id.report_item_stains_tv);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_report_skin, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // final so the click listener below captures this row's record instead of reading the
        // position later.
        final SkinItems skinItems = mDatas.get(position);

        holder.tvId.setText(skinItems.getNumber());
        holder.tvDate.setText(skinItems.getDate());
        // Scores are converted with String.valueOf because TextView.setText(int) would treat an
        // int as a string resource id and throw if none matches.
        holder.tvPoint.setText(String.valueOf(skinItems.getPointTotal()));
        holder.tvOil.setText(String.valueOf(skinItems.getPointOil()));
        holder.tvSensitive.setText(String.valueOf(skinItems.getPointSensitive()));
        holder.tvBlackhead.setText(String.valueOf(skinItems.getPointBlackhead()));
        holder.tvStains.setText(String.valueOf(skinItems.getPointStains()));

        // A new listener is set on each bind, replacing the one from the item this recycled view
        // showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, DetectionActivity.class);
                Bundle bundle = new Bundle();
                // The record is stored under the key skin_items_key, so a reader must use that
                // exact string; putSerializable requires SkinItems to be Serializable.
                bundle.putSerializable("skin_items_key", skinItems);
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }
}
