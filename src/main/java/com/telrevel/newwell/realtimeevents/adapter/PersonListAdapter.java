/*
 * Fills each person row with a name, a heart-rate and intensity line, and a traffic-light image
 * chosen from the item's intensity. The whole row is painted black, or blue at the selected
 * position. A pulse of -1 marks the person as inactive, which replaces the readings with dashes
 * and greys the light. setSelection changes the stored position and calls notifyDataSetChanged to
 * redraw.
 */
package com.telrevel.newwell.realtimeevents.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrevel.newwell.droid.shared.data.PersonListItem;
import com.telrevel.newwell.realtimeevents.R;
import com.telrevel.newwell.realtimeevents.utils.Utils;

import java.util.List;

public class PersonListAdapter extends ArrayAdapter<PersonListItem> {
	public static final String TAG = "PersonListAdapter";

	public PersonListAdapter(Context context, int textViewResourceId,
			List<PersonListItem> listData) {
		super(context, textViewResourceId, listData);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.person_listitem, null);
		}
		PersonListItem item = getItem(position);
		if (item != null) {
			boolean inactiveValue = false;
			if (item.getPulse() == -1)
				inactiveValue = true;
			// Applied to the whole row at the end, after the name, info and image views are
			// filled.
			int bgColor = Color.BLACK;
			if (selection == position)
				bgColor = Color.BLUE;
			TextView tv = (TextView) convertView
					.findViewById(R.id.person_listitem_name);
			if (tv != null) {
				tv.setText(item.getName());
				tv.setTextColor(Utils.LIST_ITEM_TEXT_COLOR);
			}
			tv = (TextView) convertView
					.findViewById(R.id.person_listitem_info);
			if (tv != null) {
				if (inactiveValue) {
					String info = "HR --, TZ --  ";
					tv.setText(info);
					tv.setTextColor(Utils.LIST_ITEM_TEXT_COLOR);
				} else {
					// Intensity is cast to int, so a fractional value such as 45.8 with pulse 72
					// shows as "HR 72, TZ 45%  ".
					String info = "HR " + item.getPulse() +", TZ " + (int) item.getIntensity()+"%  ";
					tv.setText(info);
					tv.setTextColor(Utils.LIST_ITEM_TEXT_COLOR);
				}

			}
			ImageView iv = (ImageView) convertView
					.findViewById(R.id.person_listitem_dailylight);
			if (iv != null) {
				// Red is the default, kept when intensity is above INTENSITY_YELLOW_LIGHT. Zero
				// intensity or an inactive person gives gray. Otherwise green is tested before
				// yellow, so an intensity at or below the green threshold never reaches the yellow
				// test.
				int drawable = R.drawable.dailylight_red;
				if ((item.getIntensity() == 0) || (inactiveValue))
					drawable = R.drawable.dailylight_gray;
				else if (item.getIntensity() <= Utils.INTENSITY_GREEN_LIGHT)
					drawable = R.drawable.dailylight_green;
				else if (item.getIntensity() <= Utils.INTENSITY_YELLOW_LIGHT)
					drawable = R.drawable.dailylight_yellow;
				// The cast requires each dailylight resource to load as a BitmapDrawable, because
				// its bitmap is copied into the ImageView.
				BitmapDrawable bd = (BitmapDrawable) convertView
						.getResources().getDrawable(drawable);
				if (bd != null)
					iv.setImageBitmap(bd.getBitmap());
			}

			// Setting the colour on every call clears the blue left behind when a recycled row was
			// the selected one.
			convertView.setBackgroundColor(bgColor);
		}

		return convertView;
	}
	
	private int selection = -1;

	/**
	 * Passing the already selected index clears it to -1. Any other index moves the highlight
	 * there.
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
