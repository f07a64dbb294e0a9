/*
 * Shows each invitation's group name in a recycled list row. The row is blue when its position
 * matches the stored selection and transparent otherwise. setSelection changes that position and
 * calls notifyDataSetChanged, so the list redraws with the new highlight.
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

import com.telrevel.newwell.droid.shared.dao.InvitationDTO;
import com.telrevel.newwell.realtimeevents.R;
import com.telrevel.newwell.realtimeevents.utils.Utils;

import java.util.List;

public class InvitationListAdapter extends ArrayAdapter<InvitationDTO> {
	public static final String TAG = "GroupListAdapter";
	
	public InvitationListAdapter(Context context, int textViewResourceId,
			List<InvitationDTO> listData) {
		super(context, textViewResourceId, listData);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// Inflated only when the list offers no recycled view. Otherwise the old row is
			// refilled below.
			convertView = vi.inflate(R.layout.invitation_listitem, null);
		}
		InvitationDTO item = getItem(position);
		if (item != null) {
			Log.v(TAG,
					"Draw item to list: " + item.getGroupName());
			TextView tv = (TextView) convertView.findViewById(R.id.invitation_name);
			if (tv != null) {
				// The background is set on both branches because a recycled view may still carry
				// the blue of the row it showed before.
				if (selection == position) {
					tv.setBackgroundColor(Color.BLUE);
				} else {
					tv.setBackgroundColor(Color.TRANSPARENT);
				}
				tv.setText(item.getGroupName());
				tv.setTextColor(Utils.LIST_ITEM_TEXT_COLOR);

			}
		}
		return convertView;
	}

	/**
	 * -1 means no row is selected. getView compares this value with each position it draws.
	 */
	private int selection = -1;
	
	/**
	 * Selecting the current row again clears the selection. Any other index moves it, and the
	 * redraw repaints both rows.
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
