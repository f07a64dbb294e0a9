// A plain stand-in for the device's ANT radio service, not the real library. Belt messages are
// broadcast by a test or a run as ACTION_RX_MESSAGE with the bytes in EXTRA_MESSAGE.
package com.dsi.ant;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.exception.AntInterfaceException;

public class AntInterface {

	public static final String ACTION_ENABLED = "com.dsi.ant.intent.action.ANT_ENABLED";
	public static final String ACTION_INTERFACE_CLAIMED = "com.dsi.ant.intent.action.ANT_INTERFACE_CLAIMED_ACTION";
	public static final String ACTION_RX_MESSAGE = "com.dsi.ant.intent.action.ANT_RX_MESSAGE_ACTION";
	public static final String EXTRA_MESSAGE = "com.dsi.ant.intent.ANT_MESSAGE";

	public interface ServiceListener {
		void onServiceConnected();
		void onServiceDisconnected();
	}

	private final Context context;
	private boolean connected = true;
	private boolean enabled = false;
	private boolean claimed = false;

	public byte[] lastTxMessage;
	public byte channelNumber, channelType, networkNumber, deviceType, txType, radioFreq;
	public byte searchTimeout, lowPrioritySearchTimeout, proximitySearch;
	public short deviceNumber, channelPeriod;
	public boolean assigned, open;

	private AntInterface(Context context) {
		this.context = context;
	}

	/**
	 * Always true in this stub; the real library reports whether the device supports ANT.
	 */
	public static boolean hasAntSupport(Context context) {
		return true;
	}

	public static AntInterface getInstance(Context context, ServiceListener listener) {
		AntInterface ant = new AntInterface(context);
		// The stub reports a connection on the next main-loop turn without binding anything; the
		// real interface calls back once bound to the ANT radio service.
		new Handler(Looper.getMainLooper()).post(listener::onServiceConnected);
		return ant;
	}

	public boolean isServiceConnected() {
		return connected;
	}

	public boolean isEnabled() throws AntInterfaceException {
		return enabled;
	}

	public void enable() throws AntInterfaceException {
		enabled = true;
		context.sendBroadcast(new Intent(ACTION_ENABLED));
	}

	public boolean claimInterface() throws AntInterfaceException {
		claimed = true;
		context.sendBroadcast(new Intent(ACTION_INTERFACE_CLAIMED));
		return true;
	}

	public boolean hasClaimedInterface() throws AntInterfaceException {
		return claimed;
	}

	public void releaseInterface() throws AntInterfaceException {
		claimed = false;
	}

	public void destroy() {
		claimed = false;
		connected = false;
	}

	public void ANTResetSystem() throws AntInterfaceException {
		assigned = false;
		open = false;
	}

	public void ANTTxMessage(byte[] message) throws AntInterfaceException {
		lastTxMessage = message;
	}

	/**
	 * Empty in this stub; the real call asks the radio to send back the given message.
	 */
	public void ANTRequestMessage(byte channel, byte messageId) throws AntInterfaceException {
	}

	public void ANTAssignChannel(byte channel, byte type, byte network) throws AntInterfaceException {
		channelNumber = channel;
		channelType = type;
		networkNumber = network;
		assigned = true;
	}

	public void ANTUnassignChannel(byte channel) throws AntInterfaceException {
		assigned = false;
		open = false;
	}

	public void ANTSetChannelId(byte channel, short device, byte type, byte transmission) throws AntInterfaceException {
		deviceNumber = device;
		deviceType = type;
		txType = transmission;
	}

	public void ANTSetChannelPeriod(byte channel, short period) throws AntInterfaceException {
		channelPeriod = period;
	}

	public void ANTSetChannelRFFreq(byte channel, byte freq) throws AntInterfaceException {
		radioFreq = freq;
	}

	public void ANTSetChannelSearchTimeout(byte channel, byte timeout) throws AntInterfaceException {
		searchTimeout = timeout;
	}

	public void ANTSetLowPriorityChannelSearchTimeout(byte channel, byte timeout) throws AntInterfaceException {
		lowPrioritySearchTimeout = timeout;
	}

	public void ANTSetProximitySearch(byte channel, byte threshold) throws AntInterfaceException {
		proximitySearch = threshold;
	}

	public void ANTOpenChannel(byte channel) throws AntInterfaceException {
		open = true;
	}

	public void ANTCloseChannel(byte channel) throws AntInterfaceException {
		open = false;
	}
}
