/*
 * Runs as an Android service that reads heart rate from an ANT belt and forwards it in periodic
 * packets. onCreate obtains an AntInterface, registers two broadcast receivers and starts a Timer.
 * The service listener resets, enables and claims the ANT interface, and the status receiver then
 * opens the channel described by Utils.ANT_CONFIGURATION. The message receiver decodes incoming
 * ANT bytes either as Suunto beat-time packets, which HrSmoother turns into a smoothed rate, or as
 * packets that carry the rate at byte 10. Each rate goes into hrData, which is shared with the
 * timer task under a lock on parentContext; the task drains the list and hands it to DataManager,
 * while the app's displayed BPM changes at most about once per second.
 */
package com.telrevel.newwell.realtimeevents.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.dsi.ant.AntInterface;
import com.dsi.ant.exception.AntInterfaceException;
import com.telrevel.newwell.droid.shared.dao.GpsCoordinate;
import com.telrevel.newwell.droid.shared.data.suunto.SuuntoHeartBeatCount;
import com.telrevel.newwell.droid.shared.suunto.HrSmoother;
import com.telrevel.newwell.droid.utils.SharedByteUtils;
import com.telrevel.newwell.realtimeevents.DataManager;
import com.telrevel.newwell.realtimeevents.NewwellRealtimeEventsApp;
import com.telrevel.newwell.realtimeevents.R;
import com.telrevel.newwell.realtimeevents.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Service, responsible for collecting HR
 */
public class HrBeltAntService extends Service
{
    public static final String TAG = "HrBeltAntService";

    /**
     * Action of broadcast intent, indicating that service failed to connect to HR belt
     */
    public static final String BROADCAST_ERROR_CONNECTING = "com.telrevel.newwell.realtimeevents.services.HrBeltAntService.errorConnecting";

    /**
     * Timer for collecting HR data every some period
     */
    private Timer timerForHRCollection = null;

    /**
     * Static refernece to parentl context
     */
    protected static Context parentContext = null;

    /**
     * Application object
     */
    private NewwellRealtimeEventsApp app = null;

    // // ANT-specific variables

    /**
     * Object allowing to manage ANT connection
     */
    private AntInterface antInterface = null;

    // ANT intent filters
    private IntentFilter statusIntentFilter = null;
    /**
     * Both filters are built in createIntentFilters and must exist before
     * registerAntBroadcastReceivers(true) uses them.
     */
    private IntentFilter messageIntentFilter = null;

    /**
     * List of HRs collected from HR belt any time
     */
    private List<Integer> hrData = null;

    /**
     * Last time of update
     */
    private long lastUpdateTime = 0;

    /**
     * Reference to a signal smoother for SuuntoAnt connection
     */
    private HrSmoother suuntoSmoother = null;

    /**
     * Number of recent Suunto heart beat counts that algorithm use to compute current HR +1 (number of intervals)
     */
    private final int maxSuuntoHeartBeatCounts = 8;

    /**
     * List of most recent Suunto heart beat counts that algorithm use to compute current HR
     */
    private final List<SuuntoHeartBeatCount> suuntoBeatCounts = new LinkedList<SuuntoHeartBeatCount>();

    /**
     * Buffer of ANT message bytes from previous packet, that could be used for filtering out duplicates
     */
    private byte[] previousAntBytes = null;

    /**
     * Intent, indicating error connecting to HR belt, to be broadcast on GUI
     */
    private Intent errorIntent = null;

    /**
     * Map of messages ID as keys and textual messages as values
     */
    private final Map<Integer, String> messageIds = new HashMap<Integer, String>();

    // // Ant broadcast receivers

    /**
     * Receiver for any system status intents
     */
    private final BroadcastReceiver antStatusReceiver = new BroadcastReceiver()
    {
        // Reacts to ANT status broadcasts. Only the enabled and interface-claimed actions lead to
        // channel setup; the others are just logged. Setup can therefore run more than once if
        // both actions arrive. Any exception from setup is caught and logged, so the receiver
        // itself never throws.
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            Log.d(TAG, "antStatusReceiver:onReceive: Action == " + action);

            if(action.equals("com.dsi.ant.intent.action.ANT_ENABLED"))
            {
                Log.i(TAG, "antStatusReceiver:onReceive: ANT ENABLED");

                try
                {
                    Log.v(TAG, "Setting up ANT channel");
                    setupAntChannel();
                    Log.v(TAG, "Channel setup finished");
                }
                catch (final Exception ex)
                {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }
            else if(action.equals("com.dsi.ant.intent.action.ANT_DISABLED"))
            {
                Log.i(TAG, "antStatusReceiver:onReceive: ANT DISABLED");
            }
            else if(action.equals("com.dsi.ant.intent.action.ANT_RESET"))
            {
                Log.d(TAG, "antStatusReceiver:onReceive: RESET");
            }
            else if(action.equals("com.dsi.ant.intent.action.ANT_INTERFACE_CLAIMED_ACTION"))
            {
                Log.i(TAG, "antStatusReceiver:onReceive: ANT INTERFACE CLAIMED");

                try
                {
                    // Channel setup is tried only when this app holds the interface. If the claim
                    // is held elsewhere, the broadcast is logged and nothing else happens.
                    final boolean hasClaimed = antInterface.hasClaimedInterface();
                    if (hasClaimed)
                    {
                        Log.i(TAG, "onReceive: ANT Interface claimed");

                        // Now we are ready to start our code
                        try
                        {
                            Log.v(TAG, "Setting up ANT channel");
                            setupAntChannel();
                            Log.v(TAG, "Channel setup finished");
                        }
                        catch (final Exception ex)
                        {
                            Log.e(TAG, ex.getMessage(), ex);
                        }
                    }
                    else
                    {
                        Log.i(TAG, "onReceive: ANT Interface not claimed");
                    }
                }
                catch (final AntInterfaceException e)
                {
                    Log.e(TAG, e.getMessage(), e);
                }
                Log.d(TAG, "leave antStatusReceiver:onReceive: Action == " + action);
            }
        }
    };

    /**
     * Both arrays are compared whole against incoming 5-byte response messages in
     * handleResponseMessage. A match makes the message receiver drop the packet without logging
     * its bytes.
     */
    private byte[] receiveFailedBytes = new byte[] { 3, 64, 1, 1, 2 };
    private byte[] receiveFailedGoToSearchBytes = new byte[] { 3, 64, 1, 1, 8 };

    /**
     * Receiver for ANT messages
     */
    private final BroadcastReceiver antMessageReceiver = new BroadcastReceiver()
    {
        // Receives every ANT message intent and routes it by byte pattern, with index 0 checked as
        // the length and index 1 as the message id. Responses recognised by handleResponseMessage
        // end processing early. Startup, version and capabilities messages go to their handlers.
        // Anything else is decoded as heart-rate data according to Utils.ANT_CONFIGURATION and
        // then logged in full.
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final byte[] rcvBytes = intent.getByteArrayExtra("com.dsi.ant.intent.ANT_MESSAGE");
            // A missing byte extra is only logged; nothing is decoded.
            if (rcvBytes == null)
            {
                Log.d(TAG, " receivedAntMessageBytes null");
            }
            else
            {
                // A 5-byte message starting 3, 64 is first tried as a channel response. If
                // handleResponseMessage returns false, the message falls through to the checks
                // below and ends up logged as raw bytes.
                if(rcvBytes.length == 5 && rcvBytes[0] == 3 && rcvBytes[1] == 64)
                {
                    if(HrBeltAntService.this.handleResponseMessage(rcvBytes))
                        return;
                }

                if (rcvBytes.length == 3 && rcvBytes[1] == 111)
                {
                    // Power On Reset / Hardware reset / Watchdog reset / Command reset / Synchronous reset / Suspend reset
                    handleAntStartupMessage(rcvBytes);
                }
                else if (rcvBytes.length == 13 && rcvBytes[1] == 62)
                {
                    handleVersionStringMessage(rcvBytes);
                }
                else if (rcvBytes.length >= 7 && rcvBytes[0] == 6 && rcvBytes[1] == 84)
                {
                    // ANT CAPABILITIES MESSAGE
                    handleCapabilities(rcvBytes);
                }
                else
                {
                    if (Utils.ANT_CONFIGURATION.equals(Utils.ANTConfiguration.SuuntoAnt))
                    {
                        // Only 11-byte packets with id 78 are beat packets. Other messages under
                        // this configuration skip down to the raw log line.
                        if(rcvBytes.length == 11 && rcvBytes[0] == 9 && rcvBytes[1] == 78)
                        {
                            // Got suunto packet. Check, whether it is a repeat
                            final boolean previousSameAsCurrent = previousAntBytes != null && Arrays.equals(previousAntBytes, rcvBytes);
                            // Only consecutive identical packets are dropped. previousAntBytes is
                            // replaced on every beat packet, so a packet that repeats after a
                            // different one is handled again; updateSuuntoHeartBeatCounts2 then
                            // rejects it by list membership.
                            if(previousAntBytes == null || !previousSameAsCurrent)
                            {
                                // It is NOT a repeat. Go handle it
                                handleSuuntoMessage(rcvBytes);
                            }

                            // Remember this packet for comparison with a next one
                            previousAntBytes = rcvBytes;

                            // Returning here keeps beat packets out of the raw byte log below.
                            return;
                        }
                    }
                    else if(Utils.ANT_CONFIGURATION.equals(Utils.ANTConfiguration.GarminAntPlus))
                    {
                        // Under this configuration, any message longer than 10 bytes is treated as
                        // a data page, with the rate read from index 10 through UnsignedByteToInt.
                        if(rcvBytes.length > 10)
                        {
                            // Got packet with HR data
                            final int hrVal = SharedByteUtils.UnsignedByteToInt(rcvBytes[10]);
                            Log.d(TAG, "GarminAntPlus BPM: " + hrVal);

                            // Zero readings are neither stored nor shown.
                            if(hrVal > 0)
                            {
                                // hrData is guarded by the monitor of parentContext, the same one
                                // HrCollectionTimerTask holds while draining the list on the Timer
                                // thread.
                                synchronized(parentContext)
                                {
                                    hrData.add(hrVal);
                                }
                                // Every reading is stored for sending, but the shown BPM changes
                                // at most once per second. A reading 700 ms after the last update
                                // only reaches hrData.
                                if (System.currentTimeMillis() - lastUpdateTime > 1000l)
                                {
                                    app.setBpmValue(hrVal);
                                    lastUpdateTime = System.currentTimeMillis();
                                }
                            }
                        }
                    }
                    Log.d(TAG, "ANT RCV " + rcvBytes.length + " BYTES: " + Arrays.toString(rcvBytes));
                }
            }
        }
    };

    /**
     * Update HR value, based on new Suunto beat count
     * @param beat New suunto beat count
     */
    private void updateSuuntoHeartBeatCounts2(final SuuntoHeartBeatCount beat)
    {
        // Turns one beat record into a beat interval. It looks through older entries for the beat
        // whose time1 equals the new beat's time2 or time3, converts the 16-bit time difference
        // into a per-beat interval and feeds it to suuntoSmoother. The whole update runs under the
        // list's lock. On every path that adds an entry, the list is trimmed to
        // maxSuuntoHeartBeatCounts entries.
        synchronized(suuntoBeatCounts)
        {
            // The first beat has nothing to pair with, so it only seeds the buffer and produces no
            // rate.
            if(suuntoBeatCounts.isEmpty())
            {
                // beats buffer is empty, just add it
                suuntoBeatCounts.add(beat);
            }
            else
            {
                // Duplicates are detected with SuuntoHeartBeatCount's own equals. They are
                // rejected before insertion, so they neither add an interval nor push out an older
                // entry.
                if (suuntoBeatCounts.contains(beat))
                {
                    Log.d(TAG, "Duplicate: " + beat.toString());
                    return;
                }

                suuntoBeatCounts.add(beat);

                SuuntoHeartBeatCount previousBeat = null;
                int beatsSkipped = 0;

                // Walks from the entry just before the new one towards the oldest. beatsSkipped
                // counts every entry passed over, plus one more on a time3 match. Example: a time3
                // match on the entry just before the new one gives 1, and a time2 match two
                // entries back also gives 1.
                for (int i = suuntoBeatCounts.size() - 2; i >= 0; i--)
                {
                    final SuuntoHeartBeatCount cntBeat = suuntoBeatCounts.get(i);
                    if (beat.getTime2() == cntBeat.getTime1()) // New beat has previous beat time as TM2
                    {
                        previousBeat = cntBeat;
                        break;
                    }
                    else if (beat.getTime3() == cntBeat.getTime1()) // New beat has previous beat time as TM3 (that means that beat was skipped by glitch, but we can count it)
                    {
                        previousBeat = cntBeat;
                        beatsSkipped++;
                        break;
                    }
                    beatsSkipped++;
                }

                // Without a linked beat there is no interval to compute. The oldest entry is
                // dropped if the buffer is over its limit, and no rate is produced.
                if (previousBeat == null)
                {
                    Log.d(TAG, "Couldn't find previous beat...");
                    if(suuntoBeatCounts.size() > maxSuuntoHeartBeatCounts)
                    {
                        suuntoBeatCounts.remove(0);
                    }
                    return;
                }

                // Times are 16-bit counters, so a negative difference means the counter wrapped.
                // Example: time1 300 after 65000 gives -64700 + 65536 = 836.
                int timeDelta = beat.getTime1() - previousBeat.getTime1();
                if(timeDelta < 0)
                {
                    // Counter overflow
                    timeDelta += 65536; // 2^16
                }

                // The span covers beatsSkipped + 1 intervals, so it is averaged over them.
                // Example: 1700 with one skipped beat becomes 850 per beat; integer division drops
                // any remainder.
                if(beatsSkipped > 0)
                {
                    timeDelta /= (beatsSkipped + 1);
                }

                // Process Heart Rate
                final int timeSpread = suuntoSmoother.update(timeDelta);
                // Only the filtered value from getHRFiltered is stored and shown. The raw HR and
                // the value returned by update are only logged.
                final int hrRaw = suuntoSmoother.getHR();
                final int hrSmooth = suuntoSmoother.getHRFiltered();
                Log.d(TAG, "TD " + timeDelta + " -> " + timeSpread + ", HR RAW " + hrRaw + ", SMOOTHED " + hrSmooth);


                synchronized(parentContext)
                {
                    hrData.add(hrSmooth);
                }
                if (System.currentTimeMillis() - lastUpdateTime > 1000l)
                {
                    app.setBpmValue(hrSmooth);
                    lastUpdateTime = System.currentTimeMillis();
                }
            }

            // This trim runs for both the seeding path and the normal path. Since each call adds
            // at most one entry, removing a single head entry keeps the size at no more than 8.
            if(suuntoBeatCounts.size() > maxSuuntoHeartBeatCounts)
            {
                // We have limit of elements in beats buffer
                suuntoBeatCounts.remove(0);
            }
        }
    }


    /**
     * Update HR value, based on new Suunto beat count
     * @param beat New suunto beat count
     */
    private void updateSuuntoHeartBeatCounts(final SuuntoHeartBeatCount beat)
    {
        // Estimates BPM over the whole buffer instead of one interval. For each entry from the
        // newest down to index 2, it finds an earlier entry within three positions whose time1
        // equals the beat's time2 or time3. It then sums the beat-count and time differences of
        // those pairs. The rate is summed beats divided by summed milliseconds, times 60000; for
        // example, 6 beats over 4800 ms gives 75 BPM.
        int cntAllBeats = 0;
        int sumValueDelta = 0;
        double sumTimeDelta = 0;

        synchronized(suuntoBeatCounts)
        {
            // Duplicates, by SuuntoHeartBeatCount's equals, are rejected before they enter the
            // buffer.
            if(suuntoBeatCounts.size() > 0 && suuntoBeatCounts.contains(beat))
            {
                Log.d(TAG, "We already have " + beat.toString());
                return;
            }

            suuntoBeatCounts.add(beat);
            Log.d(TAG, "Added " + beat.toString());

            if(suuntoBeatCounts.size() > maxSuuntoHeartBeatCounts)
            {
                // We have limit of elements in list
                final SuuntoHeartBeatCount removedBeat = suuntoBeatCounts.remove(0);
                Log.d(TAG, "Removed " + removedBeat.toString());
            }

            // At least three entries are needed, because the pairing loop below runs from the
            // newest entry down to index 2.
            if(suuntoBeatCounts.size() < 3)
            {
                Log.d(TAG, "Not enough data to calculate BPM (we have " + suuntoBeatCounts.size() + ")");
                return;
            }


            final SuuntoHeartBeatCount newestCnt = suuntoBeatCounts.get(suuntoBeatCounts.size() - 1);
            final SuuntoHeartBeatCount oldestCnt = suuntoBeatCounts.get(1); // NOT 0!!!

            // Compute averaging
            int countDelta = newestCnt.getValue() - oldestCnt.getValue();

            // Beat counts are 8-bit and wrap. Example: 4 after 250 gives -246 + 256 = 10.
            if(newestCnt.getValue() < oldestCnt.getValue())
                countDelta += 256; // 2^8

            // Sums the gaps between all adjacent entries, each corrected for 16-bit wrap. The
            // resulting simpleBPM is only logged.
            long timeDelta = 0l;
            for(int i = suuntoBeatCounts.size() - 1; i > 0; i--)
            {
                final SuuntoHeartBeatCount aCnt = suuntoBeatCounts.get(i);
                final SuuntoHeartBeatCount bCnt = suuntoBeatCounts.get(i - 1);

                timeDelta += (aCnt.getTime1() - bCnt.getTime1());

                if(aCnt.getTime1() < bCnt.getTime1())
                    timeDelta += 65536l; // 2^16
            }

            final double simpleBPM = ((double)countDelta)/timeDelta * 60000.0;
            Log.i(TAG, "Simple formula: " + (suuntoBeatCounts.size() - 1) + " samples, " + countDelta + " beats, " + timeDelta + " ms -> " + simpleBPM + " BPM");

            // A time3 match decrements i one extra time, so the next iteration skips one entry.
            for(int i = suuntoBeatCounts.size() - 1; i >= 2; i--)
            {
                final int aivIdx = i;
                final SuuntoHeartBeatCount bi = suuntoBeatCounts.get(aivIdx);

                SuuntoHeartBeatCount bNeigb = null;
                int eCb = aivIdx - 1;
                // Searches at most three earlier positions, aivIdx-1 down to aivIdx-3, and never
                // goes below index 0.
                while(eCb > aivIdx - 4 && eCb >= 0)
                {
                    final SuuntoHeartBeatCount cb = suuntoBeatCounts.get(eCb);
                    if(cb.getTime1() == bi.getTime2() || cb.getTime1() == bi.getTime3())
                    {
                        if(cb.getTime1() == bi.getTime3())
                        {
                            // We got neighbour not through TM2 pointer (i.e. next heart beat after)
                            // but through TM3, that means that beat skipped b/c od glitch, we need to adjust beat index in order to calc amount of beats
                            i--;
                        }
                        bNeigb = cb;
                        break;
                    }

                    eCb--;
                }

                if(bNeigb == null)
                {
                    Log.d(TAG, "Skipping beat " + aivIdx + ": " + bi.toString() + ", couldn't find previous beat!");
                }
                else
                {
                    // So, we have aiv, that we can calculate
                    final SuuntoHeartBeatCount aiv = bNeigb;

                    cntAllBeats++;
                    final int aivv = aiv.getValue();
                    final int bivv = bi.getValue();

                    final int aivtm = aiv.getTime1();
                    final int bivtm = bi.getTime1();

                    // Calc
                    int beatsDelta = bivv - aivv;
                    // msDelta is a double, so the final division is done in floating point.
                    double msDelta = bivtm - aivtm;

                    // The same 8-bit count and 16-bit time wrap corrections are applied to each
                    // pair.
                    if(bivv < aivv)
                        beatsDelta += 256; // 2^8

                    if(bi.getTime1() < aiv.getTime1())
                        msDelta += 65536l; // 2^16

                    sumValueDelta += beatsDelta;
                    sumTimeDelta += msDelta;
                }
            }
        }

        // A rate is computed only if at least one pair was found. A zero beat sum is logged
        // instead of producing 0 BPM.
        if(cntAllBeats > 0)
        {
            if(sumValueDelta == 0)
            {
                Log.i(TAG, "No beats in " + sumTimeDelta + " ms...");
            }
            else
            {
                final double bpm =  sumValueDelta / sumTimeDelta * 60000.0;
                Log.i(TAG, "BPM " + bpm + " from " + cntAllBeats + " samples, Value delta sum " + sumValueDelta + " beats, Time delta sum " + sumTimeDelta + " ms");
                // Rates of 10 or below are discarded. Accepted rates are rounded (74.6 becomes
                // 75), stored, and throttled like the other paths.
                if(bpm > 10)
                {
                    hrData.add((int)Math.round(bpm));
                    if (System.currentTimeMillis() - lastUpdateTime > 1000l)
                    {
                        app.setBpmValue((int)Math.round(bpm));
                        lastUpdateTime = System.currentTimeMillis();
                    }
                }
            }
        }
        else
        {
            Log.i(TAG, "Got nothing...");
        }
    }

    /**
     * Service listener of timer, gathering HR
     */
    private class HrCollectionTimerTask extends TimerTask
    {
        private static final String TAG = HrBeltAntService.TAG + "/" + "HRCollectionTimerTask";

        /**
         * Runs on the Timer thread every period. It copies and clears hrData under the shared
         * lock, so producers wait only for the copy. It then sends the batch, with the last GPS
         * location if GPS is enabled. An empty list is still sent when no rates arrived during the
         * period.
         */
        @Override
        public void run()
        {
            final ArrayList<Integer> tempHrData = new ArrayList<Integer>();
            // Rewrite list in synchronized way
            synchronized (parentContext)
            {
                for (Integer d : hrData)
                    tempHrData.add(d);
                hrData.clear();
            }

            GpsCoordinate location = null;
            if(app.isGpsLocationEnabled())
            {
                location = app.getLastGpsLocation();
            }

            Log.d(TAG, "SEND " + tempHrData.size() + " HRs" + (location != null ? (", LAT " + location.getLatitude() + ", LON " + location.getLongitude()) : ""));
            DataManager.sendDataPacket("HrBeltAntService.java", 0.0, location, tempHrData);
            app.setLastGpsLocation(null);
        }

        @Override
        public boolean cancel()
        {
            Log.d(TAG, "cancel()");
            return super.cancel();
        }
    }

    /**
     * Order matters here. errorIntent, app, parentContext and hrData must exist before any
     * receiver or timer callback can fire, and the filters must be built before registration uses
     * them. Receivers are registered only when an AntInterface instance was obtained, while the
     * collection timer starts whenever ANT is supported. Without ANT support, neither happens.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        Log.v(TAG, "HrBelt Service onCreate() begin");

        errorIntent = new Intent(BROADCAST_ERROR_CONNECTING);

        app = ((NewwellRealtimeEventsApp)getApplicationContext());
        // parentContext is static and acts as the lock for hrData. It must be set before the
        // receivers and the timer that synchronize on it start.
        parentContext = this;
        hrData = new ArrayList<Integer>();

        suuntoSmoother = new HrSmoother();

        createIntentFilters();
        fillMessageCodesMap();

        // // // Initialize ANT
        antInterface = null;
        if(AntInterface.hasAntSupport(app))
        {
            Log.v(TAG, "ANT supported, getting instance");
            // ANT is supported on the host
            antInterface = AntInterface.getInstance(this.getApplicationContext(), antServiceListener);
            if (antInterface == null)
            {
                Log.v(TAG, "ANT instance null");
            }
            else
            {
                Log.v(TAG, "ANT instance got");
                registerAntBroadcastReceivers(true);
            }
            startHRCollectionTimer();
        }
        else
        {
            Log.v(TAG, "ANT not supported");
            // ANT is NOT supported on the host
        }

        Log.v(TAG, "HrBelt Service onCreate() end");
    }

    /**
     * Message intents carry the raw bytes that antMessageReceiver reads. Status intents drive
     * antStatusReceiver.
     */
    private void createIntentFilters()
    {
        // // // Prepare filtering of ANT intents
        messageIntentFilter = new IntentFilter();
        messageIntentFilter.addAction("com.dsi.ant.intent.action.ANT_RX_MESSAGE_ACTION");
        messageIntentFilter.addAction("com.dsi.ant.intent.ANT_MESSAGE");

        statusIntentFilter = new IntentFilter();
        statusIntentFilter.addAction("com.dsi.ant.intent.action.ANT_ENABLED");
        statusIntentFilter.addAction("com.dsi.ant.intent.action.ANT_DISABLED");
        statusIntentFilter.addAction("com.dsi.ant.intent.action.ANT_RESET");
        statusIntentFilter.addAction("com.dsi.ant.intent.action.ANT_INTERFACE_CLAIMED_ACTION");
    }


    /**
     * Binding is not supported, so clients can only start the service. onStartCommand below keeps
     * the default start behaviour.
     */
    @Override
    public IBinder onBind(final Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        Log.v(TAG, "onStartCommand()");
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receivers are unregistered first, so no ANT message is handled during teardown. The channel
     * is closed and the interface released only if this app had claimed it. The AntInterface is
     * destroyed only while its service is still connected. Any ANT failure is logged, and the
     * timer is cancelled afterwards either way.
     */
    @Override
    public void onDestroy()
    {
        Log.v(TAG, "onDestroy()");

        // This also runs when no receivers were registered (no ANT support or no instance).
        // Android then throws IllegalArgumentException, which registerAntBroadcastReceivers
        // catches.
        registerAntBroadcastReceivers(false);

        if (antInterface != null)
        {
            try
            {
                if (antInterface.isServiceConnected())
                {
                    Log.v(TAG, "onDestroy: Service connected, disconnecting");

                    if (antInterface.hasClaimedInterface())
                    {
                        Log.v(TAG, "onDestroy: Interface claimed");
                        Log.v(TAG, "onDestroy: Closing channel");
                        // Closes the same channel number that antChannelSetup opened from
                        // Utils.ANT_CONFIGURATION.
                        antInterface.ANTCloseChannel(Utils.ANT_CONFIGURATION.channelNumber);
                        Log.v(TAG, "onDestroy: Channel closed");

                        Log.v(TAG, "onDestroy: Releasing interface");
                        antInterface.releaseInterface();
                        Log.v(TAG, "onDestroy: Interface released");
                    }

                    Log.v(TAG, "onDestroy: Interface will be destroyed");
                    antInterface.destroy();
                    Log.v(TAG, "onDestroy: Interface destroyed");
                }
            }
            catch (final Exception ex)
            {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }

        if (timerForHRCollection != null)
        {
            // Cancelling stops future runs of HrCollectionTimerTask. Rates still in hrData are not
            // sent.
            timerForHRCollection.cancel();
            timerForHRCollection = null;
        }

        super.onDestroy();
    }

    /**
     * The first run comes after one delay, and later runs repeat with the same delay as the
     * period, both taken from Utils.getDataSendingDelay(). Timer.schedule with a period uses
     * fixed-delay execution, so a slow send pushes later runs back.
     */
    private void startHRCollectionTimer()
    {
        timerForHRCollection = new Timer();
        timerForHRCollection.schedule(new HrBeltAntService.HrCollectionTimerTask(), Utils.getDataSendingDelay(), Utils.getDataSendingDelay());
    }

    /**
     * Unpacks the active configuration's radio parameters into antChannelSetup. A failure is only
     * logged here, because antChannelSetup already shows the toast and broadcasts errorIntent.
     */
    private void setupAntChannel()
    {
        final Utils.ANTConfiguration ant = Utils.ANT_CONFIGURATION;

        final String name = ant.name();
        Log.d(TAG, "setupAntChannel(" + name + ")");

        // Setup channel
        if (!antChannelSetup(ant, ant.networkNumber, ant.channelNumber, ant.deviceNumber, ant.deviceType, ant.txType, ant.channelPeriod, ant.radioFreq, ant.proxSearch))
        {
            Log.e(TAG, "Channel Setup failed");
        }
        else
        {
            Log.i(TAG, "Channel Setup ok");
        }
    }

    /**
     * Called when the ANT radio service connects. It resets the ANT system, waits 500 ms, then
     * enables the interface if needed and claims it. Channel setup is not started here; it happens
     * in antStatusReceiver when the claimed or enabled broadcast arrives. A reset failure shows a
     * toast and broadcasts errorIntent, but the method still goes on to enable and claim.
     */
    private AntInterface.ServiceListener antServiceListener = new AntInterface.ServiceListener()
    {
        @Override
        public void onServiceConnected()
        {
            Log.d(TAG, "antServiceListener - onServiceConnected()");

            if (antInterface.isServiceConnected())
            {
                Log.d(TAG, "service connected");

                try
                {
                    Log.d(TAG, "Resetting ANT");
                    antInterface.ANTResetSystem();
                    // Thread.sleep blocks the calling thread for 500 ms between the reset and the
                    // enable/claim step.
                    Thread.sleep(500l);
                } catch (final AntInterfaceException aiEx)
                {
                    Log.e(TAG, "Reset failed", aiEx);

                    final Toast toast = Toast.makeText(app.getApplicationContext(), getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT);
                    toast.show();
                    sendBroadcast(errorIntent);

                } catch (final InterruptedException iEx)
                {
                    Log.e(TAG, "Wait interrupted", iEx);
                }
            }
            else
            {
                Log.d(TAG, "service not connected");
            }

            try
            {
                // claimInterface's result is only logged; nothing here retries a failed claim. Any
                // AntInterfaceException during enable or claim shows a toast and broadcasts
                // errorIntent.
                if (antInterface.isEnabled())
                {
                    // // // Interface already enabled
                    Log.d(TAG, "Interface enabled");

                    // // Claim interface
                    Log.d(TAG, "Claiming interface");
                    final boolean claimRes = antInterface.claimInterface();
                    Log.d(TAG, "Interface claimed? " + claimRes);
                }
                else
                {
                    // // // Interface is not enabled'
                    Log.d(TAG, "Interface not enabled");

                    // // Enable interface
                    Log.d(TAG, "Enabling interface");
                    antInterface.enable();

                    // // Then claim it
                    Log.d(TAG, "Claiming interface");
                    final boolean claimRes = antInterface.claimInterface();
                    Log.d(TAG, "Interface claimed? " + claimRes);
                }
            }
            catch (final AntInterfaceException ex)
            {
                Log.e(TAG, ex.getMessage(), ex);

                final Toast toast = Toast.makeText(app.getApplicationContext(), getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT);
                toast.show();
                sendBroadcast(errorIntent);
            }
        }

        @Override
        public void onServiceDisconnected()
        {
            Log.d(TAG, "antServiceListener - onServiceDisconnected()");
        }
    };

    /**
     * Sends the channel configuration as a fixed sequence of ANT commands that ends by opening the
     * channel. It then requests the firmware string and capabilities, whose replies come back
     * through antMessageReceiver and are only logged. The first AntInterfaceException stops the
     * sequence, shows a toast, broadcasts errorIntent and makes the method return false. Commands
     * already sent are not undone.
     */
    private boolean antChannelSetup(final Utils.ANTConfiguration antConf, final byte networkNumber, final byte channelNumber, final short deviceNumber, final byte deviceType, final byte txType, final short channelPeriod, final byte radioFreq, final byte proxSearch)
    {
        Log.d(TAG, "antChannelSetup()");
        boolean rc = true;
        try
        {
            Log.i(TAG, "ANT Configuration: " + antConf.asString());

            // The raw network-key message is sent only for this configuration, and before the
            // channel is assigned to networkNumber.
            if(antConf.equals(Utils.ANTConfiguration.SuuntoAnt))
            {
                // Need to manually set network key
                final byte[] networkKey =
                        {
                                (byte) 0x11, // SET_NETWORK_KEY
                                (byte) 0x76,
                                networkNumber,
                                (byte) 0x00,  // Network key
                                (byte) 0x00,
                                (byte) 0x00,
                                (byte) 0x00,
                                (byte) 0x00,
                                (byte) 0x00,
                                (byte) 0x00,
                                (byte) 0x00,
                                (byte) 0x00,
                                (byte) 0x00,
                                (byte) 0x00,
                                (byte) 0x00,
                                (byte) 0x00,
                                (byte) 0x00,
                                (byte) 0x00,
                                (byte) 0x00,
                        };

                Log.v(TAG, "setting ANT network key");
                antInterface.ANTTxMessage(networkKey);
            }

            Log.v(TAG, "ANT channel setup continues");
            // Assignment comes first because the following calls all configure the same
            // channelNumber.
            antInterface.ANTAssignChannel(channelNumber, (byte) 0, networkNumber);
            antInterface.ANTSetChannelId(channelNumber, deviceNumber, deviceType, txType);
            antInterface.ANTSetChannelPeriod(channelNumber, channelPeriod);
            antInterface.ANTSetChannelRFFreq(channelNumber, radioFreq);
            // Only the normal search timeout differs between configurations; the low-priority
            // timeout is 0xFF in both branches.
            if(Utils.ANT_CONFIGURATION.equals(Utils.ANTConfiguration.SuuntoAnt))
            {
                // NO timeout!
                antInterface.ANTSetChannelSearchTimeout(channelNumber, (byte)0xFF);
                antInterface.ANTSetLowPriorityChannelSearchTimeout(channelNumber, (byte)0xFF);
            }
            else
            {
                // Immediatelly full timeout
                antInterface.ANTSetChannelSearchTimeout(channelNumber, (byte)0);
                antInterface.ANTSetLowPriorityChannelSearchTimeout(channelNumber, (byte)0xFF);
            }

            // Proximity search is set only when deviceNumber is 0; a specific device number skips
            // it.
            if (deviceNumber == 0)
            {
                antInterface.ANTSetProximitySearch(channelNumber, proxSearch);
            }

            antInterface.ANTOpenChannel(channelNumber);

            // Both requests are sent after the channel opens. Their failures are caught in the
            // helpers, so they never make this method return false.
            requestANTFirmwareString(channelNumber);
            requestANTCapabilities();
        }
        catch (final AntInterfaceException aiEx)
        {
            rc = false;
            Log.e(TAG, "AntInterfaceException: " + aiEx.getMessage(), aiEx);

            final Toast toast = Toast.makeText(this, getResources().getString(R.string.error_try_again), Toast.LENGTH_SHORT);
            toast.show();
            sendBroadcast(errorIntent);
        }
        return rc;
    }

    private void requestMessage(byte channelNumber, byte message)
    {
        try
        {
            if (antInterface != null)
            {
                antInterface.ANTRequestMessage(channelNumber, message);
            }
        }
        catch (final AntInterfaceException aiEx)
        {
            Log.e(TAG, "Request " + channelNumber + ", " + message + " failed", aiEx);
        }
    }

    /**
     * Requests message 0x54 on channel 0, whichever channel was configured. The reply has id 84
     * (0x54) at index 1, which antMessageReceiver sends to handleCapabilities. With a null
     * antInterface this does nothing.
     */
    private void requestANTCapabilities()
    {
        try
        {
            if (antInterface != null)
            {
                // Capabilities request
                antInterface.ANTRequestMessage((byte) 0x00, (byte) 0x54);
            }
        }
        catch (final AntInterfaceException aiEx)
        {
            Log.e(TAG, "Request for ANT Firmware string failed", aiEx);
        }
    }

    /**
     * Requests message 0x3E on the given channel. Replies are 13-byte messages with id 62 (0x3E),
     * which antMessageReceiver sends to handleVersionStringMessage.
     */
    private void requestANTFirmwareString(final byte channel)
    {
        try
        {
            if (antInterface != null)
            {
                // Version string request
                antInterface.ANTRequestMessage(channel, (byte) 0x3E);
            }
        }
        catch (final AntInterfaceException aiEx)
        {
            Log.e(TAG, "Request for ANT Firmware string failed", aiEx);
        }
    }

    /**
     * Extracts ASCII text starting at index 2. The loop leaves wantedLength at the lowest index
     * from 3 up that holds a zero byte, and subtracting 2 turns that index into a length. Example:
     * 13 bytes with the first zero at index 11 give length 9, so bytes 2 to 10 are read; with no
     * zero byte, the default 9 becomes 7.
     */
    private void handleVersionStringMessage(final byte[] receivedAntMessageBytes)
    {
        final byte ANTVersion[] = receivedAntMessageBytes;
        final int stringLength = 9;
        final byte nullTerminator = 0x00;
        int wantedLength = stringLength;
        for (int i = ANTVersion.length - 1; i >= 3; i--)
        {
            if (ANTVersion[i] == nullTerminator)
            {
                wantedLength = i;
            }
        }
        wantedLength -= 2;

        try
        {
            // Every Java platform supports US-ASCII, so the catch below only satisfies the checked
            // exception.
            final String str = new String(receivedAntMessageBytes, 2, wantedLength, "US-ASCII");
            Log.i(TAG, "ANT Firmware version string: " + str);
        }
        catch (final UnsupportedEncodingException ueEx)
        {
            Log.e(TAG, "Couldn't read ANT Firmware exception from bytes " + Arrays.toString(receivedAntMessageBytes), ueEx);
        }
    }

    /**
     * Keys are command ids as unsigned ints, matching the value handleResponseMessage reads from
     * byte 3. Only responses to these commands are recognised and consumed; others fall through to
     * the raw log.
     */
    private void fillMessageCodesMap()
    {
        messageIds.put(0x76, "Set Network Key (16-byte)");
        messageIds.put(0x41, "Unassign Channel");
        messageIds.put(0x42, "Assign Channel");
        messageIds.put(0x43, "Set Channel Period");
        messageIds.put(0x44, "Set Channel Search Timeout");
        messageIds.put(0x45, "Set Channel Radio Frequency");
        messageIds.put(0x46, "Set Network Key (8-byte)");
        messageIds.put(0x47, "Set Transmit Power");
        messageIds.put(0x4B, "Open Channel");
        messageIds.put(0x51, "Set Channel Id");
        messageIds.put(0x59, "Add Channel Id");
        messageIds.put(0x60, "Set Channel Transmit Power");
        messageIds.put(0x63, "Set Channel Low Priority Search Timeout");
        messageIds.put(0x71, "Set Proximity Search");
    }

    /**
     * Reads bytes 2 and 3 as counts and tests bytes 4 to 6 bit by bit with masks. The dispatch
     * only calls this for messages of at least 7 bytes, so these indices always exist. The decoded
     * values are only logged.
     */
    private void handleCapabilities(final byte[] message)
    {
        // ANT CAPABILITIES MESSAGE
        final int maxChannels = message[2];
        final int maxNetworks = message[3];
        final boolean capNoRcvChannels = ((message[4] & 0x01) == 0x01);
        final boolean capNoTrxChannels = ((message[4] & 0x02) == 0x02);

        final boolean capNoRcvMessages = ((message[4] & 0x04) == 0x04);
        final boolean capNoTrxMessages = ((message[4] & 0x08) == 0x08);
        final boolean capNoAckdMessages = ((message[4] & 0x10) == 0x10);
        final boolean capNoBrstMessages = ((message[4] & 0x20) == 0x20);

        final boolean capNetworkEnabled = ((message[5] & 0x02) == 0x02);
        final boolean capSerialNumberEnabled = ((message[5] & 0x08) == 0x08);
        final boolean capPerChannelTxPwrEnabled = ((message[5] & 0x10) == 0x10);
        final boolean capLowPrioritySearchEnabled = ((message[5] & 0x20) == 0x20);
        final boolean capScriptEnabled = ((message[5] & 0x40) == 0x40);
        final boolean capSearchListEnabled = ((message[5] & 0x80) == 0x80);

        final boolean capLedEnabled = ((message[6] & 0x01) == 0x01);
        final boolean capExtMesgEnabled = ((message[6] & 0x02) == 0x02);
        final boolean capScanModeEnabled = ((message[6] & 0x04) == 0x04);
        final boolean capProxSearchEnabled = ((message[6] & 0x10) == 0x10);
        final boolean capExtAssignEnabled = ((message[6] & 0x20) == 0x20);
        final boolean capFSEnabled = ((message[6] & 0x40) == 0x40);

        final StringBuilder sb = new StringBuilder();
        sb.append("Capabilities: max channels = ");
        sb.append(maxChannels);
        sb.append(", max networks = ");
        sb.append(maxNetworks);
        sb.append(", NO_RX_CHANS=");
        sb.append(capNoRcvChannels);
        sb.append(", NO_TX_CHANS=");
        sb.append(capNoTrxChannels);

        sb.append(", NO_RX_MSGS=");
        sb.append(capNoRcvMessages);
        sb.append(", NO_TX_MSGS=");
        sb.append(capNoTrxMessages);
        sb.append(", NO_ACKD_MSGS=");
        sb.append(capNoAckdMessages);
        sb.append(", NO_BRST_MSGS=");
        sb.append(capNoBrstMessages);

        Log.d(TAG, sb.toString());

        sb.setLength(0);
        sb.append("Capabilities: network enabled? ");
        sb.append(capNetworkEnabled);
        sb.append(", serial number enabled? ");
        sb.append(capSerialNumberEnabled);
        sb.append(", per channel tx power enabled? ");
        sb.append(capPerChannelTxPwrEnabled);
        sb.append(", low priority search enabled? ");
        sb.append(capLowPrioritySearchEnabled);
        sb.append(", script enabled? ");
        sb.append(capScriptEnabled);
        sb.append(", search list enabled? ");
        sb.append(capSearchListEnabled);
        Log.d(TAG, sb.toString());

        sb.setLength(0);
        sb.append("Capabilities: LED enabled? ");
        sb.append(capLedEnabled);
        sb.append(", ext mesg enabled? ");
        sb.append(capExtMesgEnabled);
        sb.append(", scan mode enabled? ");
        sb.append(capScanModeEnabled);
        sb.append(", proximity search enabled? ");
        sb.append(capProxSearchEnabled);
        sb.append(", ext assign enabled? ");
        sb.append(capExtAssignEnabled);
        sb.append(", FS enabled? ");
        sb.append(capFSEnabled);
        Log.d(TAG, sb.toString());
    }

    /**
     * Dispatches on the id at index 3. The caller passes only 11-byte packets, so reads up to
     * index 10 stay in bounds. Pairing and statistics messages are only logged. Beat messages
     * become a SuuntoHeartBeatCount fed to updateSuuntoHeartBeatCounts2, and any other id is
     * ignored.
     */
    protected void handleSuuntoMessage(final byte[] rcvBytes)
    {
        // 0 - length
        // 1 - 78 (0x4E)
        // 2 - channel

        final int msgId = SharedByteUtils.UnsignedByteToInt(rcvBytes[3]);

        if(msgId == 255)
        {
            // Pairing

            /*
            4 Pod Type and Software Version Major
                bits 0..3 Software Version Major
                bits 4..7 Pod Type Field
                bits = 0 -> Footpod
                bits = 1 -> HR Monitor
                bits = 2 -> EPOC (or EPIX)
                bits = 3 -> Smart Hunter
                bits = 4 -> Cadence
             5 Software Version Minor and Patch
                bits 0..3 Software Version Patch
                bits 4..7 Software Version Minor
             6 Average HR at Pairing time
             7 Pod Build Time
             8-9 Also part of BuildTime
             0 LSB
             …
             3 MSB
             */

            final int podType = (rcvBytes[4] & 0xF0) >> 4;

            // Each byte packs two 4-bit fields. Example: 0x21 gives pod type 2 and major version
            // 1.
            final int swMajor = (rcvBytes[4] & 0x0F);
            final int swMinor = (rcvBytes[5] & 0xF0) >> 4;
            final int swPatch = (rcvBytes[5] & 0x0F);

            final int avgHr = SharedByteUtils.UnsignedByteToInt(rcvBytes[6]);
            // buildTime is read as seconds starting at index 7 and multiplied by 1000L for Date,
            // which takes milliseconds. The long literal keeps the product from overflowing int.
            final int buildTime = SharedByteUtils.LittleEndianByteArrayToInt(rcvBytes, 7);
            Log.i(TAG, "Suunto pairing: pod type " + podType + ", sw version " + swMajor + "." + swMinor + "." + swPatch + ", avgHR " + avgHr + ", buildTime " + (new Date(buildTime*1000l)));
        }
        else if(msgId == 2)
        {
            // Statistics

            /*
            4-5 Battery Voltage in mV
            0 LSB
            ...
            1 MSB
            6-7 Running time in minutes
            0 LSB
            1 MSB
            8 Version major
            9 Version minor
            10 pod.software.patch
            */
            final int batteryMv = SharedByteUtils.UnsignedByteToInt(rcvBytes[4]) + SharedByteUtils.UnsignedByteToInt(rcvBytes[5]) * 256;
            // Like batteryMv above, this two-byte field is little-endian: low byte plus high byte
            // times 256. Example: 0xB8, 0x0B gives 184 + 11 * 256 = 3000.
            final int runningMin = SharedByteUtils.UnsignedByteToInt(rcvBytes[6]) + SharedByteUtils.UnsignedByteToInt(rcvBytes[7]) * 256;
            final int verMajor = SharedByteUtils.UnsignedByteToInt(rcvBytes[8]);
            final int verMinor = SharedByteUtils.UnsignedByteToInt(rcvBytes[9]);
            final int verPatch = SharedByteUtils.UnsignedByteToInt(rcvBytes[10]);

            Log.i(TAG, "Suunto statistics: battery " + batteryMv + " mV, running time " + runningMin + " minutes, version " + verMajor + "." + verMinor + "." + verPatch);
        }
        else if(msgId == 0x01 || (msgId >= 0x1E && msgId <= 0xF0))
        {
            // Heart Beat Count or Operating time

            final int bi = SharedByteUtils.UnsignedByteToInt(rcvBytes[4]);
            // tm1 to tm3 are the three 16-bit times, built by UnsignedBytesToInt from the byte
            // pairs 5-6, 7-8 and 9-10. Their links through time2 and time3 are what the update
            // methods use to pair beats.
            final int tm1 = SharedByteUtils.UnsignedBytesToInt(rcvBytes[5], rcvBytes[6]);
            final int tm2 = SharedByteUtils.UnsignedBytesToInt(rcvBytes[7], rcvBytes[8]);
            final int tm3 = SharedByteUtils.UnsignedBytesToInt(rcvBytes[9], rcvBytes[10]);

            final SuuntoHeartBeatCount hbc = new SuuntoHeartBeatCount(bi, tm1, tm2, tm3);
            updateSuuntoHeartBeatCounts2(hbc);
        }
    }

    /**
     * Returns true when the receiver should consume the response without further processing. That
     * covers either of the two stored byte patterns, or a response whose id at index 3 is in
     * messageIds, which is logged with its channel and code. Unknown ids return false, so the
     * message falls through to the general dispatch.
     */
    protected boolean handleResponseMessage(final byte[] rcvBytes)
    {
        boolean rc = false;

        if(Arrays.equals(rcvBytes, receiveFailedBytes))
        {
            rc = true;
        }
        else if(Arrays.equals(rcvBytes, receiveFailedGoToSearchBytes))
        {
            Log.d(TAG, "RX FAIL TOO MANY TIMES -> SEARCH: " + Arrays.toString(SharedByteUtils.ToIntArray(rcvBytes)));
            rc = true;
        }
        else
        {
            final Integer chNum = SharedByteUtils.UnsignedByteToInt(rcvBytes[2]);
            final Integer msgId = SharedByteUtils.UnsignedByteToInt(rcvBytes[3]);
            final Integer msgCode = SharedByteUtils.UnsignedByteToInt(rcvBytes[4]);

            String msg = null;
            synchronized (messageIds)
            {
                if(messageIds.containsKey(msgId))
                {
                    msg = messageIds.get(msgId);
                }
            }

            if(msg != null)
            {
                Log.d(TAG, "Response to " + msg + ", channel " + chNum + ", code " + msgCode);
                rc = true;
            }
        }

        return rc;
    }

    /**
     * Byte 2 is a bit set. Zero means power-on reset, and every other set bit is logged on its
     * own; for example, 0x21 logs both a hardware reset and a command reset.
     */
    private void handleAntStartupMessage(final byte[] rcvBytes)
    {
        final byte startupMessage = rcvBytes[2];
        Log.d(TAG, "Startup message: " + startupMessage);

        // Decode this byte
        if (startupMessage == (byte) 0x00)
        {
            // Power on Reset has occurred
            Log.d(TAG, "Power on reset");
        }
        if ((startupMessage & (byte) 0x01) == (byte) 0x01)
        {
            //Hardware reset line
            Log.d(TAG, "Hardware reset line");
        }
        if ((startupMessage & (byte) 0x02) == (byte) 0x02)
        {
            //Watch dog reset has occurred
            Log.d(TAG, "Watch dog reset");
        }
        if ((startupMessage & (byte) 0x20) == (byte) 0x20)
        {
            //Command reset has occurred
            Log.d(TAG, "Command reset");
        }
        if ((startupMessage & (byte) 0x40) == (byte) 0x40)
        {
            //Synchronous reset has occurred
            Log.d(TAG, "Synchronous reset");
        }
        if ((startupMessage & (byte) 0x80) == (byte) 0x80)
        {
            //Suspend reset has occurred
            Log.d(TAG, "Suspend reset");
        }
    }

    /**
     * Registration uses the filters from createIntentFilters, so it must run after them.
     * Unregistering catches the IllegalArgumentException that Android throws for a receiver that
     * was never registered.
     */
    private void registerAntBroadcastReceivers(final boolean shouldRegister)
    {
        Log.d(TAG, "registerAntBroadcastReceivers: " + (shouldRegister ? "REGISTER" : "UNREGISTER"));

        if (shouldRegister)
        {
            registerReceiver(antStatusReceiver, statusIntentFilter);
            registerReceiver(antMessageReceiver, messageIntentFilter);
        }
        else
        {
            try
            {
                unregisterReceiver(antStatusReceiver);
                unregisterReceiver(antMessageReceiver);
            }
            catch (final IllegalArgumentException e)
            {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }
}
