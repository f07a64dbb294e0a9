/*
 * Map view whose touch handling catches any exception from MapView and reports the event as
 * unhandled instead of letting it propagate.
 */
package com.telrevel.newwell.realtimeevents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

public class CustomGoogleMapView extends MapView {

	public CustomGoogleMapView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			return super.onTouchEvent(ev);
		} catch (Exception e) {
			e.printStackTrace();
			// False tells Android this view did not consume the event.
			return false;
		}
	}

}
