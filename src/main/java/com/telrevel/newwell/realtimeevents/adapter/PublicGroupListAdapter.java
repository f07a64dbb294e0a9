/*
 * Lists public groups by name in the shared group row layout. The selected position has a blue
 * background and the rest are transparent. Unlike GroupListAdapter, it adds no event label or
 * green tint. setSelection changes the stored position and calls notifyDataSetChanged to redraw.
 */
package com.telrevel.newwell.realtimeevents.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telrevel.newwell.droid.shared.dao.GroupDTO;
import com.telrevel.newwell.realtimeevents.R;
import com.telrevel.newwell.realtimeevents.utils.Utils;

import java.util.List;

public class PublicGroupListAdapter extends ArrayAdapter<GroupDTO> {
	public static final String TAG = "GroupListAdapter";
	
	public PublicGroupListAdapter(Context context, int textViewResourceId,
			List<GroupDTO> listData) {
		super(context, textViewResourceId, listData);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.group_listitem, null);
		}
		GroupDTO item = getItem(position);
		if (item != null) {
			// Logs the name and description at verbose level each time a row is drawn, including
			// during scrolling.
			Log.v(TAG,
					"Draw item to list: " + item.getName() + " --- "
							+ item.getDescription());
			TextView tv = (TextView) convertView.findViewById(R.id.group_name);
			if (tv != null) {
				// Both branches set the background because a recycled row may still hold the blue
				// from a previous selection.
				if (selection == position) {
					tv.setBackgroundColor(Color.BLUE);
				} else {
					tv.setBackgroundColor(Color.TRANSPARENT);
				}
				tv.setText(item.getName());
				tv.setTextColor(Utils.LIST_ITEM_TEXT_COLOR);

			}
		}
		return convertView;
	}

	/**
	 * -1 means no row is selected. getView compares this value with each position.
	 */
	private int selection = -1;

	/**
	 * Choosing the current index again clears the selection. Otherwise the new index replaces the
	 * old one.
	 */
	public void setSelection(int i) {
		if (selection == i)
			selection = -1;
		else
			selection = i;
		notifyDataSetChanged();
	}
	
    public int getSelection() {
        return selection;
    }
}
