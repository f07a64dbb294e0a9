/*
 * Renders the map-choice list rows, each a single text view with the item's map name, and tracks
 * one selected position. setSelectedItem stores the selection and triggers a redraw, so getView
 * can recolor rows: the selected row gets an opaque blue background, rows 0 and 1 get their own
 * translucent tints, and all others are transparent.
 */
package com.telrevel.newwell.realtimeevents.custom_mapview;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telrevel.newwell.droid.shared.data.CustomMapListItem;
import com.telrevel.newwell.realtimeevents.R;
import com.telrevel.newwell.realtimeevents.utils.Utils;

import java.util.List;

public class CustomMapAdapter extends ArrayAdapter<CustomMapListItem>
{
	public static final String TAG = "CustomMapAdapter";

	private static final int colorUnselectedNormalMapBG = Color.argb(0x3f, 0x00, 0x00, 0xff);
	private static final int colorUnselectedSatelliteMapBG = Color.argb(0x2f, 0x00, 0xff, 0x00);
	
	
	/**
	 * -1 means no row is selected; any other value is compared with the row position in getView.
	 */
	private int selectedItem = -1;
	
	public CustomMapAdapter(Context context, int textViewResourceId, List<CustomMapListItem> listData){
		super(context, textViewResourceId,listData);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View root = convertView;
		
		// Rows are recycled, so for every non-null item both text color and background are set
		// below, overwriting whatever the previous row left.
		if(root == null){
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			root = vi.inflate(R.layout.custom_map_listitem, null);
		}
		if(position >= 0 && position < getCount()){
			CustomMapListItem item = getItem(position);
			if(item != null){
				TextView tv = (TextView)root.findViewById(R.id.custom_map_listitem_name);
				if(tv != null){
					tv.setText(item.getMapName());
					
					tv.setTextColor(Utils.LIST_ITEM_TEXT_COLOR);
					if(position == selectedItem)
						tv.setBackgroundColor(0xff0000ff);
					else if(position == 0)
						tv.setBackgroundColor(colorUnselectedNormalMapBG);
					else if(position == 1)
						tv.setBackgroundColor(colorUnselectedSatelliteMapBG);
					else 
						tv.setBackgroundColor(0x00000000);
				}
			}
		}

		return root;
	}

	
	public int getSelectedItem()
	{
		return selectedItem;
	}

	
	public void setSelectedItem(int selectedItem)
	{
		this.selectedItem = selectedItem;
		// Redraws the visible rows so the old and new selections change color at once.
		notifyDataSetChanged();
	}
}
