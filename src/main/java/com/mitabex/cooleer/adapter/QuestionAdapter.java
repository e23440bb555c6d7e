/*
 * Supplies a two-level expandable list of questions to the SecondaryListAdapter base, which passes
 * group and sub positions while this class inflates rows and fills them. Each DataTree gives a
 * group title and its list of sub-item strings. Group taps are forwarded to an OnQuestionListener
 * by group index.
 */
package com.mitabex.cooleer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mitabex.cooleer.R;
import com.mitabex.cooleer.interfaces.OnQuestionListener;

import java.util.ArrayList;
import java.util.List;

public class QuestionAdapter extends SecondaryListAdapter<QuestionAdapter.GroupItemViewHolder, QuestionAdapter.SubItemViewHolder> {

    /**
     * Group and sub-item text, indexed by the group and sub positions the base class passes to the
     * bind methods.
     */
    private List<DataTree<String, String>> dts = new ArrayList<>();

    private Context context;
    private OnQuestionListener mOnQuestionListener;

    public QuestionAdapter(Context context) {
        this.context = context;
    }

    /**
     * The raw List is stored unchecked, so it must hold DataTree<String, String> elements or
     * binding fails with a ClassCastException; notifyNewData hands the same list to the base class
     * so its positions match dts.
     */
    public void setData(List datas) {
        dts = datas;
        notifyNewData(dts);
    }

    public void setOnQuestionListener(OnQuestionListener listener) {
        mOnQuestionListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder groupItemViewHolder(ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.question_list_item, parent, false);
        return new GroupItemViewHolder(itemView);
    }

    @Override
    public RecyclerView.ViewHolder subItemViewHolder(ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.question_list_sub_item, parent, false);
        return new SubItemViewHolder(itemView);
    }

    @Override
    public void onGroupItemBindViewHolder(RecyclerView.ViewHolder holder, int groupPosition) {
        ((GroupItemViewHolder) holder).tvGroup.setText(dts.get(groupPosition).getGroupItem());
    }

    @Override
    public void onSubItemBindViewHolder(RecyclerView.ViewHolder holder, int groupPosition, int subPosition) {
        ((SubItemViewHolder) holder).tvSub.setText(dts.get(groupPosition).getSubItems().get(subPosition));
    }

    @Override
    public void onGroupItemClick(Boolean isExpand, GroupItemViewHolder holder, int groupPosition) {
        // The listener fires only when one is set and isExpand is false, so a tap reported with
        // isExpand true is ignored.
        if (mOnQuestionListener != null && !isExpand)
            mOnQuestionListener.onClick(groupPosition);
    }

    /**
     * Sub-item taps do nothing here.
     */
    @Override
    public void onSubItemClick(SubItemViewHolder holder, int groupPosition, int subPosition) {

    }

    public static class GroupItemViewHolder extends RecyclerView.ViewHolder {

        TextView tvGroup;
        View vLine;

        public GroupItemViewHolder(View itemView) {
            super(itemView);
            tvGroup = (TextView) itemView.findViewById(R.id.question_list_item_tv);
            vLine = itemView.findViewById(R.id.question_list_item_line);
        }
    }

    public static class SubItemViewHolder extends RecyclerView.ViewHolder {

        TextView tvSub;

        public SubItemViewHolder(View itemView) {
            super(itemView);
            tvSub = (TextView) itemView.findViewById(R.id.question_list_sub_item_tv);
        }
    }
}
