package com.telrevel.newwell.realtimeevents.custom_mapview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.telrevel.newwell.droid.shared.dao.CustomMap;
import com.telrevel.newwell.droid.shared.dao.Group;
import com.telrevel.newwell.droid.shared.data.CustomMapListItem;
import com.telrevel.newwell.realtimeevents.DataManager;
import com.telrevel.newwell.realtimeevents.NewwellRealtimeEventsApp;
import com.telrevel.newwell.realtimeevents.R;

import java.util.ArrayList;
import java.util.List;

public class CustomMapChooser extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener
{
	public static final String TAG = "CustomMapChooser";

	private NewwellRealtimeEventsApp app = null;
	private CustomMapAdapter customMapAdapter = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_map_chooser);
        app = (NewwellRealtimeEventsApp)getApplicationContext();
        // Disables the Choose button and clears any custom map selection in the app before the
        // list is built.
        onCustomMapSelectionChanged(-1); // reset button states initially
        requestMaps();
    }
	
	private void requestMaps(){
		List<CustomMapListItem> items = new ArrayList<CustomMapListItem>();
		
		// Add normal map
		items.add(new CustomMapListItem(getString(R.string.normal_map_padded)));
		// Add normal satellite image map
		items.add(new CustomMapListItem(getString(R.string.satellite_map_padded)));
		// Find the followed group and import custom maps
		Group group = app.getGroupById(app.getFollowedGroup());
		// Without a followed group, only the two built-in maps are listed.
		if(group != null){
			// Load custom maps from database
			group.setMaps(DataManager.getCustomMaps(group.getId()));
			// Parse custom maps to data
			if(group.getMaps() != null && group.getMaps().size() > 0){
				for(CustomMap map : group.getMaps()){
					// List order must match group.getCustomMapByIndex, because the selection maps
					// row 2 onward to that index.
					items.add(new CustomMapListItem(map.getMapName() + "   " + map.getTimeCreated().toString()));
				}
			}
		}
		// Create adapter
		customMapAdapter = new CustomMapAdapter(this, R.layout.custom_map_listitem, items);
		// Find views
		ListView lv = (ListView)findViewById(R.id.custom_maps_list);
		if(lv != null){
			if(customMapAdapter != null){
				lv.setAdapter(customMapAdapter);
				lv.setOnItemClickListener(this);
			}else{
				Log.e(TAG, "Failed to create CustomMapAdapter!");
			}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// user presses back, we don't want any new selections
		Intent intent = new Intent();
		// Each tap already stored its selection in the app. Only this result code tells the caller
		// to ignore it.
		setResult(RESULT_CANCELED, intent);
		finish();
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long id)
	{
		// Tapping the selected row again clears the selection.
		if(customMapAdapter != null){
			// unselect selected item by tapping it
			if(customMapAdapter.getSelectedItem() == position)
				customMapAdapter.setSelectedItem(-1);
			else
				// set new selection
				customMapAdapter.setSelectedItem(position);
			
			onCustomMapSelectionChanged(customMapAdapter.getSelectedItem());			
		}
	}

	private void onCustomMapSelectionChanged(int newSelectedItem){
		Log.v(TAG, "New selection " + newSelectedItem);
		
		// enable/disable 'Choose' button
		toggleChooseButton(newSelectedItem != -1);

		// Rows 0 and 1 are the built-in maps, so custom map indexes start two rows down.
		if(newSelectedItem >= 2){
			// handle custom map elements
			// Find the followed group and pick the selected custom map
			Group group = app.getGroupById(app.getFollowedGroup());
			if(group != null){
				int index = newSelectedItem - 2;
				app.setSelectedCustomMapData(group.getCustomMapByIndex(index));
				if(app.getSelectedCustomMapData() == null){
					Log.w(TAG, "Group map index " + index + " == null");
					// A row whose index has no map keeps the Choose button disabled.
					toggleChooseButton(false);
				}else{
					Log.v(TAG, "Group map index " + index + " selected ok");
				}
			}
		}else{
			// handle default google maps elements
			app.setSelectedCustomMap(null);
			app.setSelectedCustomMapData(null);
			
			// With no selection (-1), the satellite setting is left as it was.
			if(newSelectedItem == 0){
				// Normal map selected
				app.setSatelliteMaps(false);
			}
			else if(newSelectedItem == 1){
				// Satellite image selected
				app.setSatelliteMaps(true);
			}
		}
	}
	
	
	private void toggleChooseButton(boolean enabled){
		// enable/disable 'Choose' dependent on the selected item
		Button button = (Button)findViewById(R.id.button_choose_map);
		if(button != null){
			// The listener is registered on every call, including the initial reset in onCreate.
			button.setOnClickListener(this);
			button.setEnabled(enabled);
		}		
	}
	
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId()){
		case R.id.button_choose_map:
			finishWithOk();
			break;
		}
	}

	private void finishWithOk(){
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}

}
