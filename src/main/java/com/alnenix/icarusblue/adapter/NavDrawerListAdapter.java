/*
 * Supplies the rows of a list view from a list of NavDrawerItem objects, drawing each item's icon
 * and title with a font loaded from the app's assets. The list given to the constructor is stored
 * as it is, not copied, and the count, item and row lookups all read it directly. Each row's ID is
 * simply its position.
 */
package com.alnenix.icarusblue.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnenix.icarusblue.R;

import java.util.ArrayList;

public class NavDrawerListAdapter extends BaseAdapter {
 
    private Context context;

    private ArrayList<NavDrawerItem> navDrawerItems;

    public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {

        this.context = context;
        this.navDrawerItems = navDrawerItems;

    }

    @Override
    public int getCount() {

        return navDrawerItems.size();
    }

    @Override
    public Object getItem(int position) {

        return navDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The position doubles as the ID, so an item's ID changes whenever items before it are
        // added, removed or reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        ImageView imgIcon;
        TextView txtTitle;

        // A row is inflated only when none is recycled; every row gets this position's icon,
        // title and font.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (mInflater != null) {
                // The row is inflated without being attached to a parent, because the list view
                // adds the returned row itself.
                v = mInflater.inflate(R.layout.slidemenu_list_item, null, false);
            }
        }
        // v is still null only when no row was recycled and the inflater service was unavailable,
        // and null is then returned as the row.
        if(v!=null) {
            imgIcon = v.findViewById(R.id.Drawer_icon);
            txtTitle = v.findViewById(R.id.Drawer_title);

            imgIcon.setImageResource(navDrawerItems.get(position).getIcon());
            txtTitle.setText(navDrawerItems.get(position).getTitle());

            // The font file must exist under assets, and it is loaded again for every row.
            Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/MyFont.ttf");
            txtTitle.setTypeface(tf);
        }

        return v;
    }

}
