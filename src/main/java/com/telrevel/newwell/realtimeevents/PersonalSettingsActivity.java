/*
 * Edits the user's own competitor profile: weight, height, birth date, heart rate limits, gender
 * and time zone. onCreate wires the buttons, check boxes, spinner and a birth date watcher, fills
 * the fields from the app's own competitor or from defaults, then fills the time zone list. The
 * watcher strips characters other than digits and dashes and, once the date is ten characters
 * long, resets the maximum heart rate to 220 minus the age. Save checks every field on a copy,
 * shows all problems in one toast, and only after a successful DataManager save replaces the app's
 * own competitor and finishes with RESULT_OK.
 */
package com.telrevel.newwell.realtimeevents;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telrevel.newwell.droid.shared.dao.Competitor;
import com.telrevel.newwell.droid.utils.SharedUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class PersonalSettingsActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	public final static String TAG = "PersonalSettings";
	
	private NewwellRealtimeEventsApp app = null;
	
	/**
	 * Shared by display, age calculation and saving; a full dd-MM-yyyy value is exactly 10
	 * characters, the length the watcher and calculateAge test for. Parsing is lenient by default,
	 * so a day or month out of range rolls over into a later date instead of failing.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = ((NewwellRealtimeEventsApp) getApplicationContext());
		
		setContentView(R.layout.personal_settings);
		// Must run before populateOwnCompetitorInfo: the birth date watcher is attached here, so
		// setting that field later fires it.
		checkControls();
		
		populateOwnCompetitorInfo();
		populateTimezoneSpinner();
	}
	
	private void checkControls() {
		Button save = (Button) findViewById(R.id.settings_save);
		if (save != null) {
			save.setOnClickListener(this);
		}
		
		Button cancel = (Button) findViewById(R.id.settings_cancel);
		if (cancel != null) {
			cancel.setOnClickListener(this);
		}
		
		Spinner spinner = (Spinner) findViewById(R.id.personal_settings_spinner_timezone);
		if (spinner != null) {
			spinner.setOnItemSelectedListener(this);
		}
		
		TextView dob = (TextView) findViewById(R.id.edit_settings_birth_date);
		if (dob != null) {

			dob.addTextChangedListener(new TextWatcher(){

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					
					
				}

				@Override
				public void afterTextChanged(Editable s) {
			        // Keep only digits and dashes, checking the current text after each removal
			        for (int i = 0; i < s.length(); i++) {
			          char c = s.charAt(i);
			          if (!Character.isDigit(c) && c != '-') {
			            // Changing s inside afterTextChanged makes the framework call this watcher
			            // again for the new text, which then has nothing left to delete.
			            s.delete(i, i+1);
			            // Stepping back makes the loop check the character that slid into position
			            // i; for "12a-" the 'a' at index 2 is removed and index 2 is checked
			            // again, now holding '-'.
			            i--;
			          }
			        }
			        String txt = s.toString();
			        // Only a complete ten-character date triggers a recalculation; shorter or
			        // longer text leaves the maximum heart rate as it is.
			        if (txt != null && txt.length() == 10) {
			        	tryUpdateHrMax();
			        }
					
				}
				
			});
			
		}
	}
	
	private void populateTimezoneSpinner() {
		List<String> timeZones = SharedUtils.getTimeZones();
		// A null or empty list leaves the spinner without an adapter, and saveCompetitor then
		// reads no time zone and reports no error for it.
		if (timeZones != null && timeZones.size() > 0) {
			Log.d(TAG, "Found " + timeZones.size() + " timezones.");
			Spinner spinner = (Spinner) findViewById(R.id.personal_settings_spinner_timezone);
			if (spinner != null) {
				// Get current's competitor TZ.
				String selectedTimeZone = null;
				if (app.getOwnCompetitor() != null && app.getOwnCompetitor().getTimeZone() != null) {
					selectedTimeZone = app.getOwnCompetitor().getTimeZone();
				} else {
					selectedTimeZone = TimeZone.getDefault().getID();
					Log.d(TAG, "Get default timezone: " + selectedTimeZone);
				}
				String[] items = new String[timeZones.size()];
				int count = 0;
				// Stays at the first entry when the wanted zone is not in the list.
				int selection = 0;
		        for(String zone : timeZones) {
		            items[count] = zone;
		            if (zone.equals(selectedTimeZone)) {
		            	selection = count;
		            }
		            count++;
		        }
		        
		        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
		                android.R.layout.simple_spinner_item, items);
		        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        spinner.setAdapter(adapter); 
		    	spinner.setSelection(selection);
			}
		}
		
	}
	
	private void populateOwnCompetitorInfo() {
		CheckBox cbMale = (CheckBox) findViewById(R.id.edit_settings_male);
		CheckBox cbFemale = (CheckBox) findViewById(R.id.edit_settings_female);
		
		EditText weight = (EditText) findViewById(R.id.edit_settings_weight);
		EditText height = (EditText) findViewById(R.id.edit_settings_height);
		EditText dob = (EditText) findViewById(R.id.edit_settings_birth_date);
		EditText hrMin = (EditText) findViewById(R.id.edit_settings_hr_min);
		EditText hrMax = (EditText) findViewById(R.id.edit_settings_hr_max);
		
		// Setup chech boxes
		if (cbMale != null && cbFemale != null) {
	    	cbMale.setOnClickListener(this);
	    	cbFemale.setOnClickListener(this);
		}
		
		Competitor comp = app.getOwnCompetitor();
		
		if (comp != null) {
			// If own competitor info exists - preload it.
			if (weight != null) {
				weight.setText("" + comp.getBodyMass());
			}
			if (height != null) {
				height.setText("" + comp.getHeight());
			}
			// The watcher is already attached, so setting the date fires tryUpdateHrMax; hrMax is
			// set below, after it, so the stored maximum replaces the computed one.
			if (dob != null) {
				dob.setText(sdf.format(comp.getBirthDate()));
			}
			
			if (hrMin != null) {
				hrMin.setText("" + comp.getHeartRateMin());
			}
			
			if (hrMax != null) {
				hrMax.setText("" + comp.getHeartRateMax());
			}
			
			if (cbMale != null && cbFemale != null) { 
				// Any gender value other than FEMALE is shown as male.
				if (comp.getGender().equals("FEMALE")) {
					 cbMale.setChecked(false);
					 cbFemale.setChecked(true);
				} else {
					 cbMale.setChecked(true);
					 cbFemale.setChecked(false); 
				}
			}
		} else {
			// Set default values
			if (weight != null) {
				weight.setText("70.0");
			}
			if (height != null) {
				height.setText("170.0");
			}
			if (dob != null) {
				dob.setText("01-01-1971");
			}
			
			if (hrMin != null) {
				hrMin.setText("60");
			}
			
			// Fills hrMax as 220 minus the age that the default birth date gives.
			tryUpdateHrMax();

			if (cbMale != null && cbFemale != null) {  
				 cbMale.setChecked(true);
				 cbFemale.setChecked(false); 
			}
		}
	}
	
	private void tryUpdateHrMax() {
		EditText dob = (EditText) findViewById(R.id.edit_settings_birth_date);
		EditText hrMax = (EditText) findViewById(R.id.edit_settings_hr_max);
		if (dob != null && hrMax != null) {
			// Example: an age of 30 gives 190; an incomplete or unparsable date gives a null age
			// and leaves 220.
			Integer maxRate = 220; // -age
			Integer age = calculateAge(dob.getText().toString());
			if (age != null) {
			   	maxRate-=age;
			}
			Log.i(TAG, "Calculated age " + age + " -> hr max " + maxRate);
			hrMax.setText("" + maxRate);
		}
	}


	/**
	 * Returns whole years since the birth date, or null when the text is not ten characters or
	 * cannot be parsed. The year difference drops by one while this year's birthday is still
	 * ahead: with today at month index 3, day 5 and a birthday at month index 3, day 10, it drops
	 * by one, while a birthday on day 5 or earlier keeps it.
	 */
	private Integer calculateAge(String dobString) {
		Integer ret = null;
		try {
			if (dobString.length() != 10) {
				ret = null;
			} else {
		    Date dob = sdf.parse(dobString);
			GregorianCalendar   today = new GregorianCalendar();
			GregorianCalendar   birthDate = new GregorianCalendar();

			birthDate.setTime(dob);

			int year1 = today.get(GregorianCalendar.YEAR);
			int year2 = birthDate.get(GregorianCalendar.YEAR);
			int month1 = today.get(GregorianCalendar.MONTH);
			int month2 = birthDate.get(GregorianCalendar.MONTH);
			int day1 = today.get(GregorianCalendar.DAY_OF_MONTH);
			int day2 = birthDate.get(GregorianCalendar.DAY_OF_MONTH);
			int years = year1 - year2;

			if (month1 < month2) {
			    years--;
			} else {
			    if (month1 == month2) {
			        if (day1 < day2)
			            years--;
			    }
			}
			ret = years;
			}
		} catch (ParseException e) {
		}
		return ret;
	}
	
	@Override
	public void onClick(View v) {
		boolean result = false;
		
		switch(v.getId()) {
	    case R.id.settings_save:
	    	// Finishes only when saving succeeded; otherwise the activity stays open showing the
	    	// toast from saveCompetitor.
	    	result = saveCompetitor();
	    	if (result) {
	    	   setResult(Activity.RESULT_OK);
	           finish();
	    	}
	    	break;
	    case R.id.settings_cancel:
	    	setResult(Activity.RESULT_CANCELED);
	    	finish();
	    	break;
		case R.id.edit_settings_female:
			// A click on Female check box, then continues with the male handling.
			checkCheckboxes(false);
		case R.id.edit_settings_male:
			checkCheckboxes(true);
			break;
		}
		
		
	}
	
	/**
	 * Leaves exactly one gender box checked: a box that is now checked clears the other, and if
	 * the click left both unchecked the clicked box is checked again; isMale tells which box was
	 * clicked.
	 */
	private void checkCheckboxes(boolean isMale) {
		CheckBox cbMale = (CheckBox) findViewById(R.id.edit_settings_male);
		CheckBox cbFemale = (CheckBox) findViewById(R.id.edit_settings_female);
		
		if (cbMale != null && cbFemale != null) {
			if (isMale) {
				// A click on Male checkbox
				if (cbMale.isChecked()) {
					cbFemale.setChecked(false);
				} else if (cbFemale.isChecked()) {
					cbMale.setChecked(false);
				}
				
				if (!cbMale.isChecked() && !cbFemale.isChecked()) {
					cbMale.setChecked(true);
				}
			} else {
				if (cbFemale.isChecked()) {
					cbMale.setChecked(false);
				} else if (cbMale.isChecked()) {
					cbFemale.setChecked(false);
				}
				if (!cbFemale.isChecked() && !cbMale.isChecked()) {
					cbFemale.setChecked(true);
				}			
			}
		}
	}

	/**
	 * Returns true only when every field parsed and DataManager returned a saved competitor.
	 */
	private boolean saveCompetitor() {
		boolean ret = false;
		Log.d(TAG, "saveCompetitor");
		
		Resources r = getResources();
		
		Competitor copy = null;
		List<String> errors = new ArrayList<String>();
		
		if (app.getOwnCompetitor() != null) {
			// Changes go to a copy, so the app's own competitor stays as it was if checking or
			// saving fails.
			copy = new Competitor(app.getOwnCompetitor());
		} else {
			copy = new Competitor();
		}
		
		EditText weight = (EditText) findViewById(R.id.edit_settings_weight);
		if (weight != null) {
			Double val = null;
			try {
				val = Double.parseDouble(weight.getText().toString());
			} catch (Exception ex) {
				errors.add(r.getString(R.string.error_weight_is_invalid));
			}
			// A parse failure stores null in the copy, but the collected error stops the copy from
			// being saved.
			copy.setBodyMass(val);
		}
		
		EditText height = (EditText) findViewById(R.id.edit_settings_height);
		if (height != null) {
			Double val = null;
			try {
				val = Double.parseDouble(height.getText().toString());
			} catch (Exception ex) {
				errors.add(r.getString(R.string.error_height_is_invalid));
			}
			copy.setHeight(val);
		}
		
		EditText dob = (EditText) findViewById(R.id.edit_settings_birth_date);
		if (dob != null) {
		   try {
			   // On failure the copy keeps the birth date it got from the existing competitor; the
			   // error still blocks saving.
			   copy.setBirthDate(sdf.parse(dob.getText().toString()));
		   } catch (Exception ex) {
			   Log.w(TAG, "Failed to parse birthdate in settings\n" + ex.getMessage());
			   errors.add(r.getString(R.string.error_birthday_wrong_format_or_empty));
		   }
		} 
		
		
		EditText hrMin = (EditText) findViewById(R.id.edit_settings_hr_min);
		if (hrMin != null) {
			Integer val = null;
			try {
			  val = Integer.parseInt(hrMin.getText().toString());
			} catch (Exception ex) {
				Log.w(TAG, "Failed to parse integer from hrMin field.\n" + ex.getMessage());
				errors.add(r.getString(R.string.error_hr_min_is_invalid));
			} 
			copy.setHeartRateMin(val);
		} 
		
		EditText hrMax = (EditText) findViewById(R.id.edit_settings_hr_max);
		if (hrMax != null) {
			Integer val = null;
			try {
				val = Integer.parseInt(hrMax.getText().toString());
			} catch (Exception ex) {
				Log.w(TAG, "Failed to parse integer from hrMax field.\n" + ex.getMessage());
			    errors.add(r.getString(R.string.error_hr_max_is_invalid));
			} 
			copy.setHeartRateMax(val);
		}
		
		CheckBox cbMale = (CheckBox) findViewById(R.id.edit_settings_male);
		CheckBox cbFemale = (CheckBox) findViewById(R.id.edit_settings_female);
		
		if (cbMale != null && cbFemale != null) {  
			// Female is checked first, so if both boxes were checked the copy is saved as FEMALE.
			if (cbFemale.isChecked()) {
				copy.setGender("FEMALE");
			} else if (cbMale.isChecked()) {
				copy.setGender("MALE");
			} else {
				errors.add(r.getString(R.string.error_gender_not_selected));
			}
		}
		
		Spinner spinner = (Spinner) findViewById(R.id.personal_settings_spinner_timezone);
		if (spinner != null) {
			@SuppressWarnings("unchecked")
			ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
			if (adapter != null) {
				 String timeZone = adapter.getItem(spinner.getSelectedItemPosition());
				 if (timeZone != null && timeZone.length() > 0) {
					 copy.setTimeZone(timeZone);
				 } else {
					 errors.add(r.getString(R.string.error_time_zone_invalid));
				 }
			}
		}
		
		
		// Joins all messages under one heading, one per line, into a single long toast; a bad
		// weight and a bad height give the heading plus two lines.
		if (errors != null && errors.size()>0) {
			String fullErrorList = r.getString(R.string.following_errors_were_found);
		    for(String error : errors) {
			   fullErrorList = fullErrorList + "\n" + error;
		    }
		    Toast.makeText(this, fullErrorList, Toast.LENGTH_LONG).show();
		} else {
		    // The object returned by DataManager, not the copy, becomes the app's own competitor;
		    // a null return means saving failed.
		    Competitor saved = DataManager.saveCompetitor(copy);
		    if (saved != null) {
			   app.setOwnCompetitor(saved);
			   ret = true;
		    } else {
			    // Saving failed
			    Toast toast = Toast.makeText(this, R.string.failed_to_save_your_information, Toast.LENGTH_LONG);
			    toast.show();
		    }
		}
		return ret;
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		// Ignore
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	    // Ignore	
	}
}
