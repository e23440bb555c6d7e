/*
 * Shows four fixed device pictures in a grid. A private ArrayAdapter subclass serves the images
 * array directly: count, item and view all index into it. Each cell reuses the item_browse_file
 * layout and its thumbnail ImageView.
 */
package com.mitabex.cooleer.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.mitabex.cooleer.R;
import com.mitabex.cooleer.base.BaseActivity;

public class IjmeDeviceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ijme_device);
        GridView gridView = findViewById(R.id.ijme_device_grid_view);
        DeviceAdapter deviceAdapter = new DeviceAdapter(this);
        gridView.setAdapter(deviceAdapter);
    }

    public void onBack(View view) {
        finish();
    }

    private class DeviceAdapter extends ArrayAdapter {

        /**
         * Only source of the grid's cells; adding or removing a drawable here changes the cell
         * count with no other edits.
         */
        int[] images = {R.mipmap.ijme_device_1, R.mipmap.ijme_device_2, R.mipmap.ijme_device_3, R.mipmap.ijme_device_4};

        public DeviceAdapter(Context context) {
            // Resource 0 is passed because getView is overridden and never uses the adapter's own
            // layout. The adapter's internal list stays empty, since getCount and getItem read
            // images instead.
            super(context, 0);
        }

        @Override
        public Object getItem(int position) {
            return images[position];
        }

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A recycled cell carries its ViewHolder as tag, so only new cells inflate the layout
            // and look up the thumbnail.
            if (convertView == null) {
                convertView = LayoutInflater.from(IjmeDeviceActivity.this).inflate(R.layout.item_browse_file, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.bgThumb = convertView.findViewById(R.id.item_browse_file_thumb);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.bgThumb.setImageResource(images[position]);
            return convertView;
        }

        private class ViewHolder {
            private ImageView bgThumb;
        }
    }

}
