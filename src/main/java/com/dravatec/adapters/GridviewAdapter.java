package com.dravatec.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravatec.R;

import java.util.ArrayList;

/**
 * Tiles of a menu grid, each an icon over a label. The three lists are parallel: index i of each
 * describes tile i. A tile whose enabled flag is false cannot be clicked and is drawn greyed out.
 */
public class GridviewAdapter extends BaseAdapter {

    /**
     * Opacity of a disabled tile.
     */
    private static final float DISABLED_ALPHA = 0.4f;

    private Activity activity;
    private ArrayList<String> listIconName;
    private ArrayList<Integer> listIconPix;
    private ArrayList<Boolean> listEnable;

    public GridviewAdapter(Activity activity, ArrayList<String> listIconName,
            ArrayList<Integer> listIconPix, ArrayList<Boolean> listEnable) {
        this.activity = activity;
        this.listIconName = listIconName;
        this.listIconPix = listIconPix;
        this.listEnable = listEnable;
    }

    @Override
    public int getCount() {
        return listIconName.size();
    }

    /**
     * The tile's label; click handlers compare it to pick the screen to open.
     */
    @Override
    public String getItem(int position) {
        return listIconName.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * False as soon as one tile is disabled, so the grid asks isEnabled for each tile.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return !listEnable.contains(false);
    }

    @Override
    public boolean isEnabled(int position) {
        return listEnable.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.home_gridview_row, parent, false);
        }

        ImageView icon = (ImageView) view.findViewById(R.id.imageView1);
        TextView label = (TextView) view.findViewById(R.id.textView1);
        icon.setImageResource(listIconPix.get(position));
        label.setText(listIconName.get(position));

        // Set on every bind, because a recycled tile may have shown the other state.
        view.setAlpha(isEnabled(position) ? 1.0f : DISABLED_ALPHA);

        return view;
    }
}
