/*
 * Draws a calibrated map bitmap with a marker and name for each competitor of the followed group,
 * and lets the user pan by dragging and zoom by pinching. A screen position is (image pixel +
 * viewport offset) * scale, with the offsets kept in unscaled image pixels; draw, onTouch,
 * centerToScreen and centerMap all rely on that. The calibrator supplies both the bitmap and the
 * coordinate-to-pixel conversion, so no map or markers are drawn until setCalibrator provides one
 * with an image.
 */
package com.telrevel.newwell.realtimeevents.custom_mapview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.telrevel.newwell.droid.shared.dao.Competitor;
import com.telrevel.newwell.droid.shared.dao.GpsCoordinate;
import com.telrevel.newwell.droid.shared.dao.Group;
import com.telrevel.newwell.droid.shared.data.GpsPoint;
import com.telrevel.newwell.droid.shared.data.UserColor;
import com.telrevel.newwell.droid.utils.SharedUtils;
import com.telrevel.newwell.realtimeevents.NewwellRealtimeEventsApp;
import com.telrevel.newwell.realtimeevents.R;
import com.telrevel.newwell.realtimeevents.utils.Utils;

import java.util.List;

public class CustomMapView extends View implements View.OnTouchListener
{
	public static final String TAG = "CustomMapView";
	private NewwellRealtimeEventsApp app = null;
	/**
	 * Multiplier from image pixels to screen pixels, held between 0.1 and 5.0 by the scale
	 * listener.
	 */
	private float scale = 1.0f;
	private CustomMapCalibrator calibrator = null;

	/**
	 * DRAG only from a first-finger down until the next up or pointer-up; a pinch also clears it.
	 */
	private int touchMode = Utils.NO_MODE;
	private Point dragStart = null;
	private ScaleGestureDetector scaleDetector = null;
	
	private float viewPortX = 0.0f;
	private float viewPortY = 0.0f;

	
	public CustomMapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		dragStart = new Point();
		app = (NewwellRealtimeEventsApp)context.getApplicationContext();
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}

	
	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);
		if(calibrator != null && calibrator.getMapImage() != null){
			// Create rectangle of the source map image
			Rect src = new Rect(0, 0, calibrator.getMapImage().getWidth(), calibrator.getMapImage().getHeight());
			
			// Create scaled x,y,w,h
			int scaledX = (int)(viewPortX * scale);
			int scaledY = (int)(viewPortY * scale);
			int scaledW = (int)(calibrator.getMapImage().getWidth() * scale);
			int scaledH = (int)(calibrator.getMapImage().getHeight() * scale);
			
			// Create dest rectangle to draw image in
			Rect dst = new Rect(scaledX, scaledY, scaledX+scaledW, scaledY+scaledH);
			
			// Draw rectangle
			canvas.drawBitmap(calibrator.getMapImage(), src, dst, new Paint());
			
			Paint paint = new Paint();
			paint.setColor(0xffff0000);
			
			Group group = app.getGroupById(app.getFollowedGroup());
			if(group != null){
				List<Competitor> competitors = group.getCompetitors();
				if(competitors != null){
					// transform and draw all competitors' latest coordinates
					for(Competitor c : competitors){
						// A null latitude or longitude becomes 0.0; the value is truncated to int
						// and passed through the shared converter, whose result getPoint reads as
						// millionths of a degree.
						GpsCoordinate coordinate = new GpsCoordinate(c.getLatitude(), c.getLongitude());
						coordinate.setLatitudeConvertedIntValue(SharedUtils.convertCoordinateToRealFormat(new Double((c.getLatitude() != null)?c.getLatitude().doubleValue():0.0).intValue()));
						coordinate.setLongitudeConvertedIntValue(SharedUtils.convertCoordinateToRealFormat(new Double((c.getLongitude() != null)?c.getLongitude().doubleValue():0.0).intValue()));
						if(coordinate != null){
							GpsPoint point = calibrator.getPoint(coordinate.getLatitudeConvertedIntValue(), coordinate.getLongitudeConvertedIntValue());
							UserColor userColor = c.getUserColor();
							String text = c.getFirstName() + " " + c.getLastName();
							// Half this width is subtracted to center the name horizontally over
							// the marker.
							int textWidth = (int) paint.measureText(text);
							
							// Pick the user's icon bitmap
							Bitmap bitmap = null;
							if(userColor != null){
								bitmap = userColor.getBitmap().getBitmap();
							}
							
							// Draw shadow text first
							paint.setColor(0xff000000);
							// The black copy sits one pixel right of and one pixel below the
							// colored text drawn next, giving a shadow; both sit above the marker
							// point.
							canvas.drawText(text, (int)((point.getX() + viewPortX) * scale)+1 - (textWidth>>1), (int)((point.getY() + viewPortY) * scale)-12, paint);
							
							// Draw letters
							if(userColor != null){
								paint.setColor(userColor.getNameColor());
							}else{
								paint.setColor(0xffff0000);
							}
							canvas.drawText(text, (int)((point.getX() + viewPortX) * scale) - (textWidth>>1), (int)((point.getY() + viewPortY) * scale)-13, paint);
							
							// Draw Bitmap icon, default (blue) if the user has none
							if(bitmap == null){
								bitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.blue)).getBitmap();
							}
							// The icon is centered on the point by subtracting half its width and
							// height.
							if(bitmap != null)
								canvas.drawBitmap(bitmap, (int)((point.getX() + viewPortX) * scale)-(bitmap.getWidth()>>1), (int)((point.getY() + viewPortY) * scale)-(bitmap.getHeight()>>1), paint);
						}
					}
				}
			}
		}
	}
	
	public boolean onTouch(View v, MotionEvent event)
	{
		int xDif;
		int yDif;
		// Handle touch events here...
		int action = event.getAction();
		// The scale detector sees every event first, so a pinch updates scale and clears DRAG
		// before the switch runs.
		scaleDetector.onTouchEvent(event);
		// Masking strips the pointer index, so a second finger's lift matches ACTION_POINTER_UP
		// and ends the drag.
		switch(action & MotionEvent.ACTION_MASK){
		case MotionEvent.ACTION_DOWN:
			dragStart.set((int)event.getX(), (int)event.getY());
			touchMode = Utils.DRAG;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			touchMode = Utils.NO_MODE;
			break;
		case MotionEvent.ACTION_MOVE:
			if(touchMode == Utils.DRAG){
				xDif = dragStart.x - (int)event.getX();
				yDif = dragStart.y - (int)event.getY();
				dragStart.set((int)event.getX(), (int)event.getY());
				// Screen deltas are divided by scale to get image pixels: at scale 2, a 40 px move
				// right gives xDif -40 and viewport +20, which shifts the image 40 screen pixels.
				viewPortX = viewPortX - xDif / scale;
				viewPortY = viewPortY - yDif / scale;
				invalidate();
			}
			break;
		}
		
		return false;
	}

	private void centerToScreen(float oldScale, float newScale){
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		// Image coordinate under the view center at the old scale; the new offsets keep it there.
		// Example: width 800, old scale 1, viewPortX -100 gives centerX 500; at scale 2 viewPortX
		// becomes 200 - 500 = -300, and (500 - 300) * 2 = 400, still the center.
		float centerX = (viewWidth>>1) / oldScale - viewPortX;
		float centerY = (viewHeight>>1) / oldScale - viewPortY;
		viewPortX = (viewWidth>>1) / newScale - centerX;
		viewPortY = (viewHeight>>1) / newScale - centerY;
	}
	
	
	public void setCalibrator(CustomMapCalibrator calibrator){ this.calibrator = calibrator; }
	public CustomMapCalibrator getCalibrator() { return calibrator; }
	public void setViewPortX(float viewPortX) { this.viewPortX = viewPortX; }
	public float getViewPortX() { return viewPortX; }
	public void setViewPortY(float viewPortY) { this.viewPortY = viewPortY; }
	public float getViewPortY() { return viewPortY; }
	
	
	// Scales the map image -> center to screen coordinate system (0,0)
	public void centerMap(){
		// Requires a calibrator with an image. The offsets are in unscaled image pixels.
		int imageW = calibrator.getMapImage().getWidth();
		// Integer halves place the image center at the screen origin at any scale, e.g. 801 px
		// wide gives -400.
		int imageH = calibrator.getMapImage().getHeight();
		setViewPortX(-(imageW/2));
		setViewPortY(-(imageH/2));		
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			touchMode = Utils.NO_MODE;
			float oldScale = scale;
			scale *= detector.getScaleFactor();
			scale = Math.max(0.1f, Math.min(scale, 5.0f));
			// At a clamp bound the scale stays the same, so no recentering or redraw happens.
			if(scale != oldScale){
				centerToScreen(oldScale, scale);
				invalidate();
			}
			return true;
		}
	}
}
