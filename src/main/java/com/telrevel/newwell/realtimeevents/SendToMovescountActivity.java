/*
 * Lets the user pick an activity type from a list loaded from a bundled XML asset, then reports
 * the current exercise, from its stored start time until now, as a single move to Movescount
 * through DataManager. onCreate checks that a start time exists, parses the asset into
 * MovescountActivity objects, turns them into id/name maps for a SimpleAdapter, and wires the list
 * and both buttons. The send button computes the end time from server time, builds an NWMovesDTO
 * and clears the start time on success. The remove button clears the start time, broadcasts the
 * close-services intent and closes the screen.
 */
package com.telrevel.newwell.realtimeevents;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.telrevel.newwell.droid.shared.dao.suunto.NWMoveDTO;
import com.telrevel.newwell.droid.shared.dao.suunto.NWMovesDTO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SendToMovescountActivity extends Activity implements android.widget.AdapterView.OnItemClickListener, android.view.View.OnClickListener 
{
	public static final String TAG = "SendToMovescount";
	/**
	 * Asset read by getMovescountData. Each activity element needs id, name_FI and name_EN
	 * children.
	 */
	private static final String movesCountDataFile = "movescount_ids.xml";
	private static final boolean setSelectActivityTitle = true; 
	/**
	 * Filled by readMovescountActivities in document order, so a ListView position equals the
	 * index in this list.
	 */
	private List<MovescountActivity> activities = null; 

	private NewwellRealtimeEventsApp app = null;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_to_movescount);
		if (setSelectActivityTitle)
			setTitle(getResources().getString(R.string.select_activity));
		app = (NewwellRealtimeEventsApp) getApplicationContext();
		// TODO remove?
		if (com.telrevel.newwell.realtimeevents.utils.Utils.GetExerciseStartTime(this) == null){
			Toast noTimeSet = Toast.makeText(
					this.getApplicationContext(),
					R.string.movescount_no_start_time, Toast.LENGTH_SHORT); 
			noTimeSet.show();
			finish();
		}
		readMovescountActivities();
		// Each row is a map with "id" and "activity_name". sendToMovesCount reads "id" back from
		// the checked row, so these keys must stay in step.
		ArrayList<HashMap<String, String>> movescountActivities = new ArrayList<HashMap<String, String>>();  
		Iterator<MovescountActivity> iter = activities.iterator();
		while (iter.hasNext()){
			MovescountActivity activity = iter.next();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("id", Integer.toString(activity.getId())); 
			map.put("activity_name", activity.getName());
			movescountActivities.add(map);
		}
		ListAdapter adapter = new SimpleAdapter(
				this, movescountActivities,
				R.layout.movescount_list_item,
                new String[] { "activity_name" }, 
                new int[] { R.id.movescount_activity_name });
		
		 // The binder writes the text straight into the bound view. The view with id
		 // movescount_activity_name must therefore be a TextView, or the cast throws
		 // ClassCastException.
		 SimpleAdapter.ViewBinder viewBinder = new SimpleAdapter.ViewBinder() 
		 {
		        @Override
		        public boolean setViewValue(View view, Object data, String textRepresentation) 
		        {	
		        	TextView customTextView = (TextView)view;
		        	customTextView.setText(textRepresentation);
		            return true;
		        }
		    };
		    ((SimpleAdapter)adapter).setViewBinder(viewBinder);
		
		ListView lv = (ListView) findViewById(R.id.movescount_activity_list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		// Single-choice mode with row 0 checked, so a send made without touching the list uses the
		// first activity in the XML.
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setItemChecked(0, true);
		
		Button button = (Button) findViewById(R.id.button_send_to_movescount);
		button.setOnClickListener(this);
		
		button = (Button) findViewById(R.id.button_remove_tracking);
		button.setOnClickListener(this);
	}
    /**
     * Returns the text of the first child node of the first matching tag under e. A missing tag or
     * an empty element makes item(0) return null, and the next call then throws
     * NullPointerException.
     */
    private String getXmlValue(Element e, String tag){
   		Element valueElement = (Element)e.getElementsByTagName(tag).item(0);
		Node nValue = valueElement.getChildNodes().item(0);
		return nValue.getNodeValue();
    }
	
	private void readMovescountActivities() 
	{
		Document doc = getMovescountData();
		activities = new ArrayList<MovescountActivity>();
		NodeList nodes = doc.getElementsByTagName("activity");
		for (int i = 0; i < nodes.getLength(); i++) 
		{
		    Element element = (Element) nodes.item(i);
		    // A non-numeric id throws NumberFormatException, which nothing here catches.
		    int id = Integer.parseInt(getXmlValue(element, "id"));
		    String name = "";
		    
		    // A Finnish default locale picks name_FI and any other language picks name_EN; for
		    // example, a device set to Swedish shows the English names.
		    if (Locale.getDefault().getISO3Language().equals("fin"))
		    {
		    	name = getXmlValue(element, "name_FI");
		    }
		    else
		    {
		    	name = getXmlValue(element, "name_EN");
		    }
		    MovescountActivity activity = new MovescountActivity();
		    activity.setId(id);
		    activity.setName(name);
		    activities.add(activity);
		    
		}
	}
	/**
	 * Parses the asset into a DOM. IO and parser errors are only printed, and in that case the
	 * method returns null.
	 */
	private Document getMovescountData() 
	{
		Document doc = null;
		BufferedReader reader = null;
		InputStream in = null;
		try 
		{
			in = getAssets().open(movesCountDataFile);
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    InputSource is = new InputSource();
		    is.setByteStream(in);
		    doc = db.parse(is);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		catch (javax.xml.parsers.ParserConfigurationException e) 
		{
			e.printStackTrace();
		} 
		catch (SAXException e) 
		{
			e.printStackTrace();
		} 
		finally
		{
			if (reader != null) 
				try 
				{
					reader.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			// The asset stream is closed here whether or not parsing succeeded; the parsed
			// Document no longer needs it.
			if (in != null) 
				try 
				{
					in.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
		}
		return doc;
	}
	
	/**
	 * Holder for one parsed activity: the numeric Movescount id and the display name chosen for
	 * the device language.
	 */
	private class MovescountActivity
	{
		private String name;
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public int getId() {
			return id;
		}
		public void setId(int id) {
			this.id = id;
		}
		private int id;
	}

	/**
	 * Marks the tapped row as the single checked item, which sendToMovesCount later reads through
	 * getCheckedItemPosition.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListView lv = (ListView) parent;
		lv.setItemChecked(position, true);
		Log.v(TAG, "Selected position: " + Integer.toString(lv.getCheckedItemPosition()));
	}
	private void sendToMovesCount(){
		// The start time is read again on each send; without one, nothing is sent and only a toast
		// is shown.
		Date startTime = com.telrevel.newwell.realtimeevents.utils.Utils.GetExerciseStartTime(this);
		if (startTime == null){
			Toast noTimeSet = Toast.makeText(
					this.getApplicationContext(),
					R.string.movescount_no_start_time, Toast.LENGTH_SHORT); 
			noTimeSet.show();
		}
		else{
			// get time from server
			long newTime = System.currentTimeMillis();
			// A null result is treated as no connection: the user is asked to try again and
			// nothing is changed.
			Long serverTime = DataManager.getServerTime();
			if (serverTime == null){
				Toast noConnection = Toast.makeText(
						this.getApplicationContext(),
						R.string.no_connection_to_server_try_again, Toast.LENGTH_SHORT); 
				noConnection.show();
			}
			else{
				newTime = System.currentTimeMillis() - newTime;
				Date endTime = new Date(serverTime + newTime);
				// The DTO gets its own Date instance rather than the one returned by Utils.
				Date startTimeCopy = new Date(startTime.getTime());
				// An end before the start, for example a stored start time ahead of server time,
				// is rejected with a generic error toast.
				if (endTime.before(startTimeCopy)){
					Toast applicationError = Toast.makeText(
							this.getApplicationContext(),
							R.string.error_try_again, Toast.LENGTH_SHORT); 
					applicationError.show();
				}
				else{
					NWMoveDTO movescountMove = new NWMoveDTO();
					movescountMove.setStartTime(startTimeCopy);
					movescountMove.setStopTime(endTime);
					ListView lv = (ListView) findViewById(R.id.movescount_activity_list);
					// The checked position indexes the adapter's maps, whose "id" value is the
					// Movescount activity id as a string.
					HashMap<String, String> selectedItem = (HashMap<String, String>)lv.getItemAtPosition(lv.getCheckedItemPosition());
					movescountMove.setActivityId(Integer.parseInt(
							selectedItem.get("id")));
					// Used only by the log lines below, and it formats in the device's default
					// time zone.
					SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z");
					Log.v(TAG, "Selected activity: " + selectedItem.get("id"));
					Log.v(TAG, "Move start time: " + startTimeCopy.getTime() + " = " + timeFormatter.format(startTimeCopy));
					Log.v(TAG, "Move end time: " + endTime.getTime() + " = " + timeFormatter.format(endTime));
					List<NWMoveDTO> moves = new ArrayList<NWMoveDTO>();
					moves.add(movescountMove);
					NWMovesDTO movesToSend = new NWMovesDTO(moves);
					// The start time is cleared and the screen closed only on success. On failure
					// both stay, so the user can retry with the same start time.
					if (DataManager.sendToMovescount(movesToSend)){
						com.telrevel.newwell.realtimeevents.utils.Utils.ClearExerciseStartTime(this);
						Toast success = Toast.makeText(
								this.getApplicationContext(),
								R.string.movescount_data_send_success, Toast.LENGTH_SHORT); 
						success.show();
						finish();
					}
					else{
						Toast failure = Toast.makeText(
								this.getApplicationContext(),
								R.string.movescount_data_send_fail, Toast.LENGTH_SHORT); 
						failure.show();
					}
						
				}
			}
		}
	}
	/**
	 * Drops the stored start time without sending anything, so a later send finds no start time
	 * and shows the no-start-time toast.
	 */
	private void removeTracking(){
		com.telrevel.newwell.realtimeevents.utils.Utils.ClearExerciseStartTime(this);
		// TODO Does this closes our services - do we need this?
		sendBroadcast(NewwellRealtimeEventsMainActivity.closeServicesIntent);
		finish();
	}
	/**
	 * Dispatches the two buttons wired in onCreate; any other view id is ignored.
	 */
	public void onClick(View v) 
	{
        switch (v.getId()) 
        {
	        case R.id.button_send_to_movescount:
	        	sendToMovesCount();
	            break;
	        case R.id.button_remove_tracking:
	        	removeTracking();
	        	break;
        }
	}

}
