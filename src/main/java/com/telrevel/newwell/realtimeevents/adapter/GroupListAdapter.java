/*
 * Renders Group items as name rows, reusing recycled views and tinting each row by whether it is
 * the selected position or a group whose public1 value is 3. The selection index lives in the
 * adapter; setSelection changes it and calls notifyDataSetChanged, so getView reads the new value
 * on the next redraw.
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

import com.telrevel.newwell.droid.shared.dao.Group;
import com.telrevel.newwell.realtimeevents.R;
import com.telrevel.newwell.realtimeevents.utils.Utils;

import java.util.List;

public class GroupListAdapter extends ArrayAdapter<Group> {
	public static final String TAG = "GroupListAdapter";
	private String eventGroupText = null;

	public GroupListAdapter(Context context, int textViewResourceId,
			List<Group> listData) {
		super(context, textViewResourceId, listData);
		// Built once per adapter. The leading newline puts the starred event label on a second
		// line under the group name.
		eventGroupText = "\n* " + getContext().getString(R.string.realtime_event_group) + " *";
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.group_listitem, null);
		}
		Group item = getItem(position);
		if (item != null) {
			// public1 == 3 marks a commercial (event) group
			boolean isCommercial = item.getPublic1().equals(3);
			Log.v(TAG,
					"Draw item to list: " + item.getName() + " --- "
							+ item.getDescription());
			TextView tv = (TextView) convertView.findViewById(R.id.group_name);
			if (tv != null) {
				// Selection wins over the event tint, so a selected event group shows blue, not
				// green.
				if (selection == position) {
					tv.setBackgroundColor(Color.BLUE);
				} else if (isCommercial) {
					tv.setBackgroundColor(commercialUnselectedGroupColor);
				} else {
					tv.setBackgroundColor(Color.TRANSPARENT);
				}
				tv.setText(item.getName() + ((isCommercial) ? eventGroupText : ""));
				tv.setTextColor(Utils.LIST_ITEM_TEXT_COLOR);

			}
		}
		return convertView;
	}

	private int selection = -1;
	/**
	 * Opaque dark green used as the background of unselected event groups.
	 */
	private int commercialUnselectedGroupColor = Color.argb(0xff,0,47,0);

	/**
	 * Passing the index that is already selected clears it to -1. Any other index replaces the
	 * previous one, so at most one row is highlighted.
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
