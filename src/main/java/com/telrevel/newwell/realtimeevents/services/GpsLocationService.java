/*
 * Tracks GPS fixes and republishes the latest one to the application object on a timer. The
 * location manager calls onLocationChanged with each fix, which turns latitude and longitude into
 * a packed degrees, minutes and tenths-of-seconds number and stores them with the fix time and
 * speed. GpsUpdateTask runs on the timer's thread, reads those fields and hands a GpsCoordinate
 * and speed to the app, or nulls when no fix has arrived yet. Both paths share the fields under
 * GPS_LOCK. When no new fix came since the previous run, the task advances the fix time by the
 * real time that has passed.
 */
package com.telrevel.newwell.realtimeevents.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.telrevel.newwell.droid.shared.dao.GpsCoordinate;
import com.telrevel.newwell.realtimeevents.NewwellRealtimeEventsApp;
import com.telrevel.newwell.realtimeevents.utils.Utils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GpsLocationService extends Service implements LocationListener
{
    public static final String TAG = "GpsLocationService";
    /**
     * Static lock for the fields below, which are written by location callbacks and read on the
     * timer thread.
     */
    private static final Object GPS_LOCK = new Object();
    private Timer timer = null;
    private NewwellRealtimeEventsApp app = null;
    /**
     * Holds the packed value, not decimal degrees; it stays 0 until the first GPS fix, and the
     * timer reads 0,0 as no fix.
     */
    private double longitude;
    private double latitude;
    /**
     * Metres per second from the last fix, or null when that fix had no speed.
     */
    private Double speed = null;
    /**
     * Raw decimal degrees last converted, so an unchanged coordinate is not converted again.
     */
    private Double prevLon = null;
    private Double prevLat = null;
    /**
     * prevGpsTime differs from gpsTime only while a new fix is waiting for the timer task to see
     * it.
     */
    private long gpsTime;
    private long prevGpsTime;
    /**
     * elapsedRealtime reading from the run that first saw the current fix; the base for
     * extrapolating its time.
     */
    private long elapsedRealTime;
    private LocationManager locationManager = null;

    @Override
    public void onCreate()
    {
        super.onCreate();

        app = (NewwellRealtimeEventsApp) getApplicationContext();
        timer = new Timer();
        // Publishing starts after the start delay and repeats every interval whether or not a fix
        // ever arrives.
        timer.schedule(new GpsUpdateTask(), Utils.GPS_UPDATE_START_DELAY, Utils.GPS_UPDATE_INTERVAL);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are listed; provider stays empty unless GPS is among them, and
        // nothing is requested if the list is empty.
        List<String> providers = locationManager.getProviders(true);
        String provider = "";
        if (providers != null && providers.size() > 0)
        {
            for (String s : providers)
            {
                if (s.equals(LocationManager.GPS_PROVIDER))
                {
                    provider = s;
                }
            }

            try
            {
                // Asks for fixes at most every 1000 ms with no minimum distance; an exception is
                // only logged and the timer keeps publishing whatever the fields hold.
                locationManager.requestLocationUpdates(provider, 1000, 0, this);
            }
            catch (Exception e)
            {
                Log.d(TAG, "Exception at requestLocationUpdates: " + e.getMessage());
            }
        }
    }

    @Override
    public void onDestroy()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
        locationManager.removeUpdates(this);

        super.onDestroy();
    }

    private class GpsUpdateTask extends TimerTask
    {
        @Override
        public void run()
        {
            synchronized (GPS_LOCK)
            {
                // The published time: the fix time itself, or that time plus the real time since
                // the task first saw it.
                long fixedGpsTime = gpsTime;
                long elapsedCurrently = SystemClock.elapsedRealtime();

                // No new fix since last run: extrapolate GPS time using elapsed real time
                if (gpsTime == prevGpsTime)
                {
                    // Example: a fix first seen by a run at elapsed 50000 ms; a later run at 52000
                    // ms with no new fix publishes gpsTime + 2000.
                    long elapsedSinceLastUpdate = elapsedCurrently - elapsedRealTime;
                    fixedGpsTime += elapsedSinceLastUpdate;
                }
                else
                {
                    // A new fix arrived since the last run, so its elapsed base is reset to now
                    // and its time is published unchanged.
                    elapsedRealTime = elapsedCurrently;
                }

                // prevGpsTime is not updated on this branch, so a waiting fix stays marked as new.
                if (latitude == 0 && longitude == 0)
                {
                    app.setLastGpsLocation(null);
                    app.setGpsSpeedMetersPerSecond(null);
                }
                else
                {
                    GpsCoordinate coordinate = new GpsCoordinate(latitude, longitude);
                    // 24*60*60*1000 is 86,400,000 ms; smaller times, including the initial 0, are
                    // published as a null GPS time.
                    if (fixedGpsTime >= 24 * 60 * 60 * 1000)
                    {
                        coordinate.setGpsTime(fixedGpsTime);
                    }
                    else
                    {
                        coordinate.setGpsTime(null);
                    }
                    coordinate.setTimestamp(System.nanoTime());
                    app.setLastGpsLocation(coordinate);
                    app.setGpsSpeedMetersPerSecond(speed);
                    // Marks this fix as seen, so the next run extrapolates unless
                    // onLocationChanged brings a newer time.
                    prevGpsTime = gpsTime;
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Fixes from any other provider are logged and ignored, leaving the stored values in
        // place.
        if (!location.getProvider().equals(LocationManager.GPS_PROVIDER))
        {
            Log.w(TAG, "LOCATION PROVIDER: " + location.getProvider());
        }
        else
        {
            synchronized (GPS_LOCK)
            {
                // Moving the old time into prevGpsTime flags a new fix for the timer whenever the
                // new time differs.
                prevGpsTime = gpsTime;
                gpsTime = location.getTime();
                double lon = location.getLongitude();
                double lat = location.getLatitude();

                if (location.hasSpeed())
                {
                    speed = (double) location.getSpeed();
                }
                else
                {
                    speed = null;
                }

                // Convert decimal degrees to a scaled degrees/minutes/tenths-of-seconds value
                if (prevLon == null || prevLon != lon)
                {
                    // The result is degrees*100000 + minutes*1000 + tenths of seconds. Example:
                    // 24.51 gives degrees 24, minutes floor(30.6)=30, tenths
                    // floor((24.51-24-0.5)*36000)=360, so 24.3036*100000, about 2430360.
                    double degrees_lon, minutes_lon, seconds_lon, ddmmss_lon;
                    if (lon < 0)
                    {
                        // Negative values round with ceil, toward zero, so every part keeps the
                        // sign: -24.51 gives -24, -30 and -360, about -2430360.
                        degrees_lon = Math.ceil(lon);
                        minutes_lon = Math.ceil((lon - degrees_lon) * 60.0);
                        seconds_lon = Math.ceil(((lon - degrees_lon - (minutes_lon / 60.0)) * 36000.0));
                        ddmmss_lon = degrees_lon + minutes_lon / 100.0 +
                                     seconds_lon / 100000.0;
                    }
                    else
                    {
                        degrees_lon = Math.floor(lon);
                        minutes_lon = Math.floor((lon - degrees_lon) * 60.0);
                        seconds_lon = Math.floor(((lon - degrees_lon - (minutes_lon / 60.0)) * 36000.0));
                        ddmmss_lon = degrees_lon + minutes_lon / 100.0 +
                                     seconds_lon / 100000.0;
                    }
                    longitude = ddmmss_lon * 100000.0;
                    prevLon = lon;
                }

                // Latitude goes through the same conversion; 60.25 gives 60 degrees, 15 minutes
                // and 0 tenths, so latitude becomes 6015000.
                if (prevLat == null || prevLat != lat)
                {
                    double degrees_lat, minutes_lat, seconds_lat, ddmmss_lat;
                    if (lat < 0)
                    {
                        degrees_lat = Math.ceil(lat);
                        minutes_lat = Math.ceil((lat - degrees_lat) * 60.0);
                        seconds_lat = Math.ceil(((lat - degrees_lat - (minutes_lat / 60.0)) * 36000.0));
                        ddmmss_lat = degrees_lat + minutes_lat / 100.0 +
                                     seconds_lat / 100000.0;
                    }
                    else
                    {
                        degrees_lat = Math.floor(lat);
                        minutes_lat = Math.floor((lat - degrees_lat) * 60.0);
                        seconds_lat = Math.floor(((lat - degrees_lat - (minutes_lat / 60.0)) * 36000.0));
                        ddmmss_lat = degrees_lat + minutes_lat / 100.0 +
                                     seconds_lat / 100000.0;
                    }
                    latitude = ddmmss_lat * 100000.0;
                    prevLat = lat;
                }
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {

    }

    @Override
    public void onProviderEnabled(String provider)
    {

    }

    @Override
    public void onProviderDisabled(String provider)
    {
        // Only logged; the stored fix is not cleared, so the timer keeps publishing it.
        Log.e(TAG, "Trying to start GPS service, but provider is disabled!");
    }
}
