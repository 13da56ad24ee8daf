/*
 * Adapts the icon picker's list of ImageItem objects to grid cells. Each cell is inflated from
 * layoutResourceId, or reused when the grid offers a view, then filled with the item's bitmap and
 * title. ClearList recycles every bitmap the list holds, so the grid must not draw those items
 * afterwards.
 */
package com.alnenix.icarusblue.Gridview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnenix.icarusblue.ImageItem;
import com.alnenix.icarusblue.R;

import java.util.ArrayList;

/**
 * Shows each ImageItem of the icon picker in layoutResourceId.
 */
public class GridViewAdapter extends ArrayAdapter<ImageItem> {
    private int layoutResourceId;
    /**
     * The same list that is handed to ArrayAdapter, so getView and ClearList see the adapter's
     * items.
     */
    private ArrayList<ImageItem> data;

    public GridViewAdapter(Context context, int layoutResourceId, ArrayList<ImageItem> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is refilled rather than inflated again. Both views are always set, so no
        // stale content stays in it.
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
        }
        ImageItem item = data.get(position);
        ((ImageView) row.findViewById(R.id.image)).setImageBitmap(item.getImage());
        ((TextView) row.findViewById(R.id.text)).setText(item.getTitle());
        return row;
    }

    /**
     * Frees the decoded icons.
     */
    public void ClearList() {
        for (ImageItem item : data) {
            if (item.getImage() != null) {
                // Drawing a recycled Bitmap throws, so ClearList belongs after the grid is no
                // longer shown. The items stay in the list.
                item.getImage().recycle();
            }
        }
    }
}
