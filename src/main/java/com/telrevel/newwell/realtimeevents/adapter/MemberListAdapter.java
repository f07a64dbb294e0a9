/*
 * Lists users by first and last name, using the group row layout. Each recycled row is blue at the
 * selected position and transparent elsewhere. setSelection changes the stored position and calls
 * notifyDataSetChanged, so getView paints the highlight on the next pass.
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

import com.telrevel.newwell.droid.shared.dao.User;
import com.telrevel.newwell.realtimeevents.R;
import com.telrevel.newwell.realtimeevents.utils.Utils;

import java.util.List;

public class MemberListAdapter extends ArrayAdapter<User> {
	public static final String TAG = "MemberListAdapter";
	
	public MemberListAdapter(Context context, int textViewResourceId,
			List<User> listData) {
		super(context, textViewResourceId, listData);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// Reuses the group row layout, so the member name goes into the view with the id
			// group_name.
			convertView = vi.inflate(R.layout.group_listitem, null);
		}
		User item = getItem(position);
		if (item != null) {
			Log.v(TAG,
					"Draw item to list: " + item.getFirstName() + " --- "
							+ item.getLastName());
			TextView tv = (TextView) convertView.findViewById(R.id.group_name);
			if (tv != null) {
				if (selection == position) {
					tv.setBackgroundColor(Color.BLUE);
				} else {
					tv.setBackgroundColor(Color.TRANSPARENT);
				}
				// First and last name joined by a single space, so Ann and Lee give "Ann Lee".
				tv.setText(item.getFirstName() + " " + item.getLastName());
				tv.setTextColor(Utils.LIST_ITEM_TEXT_COLOR);

			}
		}
		return convertView;
	}

	/**
	 * -1 means no member is selected. getView compares this value with each row position.
	 */
	private int selection = -1;

	/**
	 * Choosing the selected index again resets to -1. Any other index becomes the new selection.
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
