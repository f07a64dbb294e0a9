/*
 * Turns a map image's calibration string into a linear pixel-per-degree model and maps integer
 * coordinates to image pixels. calibrate must run first: it parses the CustomMap's string into
 * calibration points, averages scale factors over consecutive point pairs and derives the latitude
 * and longitude at pixel (0,0). getPoint and getCalibrationPoint then read those fields. The
 * bitmap is only stored here for the view that draws it.
 */
package com.telrevel.newwell.realtimeevents.custom_mapview;

import android.graphics.Bitmap;
import android.util.Log;

import com.telrevel.newwell.droid.shared.dao.CustomMap;
import com.telrevel.newwell.droid.shared.data.GpsCalibrationPoint;
import com.telrevel.newwell.droid.shared.data.GpsPoint;
import com.telrevel.newwell.droid.utils.SharedUtils;

import java.util.ArrayList;
import java.util.List;

public class CustomMapCalibrator
{
	public final static String TAG = "CustomMapCalibrator";
	
	/**
	 * When true, getPoint skips the linear model and returns null.
	 */
	private boolean useProjection = false;
	private CustomMap customMapData = null;
	private List<GpsCalibrationPoint> calibrationPoints = null;
	private double pixelsPerLatitudeDegree;
	private double pixelsPerLongitudeDegree;
	/**
	 * Latitude and longitude of image pixel (0,0), the top-left corner, set by calibrate from the
	 * first point.
	 */
	private double zeroLatitude;
	private double zeroLongitude;
	private Bitmap mapImage;
	
	/**
	 * Only stores inputs; the scale and origin fields stay at zero until calibrate is called.
	 */
	public CustomMapCalibrator(Bitmap mapImage, CustomMap customMapData, boolean useProjection){
		setMapImage(mapImage);
		this.customMapData = customMapData;
		this.useProjection = useProjection;
	}
	
	// =========================
	// === Calibrate the map ===
	// =========================
	public void calibrate(){
		Log.v(TAG, "Calibrate()");
		
		calibrationPoints = parseCalibrationPoints();
		if(calibrationPoints.size() > 1){
			// calculate average latitude & longitude distance between points
			double latitudeAvg = 0.0;
			double longitudeAvg = 0.0;
			int latitudeCount = 0;
			int longitudeCount = 0;
			for(int i=1; i<calibrationPoints.size(); i++){
				GpsCalibrationPoint gcpLast = calibrationPoints.get(i-1);
				GpsCalibrationPoint gcpThis = calibrationPoints.get(i);
				
				if(gcpLast != null && gcpThis != null){
					double latitudeDif;
					if(gcpThis.getLatitude() >= gcpLast.getLatitude())
						latitudeDif = gcpThis.getLatitude() - gcpLast.getLatitude();
					else
						latitudeDif = gcpLast.getLatitude() - gcpThis.getLatitude();
					
					double longitudeDif;
					if(gcpThis.getLongitude() >= gcpLast.getLongitude())
						longitudeDif = gcpThis.getLongitude() - gcpLast.getLongitude();
					else
						longitudeDif = gcpLast.getLongitude() - gcpThis.getLongitude();
					
					int mapXDif;
					if(gcpThis.getMapX() >= gcpLast.getMapX())
						mapXDif = gcpThis.getMapX() - gcpLast.getMapX();
					else
						mapXDif = gcpLast.getMapX() - gcpThis.getMapX();
					
					int mapYDif;
					if(gcpThis.getMapY() >= gcpLast.getMapY())
						mapYDif = gcpThis.getMapY() - gcpLast.getMapY();
					else
						mapYDif = gcpLast.getMapY() - gcpThis.getMapY();
					
					// These sums are pixels per degree, averaged over
					// each consecutive pair that differs in that coordinate. Differences are taken
					// as absolute values, so point order does not change the scale.
					if(latitudeDif > 0){
						latitudeAvg += (double)mapYDif / latitudeDif;
						latitudeCount ++;
					}
					if(longitudeDif > 0){
						longitudeAvg += (double)mapXDif / longitudeDif;
						longitudeCount ++;
					}
				}
			}
			// Example with two points A (lat 60.0, lon 24.0, x 100, y 50) and B (lat 59.9, lon
			// 24.2, x 500, y 550): 500 px over 0.1 degrees gives 5000 px per latitude degree, and
			// 400 px over 0.2 degrees gives 2000 px per longitude degree.
			pixelsPerLatitudeDegree = latitudeAvg/latitudeCount;
			pixelsPerLongitudeDegree = longitudeAvg/longitudeCount;
			
			// find the first point to map zero pixel coordinates
			GpsCalibrationPoint firstPoint = calibrationPoints.get(0);
			if(firstPoint != null){
				// Pixel y grows downward as latitude falls, so row 0 lies north of the first
				// point: with A first, 60.0 + 50/5000 = 60.01; column 0 lies west, 24.0 - 100/2000
				// = 23.95.
				zeroLatitude = firstPoint.getLatitude() + (firstPoint.getMapY()/pixelsPerLatitudeDegree);
				zeroLongitude = firstPoint.getLongitude() - (firstPoint.getMapX()/pixelsPerLongitudeDegree);
			}
		}
	}

	
	// ===============================
	// === Get specific calibration ===
	// ===============================
	public GpsCalibrationPoint getCalibrationPoint(int index){
		// The list is only assigned in calibrate, so that must have run before this.
		if(index < 0 || index >= calibrationPoints.size())
			return null;
		else
			return calibrationPoints.get(index);
	}
	
	
	// ===================================================================
	// === Parse GPS calibration points string to GpsCalibrationPoints ===
	// ===================================================================
	private List<GpsCalibrationPoint> parseCalibrationPoints(){
		List<GpsCalibrationPoint> calPoints = new ArrayList<GpsCalibrationPoint>();
		
		if(calPoints != null && customMapData != null){
			// Fields come in groups of four separated by '|': longitude, latitude, map x, map y,
			// with longitude before latitude.
			String [] parts = customMapData.getCalibrationString().split("\\|");
			// Shifting right by two divides by four and drops a trailing incomplete group, e.g. 9
			// fields give 2 points and the ninth is ignored.
			int howManyFound = parts.length >> 2;
			// With fewer than two points the list is returned empty, so calibrate changes nothing.
			if(howManyFound > 1){
				for(int i=0; i<howManyFound; i++){
					double parsedLongitude = SharedUtils.parseDouble(parts[(i<<2)+0]);
					double parsedLatitude = SharedUtils.parseDouble(parts[(i<<2)+1]);
					int parsedMapX = SharedUtils.parseInteger(parts[(i<<2)+2]);
					int parsedMapY = SharedUtils.parseInteger(parts[(i<<2)+3]);
					calPoints.add(new GpsCalibrationPoint(parsedMapX, parsedMapY, parsedLatitude, parsedLongitude));
				}
			}else{
				Log.e(TAG, "Could not find enough calibration points. At least 2 points required, found: " + howManyFound + "point(s)");
			}
		}
		
		return calPoints;	
	}

	
	// ==================================================================================
	// === Get GPS Point from the real latitude and longitude integer converted values ===
	// ==================================================================================
	public GpsPoint getPoint(int latitude, int longitude){
		double x;
		double y;
		GpsPoint point = null;
		
		if(!useProjection){
			// Inputs are millionths of a degree. Continuing the calibrate example, latitude
			// 59,990,000 gives (60.01 - 59.99) * 5000, about 100, and longitude 24,050,000 gives
			// (24.05 - 23.95) * 2000, about 200; the int casts truncate toward zero.
			y = (zeroLatitude - ((double)latitude/1000000.0)) * pixelsPerLatitudeDegree;
			x = (((double)longitude/1000000.0) - zeroLongitude) * pixelsPerLongitudeDegree;
			point = new GpsPoint((int)x, (int)y);
		}
		
		return point;
	}
	
	
	public void setMapImage(Bitmap mapImage){ this.mapImage = mapImage; }
	public Bitmap getMapImage(){ return mapImage; }
	public void setCustomMapData(CustomMap customMapData){ this.customMapData = customMapData; }
	public CustomMap getCustomMapData(){ return customMapData; }
}
