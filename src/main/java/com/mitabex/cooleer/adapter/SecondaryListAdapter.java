package com.mitabex.cooleer.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Two-level list over a list of DataTree. Every group starts collapsed; a click on a group row
 * expands or collapses it. The rows are the groups, each followed by its sub-items while it is
 * expanded.
 */
public abstract class SecondaryListAdapter<GVH, SVH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_GROUP = 0;
    private static final int TYPE_SUB = 1;

    /**
     * dt and groupItemStatus always have the same size. Every count and index walk reads both by
     * the same group index.
     */
    private List<DataTree> dt = new ArrayList<>();
    // Expand state of each group, by group index.
    private List<Boolean> groupItemStatus = new ArrayList<>();

    public abstract RecyclerView.ViewHolder groupItemViewHolder(ViewGroup parent);

    public abstract RecyclerView.ViewHolder subItemViewHolder(ViewGroup parent);

    public abstract void onGroupItemBindViewHolder(RecyclerView.ViewHolder holder, int groupItemIndex);

    public abstract void onSubItemBindViewHolder(RecyclerView.ViewHolder holder, int groupItemIndex, int subItemIndex);

    /**
     * @param isExpand the state of the group before the click
     */
    public abstract void onGroupItemClick(Boolean isExpand, GVH holder, int groupItemIndex);

    public abstract void onSubItemClick(SVH holder, int groupItemIndex, int subItemIndex);

    /**
     * Takes a list of DataTree; every group is collapsed again.
     */
    public void notifyNewData(List data) {
        // The list is kept as passed. Changing its size without calling this again breaks the size
        // rule with groupItemStatus.
        dt = data;
        groupItemStatus = new ArrayList<>();
        for (int i = 0; i < dt.size(); i++) {
            groupItemStatus.add(false);
        }
        notifyDataSetChanged();
    }

    /**
     * The row of a group in the list, counting the sub-items of the expanded groups before it.
     */
    public int getGroupItemPosition(int groupItemIndex) {
        int position = 0;
        // Example: group 0 is expanded with 2 sub-items and group 1 is collapsed. Group 2 then
        // sits at row 1 + 2 + 1 = 4.
        for (int i = 0; i < groupItemIndex; i++) {
            position++;
            if (groupItemStatus.get(i)) position += dt.get(i).getSubItems().size();
        }
        return position;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        // Same walk as getGroupItemPosition. With that example and group 2 collapsed, this gives 1
        // + 2 + 1 + 1 = 5 rows.
        for (int i = 0; i < dt.size(); i++) {
            count++;
            if (groupItemStatus.get(i)) count += dt.get(i).getSubItems().size();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // A sub-item index of -1 marks a group row.
        return getItemIndex(position)[1] < 0 ? TYPE_GROUP : TYPE_SUB;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_GROUP) return groupItemViewHolder(parent);
        return subItemViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        int[] index = getItemIndex(position);
        if (index[1] < 0) {
            onGroupItemBindViewHolder(holder, index[0]);
            // Set on every bind, replacing the listener a reused holder had before.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    groupItemClick(holder);
                }
            });
        } else {
            onSubItemBindViewHolder(holder, index[0], index[1]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    subItemClick(holder);
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    private void groupItemClick(RecyclerView.ViewHolder holder) {
        // The row is read at click time: rows move when groups above open or close.
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;
        int groupItemIndex = getItemIndex(position)[0];
        boolean isExpand = groupItemStatus.get(groupItemIndex);
        int subCount = dt.get(groupItemIndex).getSubItems().size();
        // Flipped before the notify, so getItemCount already gives the new count when RecyclerView
        // checks the change.
        groupItemStatus.set(groupItemIndex, !isExpand);
        if (isExpand) {
            // Sub-item rows follow their group row directly, so the range starts at position + 1.
            notifyItemRangeRemoved(position + 1, subCount);
        } else {
            notifyItemRangeInserted(position + 1, subCount);
        }
        // Gets the state before the click: true means the group has just collapsed.
        onGroupItemClick(isExpand, (GVH) holder, groupItemIndex);
    }

    @SuppressWarnings("unchecked")
    private void subItemClick(RecyclerView.ViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;
        int[] index = getItemIndex(position);
        onSubItemClick((SVH) holder, index[0], index[1]);
    }

    /**
     * @return {group index, sub-item index}; the sub-item index is -1 for a group row
     */
    private int[] getItemIndex(int position) {
        int rest = position;
        // With the getGroupItemPosition example, row 2 gives {0, 1} and row 3 gives {1, -1}.
        for (int i = 0; i < dt.size(); i++) {
            if (rest == 0) return new int[]{i, -1};
            rest--;
            if (groupItemStatus.get(i)) {
                int subCount = dt.get(i).getSubItems().size();
                if (rest < subCount) return new int[]{i, rest};
                rest -= subCount;
            }
        }
        // Reached only for a position at or past getItemCount().
        throw new IndexOutOfBoundsException("position " + position);
    }
}
