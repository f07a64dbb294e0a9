/*
 * Turns JSON numbers into Dates by treating them as milliseconds since the epoch, rejecting
 * anything else.
 */
package com.telrevel.newwell.droid.shared.network;

import android.util.Log;

import flexjson.JSONException;
import flexjson.JsonNumber;
import flexjson.ObjectBinder;
import flexjson.factories.DateObjectFactory;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Date factory that deserializes Long and Integer millisecond values.
 */
public class LongDateObjectFactory extends DateObjectFactory {
	public static final String TAG = "LongDateObjectFactory";
	
    @SuppressWarnings("rawtypes")
	@Override
    public Object instantiate( ObjectBinder context, Object value, Type targetType, Class targetClass ) {
    	// Logs every incoming value at debug level before conversion.
    	Log.d(TAG, "instantiate: convert " + value + " to date");
    	Date date;
        // Unwrapping first lets the Long branch below handle wrapped numbers.
        if ( value instanceof JsonNumber ) value = ((JsonNumber)value).toLong(); // flexjson 3 wraps numbers
        if ( value instanceof Long ) {
        	Log.d(TAG, "instantiate: from Long");
        	Long timems = (Long)value;
        	date = new Date(timems);
        } else if ( value instanceof Integer ) {
        	Log.d(TAG, "instantiate: from Integer");
        	// Adding to 0L widens the int to long, so Integer 1000 becomes a Date one second after
        	// the epoch.
        	Long timems = 0L + (Integer)value; //Make sure that next expression results in Long!
        	date = new Date(timems);
        } else {
        	// Strings, nulls and other types end here rather than being parsed.
        	throw new JSONException( "Couldn't deserialize " + value + " to a date" );
        }
    	return date;
    }
}
