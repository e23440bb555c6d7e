package com.mitabex.cooleer.adapter;

import java.util.List;

/**
 * One group of a SecondaryListAdapter: the group item and the sub-items shown under it when the
 * group is expanded.
 */
public class DataTree<K, V> {

    private K groupItem;
    private List<V> subItems;

    public DataTree(K groupItem, List<V> subItems) {
        this.groupItem = groupItem;
        // The list is kept as passed, not copied, so changing it changes the group's sub-items.
        this.subItems = subItems;
    }

    public K getGroupItem() {
        return groupItem;
    }

    public List<V> getSubItems() {
        return subItems;
    }
}
