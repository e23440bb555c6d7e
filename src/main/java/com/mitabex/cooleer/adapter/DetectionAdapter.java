/*
 * Fills a RecyclerView of skin detection results, with one row per label string and every row
 * reading the same SkinItems record. Binding compares each label with localized string resources
 * to choose which score to use. It then writes a degree text and a detailed description. The
 * composite score row shows the numeric total with a three-band verdict, and the sensitive, stains
 * and acne rows show a two-band verdict with a text colour.
 */
package com.mitabex.cooleer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mitabex.cooleer.R;
import com.mitabex.cooleer.bean.SkinItems;

import java.util.List;

public class DetectionAdapter extends RecyclerView.Adapter<DetectionAdapter.ViewHolder> {

    /**
     * Row labels in display order; each entry also selects how its row is filled.
     */
    private List<String> mDatas;
    private Context mContext;
    /**
     * One score record read by every row that matches a known label.
     */
    private SkinItems mSkinItems;

    public DetectionAdapter(Context context, List<String> datas, SkinItems skinItems) {
        mContext = context;
        mDatas = datas;
        mSkinItems = skinItems;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvItem;
        TextView tvDegree;
        TextView tvDetailed;

        public ViewHolder(View view) {
            super(view);

            tvItem = view.findViewById(R.id.item_detection_result_tv);
            tvDegree = view.findViewById(R.id.item_detection_result_degree_tv);
            tvDetailed = view.findViewById(R.id.item_detection_detailed_tv);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_detection_result, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        String item = mDatas.get(position);

        holder.tvItem.setText(item);

        // Matching is by string equality with resources, so labels must be the same localized
        // strings; a label matching none of the four sets only the title.
        if (item.equals(mContext.getString(R.string.detection_skin_composite_score))) {

            int pointTotal = mSkinItems.getPointTotal();
            // The total is followed by the point suffix string.
            holder.tvDegree.setText(pointTotal + mContext.getString(R.string.detection_view_report_point));
            // Below 65 is slight, 65 to 74 moderate, and 75 and above severe; e.g. 72 fails the
            // first test and passes the second, giving moderate.
            if (pointTotal < 65) {
                holder.tvDetailed.setText(mContext.getString(R.string.detection_skin_composite_score_slight));
            } else if (pointTotal >= 65 && pointTotal < 75) {
                holder.tvDetailed.setText(mContext.getString(R.string.detection_skin_composite_score_moderate));
            } else {
                holder.tvDetailed.setText(mContext.getString(R.string.detection_skin_composite_score_severe));
            }
        } else if (item.equals(mContext.getString(R.string.detection_skin_sensitive))) {

            // 70 or more is slight and anything lower is moderate, e.g. 69 gives moderate; stains
            // and acne use the same cutoff.
            if (mSkinItems.getPointSensitive() >= 70) {
                holder.tvDegree.setText(mContext.getString(R.string.detection_skin_slight));
                // The two bands also get two different opaque ARGB text colours.
                holder.tvDegree.setTextColor(0xFFCCDC96);
                holder.tvDetailed.setText(mContext.getString(R.string.detection_skin_sensitive_slight));
            } else {
                holder.tvDegree.setText(mContext.getString(R.string.detection_skin_moderate));
                holder.tvDegree.setTextColor(0xFFC28334);
                holder.tvDetailed.setText(mContext.getString(R.string.detection_skin_sensitive_moderate));
            }
        } else if (item.equals(mContext.getString(R.string.detection_skin_stains))) {

            if (mSkinItems.getPointStains() >= 70) {
                holder.tvDegree.setText(mContext.getString(R.string.detection_skin_slight));
                holder.tvDegree.setTextColor(0xFFCCDC96);
                holder.tvDetailed.setText(mContext.getString(R.string.detection_skin_stains_slight));
            } else {
                holder.tvDegree.setText(mContext.getString(R.string.detection_skin_moderate));
                holder.tvDegree.setTextColor(0xFFC28334);
                holder.tvDetailed.setText(mContext.getString(R.string.detection_skin_stains_moderate));
            }

        } else if (item.equals(mContext.getString(R.string.detection_skin_acne))) {
            // The acne row is driven by the blackhead score.
            if (mSkinItems.getPointBlackhead() >= 70) {
                holder.tvDegree.setText(mContext.getString(R.string.detection_skin_slight));
                holder.tvDegree.setTextColor(0xFFCCDC96);
                holder.tvDetailed.setText(mContext.getString(R.string.detection_skin_acne_slight));
            } else {
                holder.tvDegree.setText(mContext.getString(R.string.detection_skin_moderate));
                holder.tvDegree.setTextColor(0xFFC28334);
                holder.tvDetailed.setText(mContext.getString(R.string.detection_skin_acne_moderate));
            }
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }
}
