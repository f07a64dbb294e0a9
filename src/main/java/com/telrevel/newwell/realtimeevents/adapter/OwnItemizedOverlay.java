/*
 * A map overlay that keeps its own list of OwnOverlayItem markers. After the base class draws the
 * markers, it paints each item's title twice and an optional bitmap at the item's projected screen
 * position. addOverlay appends to the list and calls populate, and the base class then reads the
 * items back through size and createItem. The list field, getItems and those two overrides all
 * share the same ArrayList.
 */
package com.telrevel.newwell.realtimeevents.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.telrevel.newwell.droid.shared.data.UserColor;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

public class OwnItemizedOverlay extends ItemizedOverlay<OwnOverlayItem> {

    public static final String TAG = "OwnItemizedOverlay";
	
	/**
	 * Backing store for the markers. Its index order is the order in which createItem hands items
	 * to the base class.
	 */
	private ArrayList<OwnOverlayItem> overlays = new ArrayList<OwnOverlayItem>();

	public OwnItemizedOverlay(Drawable defaultMarker, Context context) {
		super(defaultMarker);

	}

	@Override
	public void draw(
			Canvas canvas, MapView mapView, boolean shadow) {
		// Lets ItemizedOverlay draw the default markers first, so the titles and bitmaps below are
		// painted over them.
		super.draw(canvas, mapView, shadow);
		Paint paint = new Paint();
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(12);
		paint.setARGB(150, 0, 0, 0);
		
		for (int i = 0; i < overlays.size();i++) {
			OwnOverlayItem item = overlays.get(i);
			if (item!= null) {
				UserColor color = item.getColor();
				GeoPoint point = item.getPoint(); 
				
				
				Point screenCoordinate = new Point();

				// Converts the item's GeoPoint into pixels for the current map view. This is
				// redone on every draw because panning and zooming change the result.
				mapView.getProjection().toPixels(point, screenCoordinate);

					// black title first, then the coloured one shifted by a pixel as a shadow effect
					paint.setColor(Color.BLACK);
					canvas.drawText(item.getTitle(), screenCoordinate.x, screenCoordinate.y - 14,paint);
					
					
					if (color != null)
						paint.setColor(color.getNameColor());
					else
						paint.setColor(Color.RED);
					
					// For a point at (100,200), the black title sits at (100,186) and this
					// coloured one at (99,185). The black copy therefore shows one pixel right and
					// one below.
					canvas.drawText(item.getTitle(), screenCoordinate.x -1 , screenCoordinate.y-15, paint);			
					// The bitmap is centred on the point by subtracting half its size. A 20 by 30
					// image at (100,200) gets its top-left corner at (90,185).
					if ((color != null) && (color.getBitmap() != null)){
						Bitmap bitmap = color.getBitmap().getBitmap();
						if (bitmap != null) {
							canvas.drawBitmap(bitmap, screenCoordinate.x - (bitmap.getWidth()>>1), screenCoordinate.y - (bitmap.getHeight()>>1), paint);			
						}
					}
				
				
				
			
		}
		}
	}
	
	public void addOverlay (OwnOverlayItem overlay)
	{
		overlays.add(overlay);
		// populate must follow each change to the list so the base class picks up the new size and
		// items.
		populate();
	}
	
	public List<OwnOverlayItem> getItems(){
		// Returns the field itself, so items added through this list bypass populate.
		return overlays;
	}
	
	@Override
	protected OwnOverlayItem createItem(int i) {
		return overlays.get(i);
	}

	@Override
	public int size() {
		return overlays.size();
	}

}
