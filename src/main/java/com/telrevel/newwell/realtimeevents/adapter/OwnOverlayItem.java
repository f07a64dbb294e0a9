/*
 * An overlay item that carries an optional UserColor beside the point, title and description of
 * OverlayItem. The colour starts null, and OwnItemizedOverlay then draws the title in red with no
 * bitmap.
 */
package com.telrevel.newwell.realtimeevents.adapter;

import com.telrevel.newwell.droid.shared.data.UserColor;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class OwnOverlayItem extends OverlayItem {
	private UserColor color = null;

	public OwnOverlayItem(GeoPoint geoPoint, String title, String description) {
		super(geoPoint, title, description);
	}
	
	public void setColor(UserColor color){
		this.color = color;
	}
	
	public UserColor getColor(){
		return color;
	}
}
