/*
 * Shows one score row per item: a name, the daily and weekly scores, and a battery-style image for
 * each score. The row is painted black, or blue at the selected position. Each image is chosen by
 * comparing its score with a green and a yellow threshold from Utils. setSelection changes the
 * stored position and calls notifyDataSetChanged so getView repaints.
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

import com.telrevel.newwell.droid.shared.data.ScoreListItem;
import com.telrevel.newwell.realtimeevents.R;
import com.telrevel.newwell.realtimeevents.utils.Utils;

import java.util.List;

public class ScoreListAdapter extends ArrayAdapter<ScoreListItem> {

	public ScoreListAdapter(Context context, int textViewResourceId,
			List<ScoreListItem> listData) {
		super(context, textViewResourceId, listData);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.score_listitem, null);
		}
		ScoreListItem item = getItem(position);
		if (item != null) {
			// Applied to the whole row after its children are filled. It is set on every call so a
			// recycled row loses an old highlight.
			int bgColor = Color.BLACK;
			if (selection == position)
				bgColor = Color.BLUE;
			TextView tv = (TextView) convertView
					.findViewById(R.id.score_listitem_name);
			if (tv != null) {
				tv.setText(item.getName());
				tv.setTextColor(Utils.LIST_ITEM_TEXT_COLOR);
			}
			tv = (TextView) convertView
					.findViewById(R.id.score_listitem_day_info);
			if (tv != null) {
				// Appending a space makes the score a String. A bare int passed to setText would
				// be taken as a resource id. A daily score of 42 shows as "42 ".
				String info = item.getDailyScore() + " ";
				tv.setText(info);
				tv.setTextColor(Utils.LIST_ITEM_TEXT_COLOR);

			}
			tv = (TextView) convertView
					.findViewById(R.id.score_listitem_week_info);
			if (tv != null) {
				String info = item.getWeeklyScore() + " ";
				tv.setText(info);
				tv.setTextColor(Utils.LIST_ITEM_TEXT_COLOR);

			}
			ImageView iv = (ImageView) convertView
					.findViewById(R.id.score_listitem_day_dailylight);
			if (iv != null) {
				// Lower scores pick higher-numbered images. At or below DAILY_GREEN_LIGHT gives
				// bat_3, at or below DAILY_YELLOW_LIGHT gives bat_2, and anything above keeps
				// bat_1. Green is tested first, so a score at or below both thresholds gets bat_3.
				int drawable = R.drawable.bat_1;
				if (item.getDailyScore() <= Utils.DAILY_GREEN_LIGHT)
					drawable = R.drawable.bat_3;
				else if (item.getDailyScore() <= Utils.DAILY_YELLOW_LIGHT)
					drawable = R.drawable.bat_2;
				BitmapDrawable bd = (BitmapDrawable) convertView
						.getResources().getDrawable(drawable);
				if (bd != null)
					iv.setImageBitmap(bd.getBitmap());
			}
			iv = (ImageView) convertView
					.findViewById(R.id.score_listitem_week_dailylight);
			if (iv != null) {
				// Same rule as the daily image, applied to the weekly score with the WEEKLY
				// thresholds. A score above WEEKLY_YELLOW_LIGHT keeps bat_1.
				int drawable = R.drawable.bat_1;
				if (item.getWeeklyScore() <= Utils.WEEKLY_GREEN_LIGHT)
					drawable = R.drawable.bat_3;				
				else if (item.getWeeklyScore() <= Utils.WEEKLY_YELLOW_LIGHT)
					drawable = R.drawable.bat_2;
				// The cast requires the bat resources to load as BitmapDrawable, because only
				// their bitmap is passed to the ImageView.
				BitmapDrawable bd = (BitmapDrawable) convertView
						.getResources().getDrawable(drawable);
				if (bd != null)
					iv.setImageBitmap(bd.getBitmap());
			}

			convertView.setBackgroundColor(bgColor);
		}

		return convertView;
	}

	/**
	 * -1 means no row is selected. getView compares this value with each position to choose blue
	 * or black.
	 */
	private int selection = -1;

	/**
	 * Passing the selected index again resets it to -1. Any other index becomes the selection,
	 * then the list redraws.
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
