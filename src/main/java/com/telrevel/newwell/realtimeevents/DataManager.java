/*
 * Wraps NetworkManager in static calls for a group-based activity service: each method builds a
 * request path, sends a GET, POST, PUT or DELETE, and either turns the JSON reply into domain
 * objects with flexjson or serializes an object to JSON before sending it. No instance state is
 * kept; the only shared field is the date object factory reused by the competitor readers. Most
 * readers return null when the reply is null, empty or fails to parse, though the weekly score,
 * custom map and invitation readers let parse exceptions reach the caller. The senders mostly
 * report success as a non-null reply from NetworkManager.
 */
package com.telrevel.newwell.realtimeevents;

import android.util.Log;

import com.telrevel.newwell.droid.shared.dao.Competitor;
import com.telrevel.newwell.droid.shared.dao.CustomMap;
import com.telrevel.newwell.droid.shared.dao.GpsCoordinate;
import com.telrevel.newwell.droid.shared.dao.Group;
import com.telrevel.newwell.droid.shared.dao.GroupDTO;
import com.telrevel.newwell.droid.shared.dao.InvitationDTO;
import com.telrevel.newwell.droid.shared.dao.Message;
import com.telrevel.newwell.droid.shared.dao.MessageTransfer;
import com.telrevel.newwell.droid.shared.dao.SendInvitationDTO;
import com.telrevel.newwell.droid.shared.dao.StopwatchPacket;
import com.telrevel.newwell.droid.shared.dao.User;
import com.telrevel.newwell.droid.shared.dao.WeeklyScore;
import com.telrevel.newwell.droid.shared.dao.suunto.NWMoveRepliesDTO;
import com.telrevel.newwell.droid.shared.dao.suunto.NWMovesDTO;
import com.telrevel.newwell.droid.shared.data.Coordinate;
import com.telrevel.newwell.droid.shared.data.DataPacketDTO;
import com.telrevel.newwell.droid.shared.data.RefreshData;
import com.telrevel.newwell.droid.shared.exceptions.SubscriptionExpiredException;
import com.telrevel.newwell.droid.shared.network.LongDateObjectFactory;
import com.telrevel.newwell.droid.shared.network.NetworkManager;
import com.telrevel.newwell.droid.shared.network.ResponseCodeAndData;
import com.telrevel.newwell.realtimeevents.utils.Utils;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.auth.InvalidCredentialsException;
import org.apache.http.impl.cookie.DateUtils;

public class DataManager
{
	/**
	 * Registered for the birthDate path in getCompetitor, saveCompetitor and getCompetitors, so
	 * those three share one factory instance.
	 */
	private static final LongDateObjectFactory longDateObjectFactory = new LongDateObjectFactory();
	/**
	 * Returns true unconditionally; no state or request is consulted.
	 */
	public static boolean getAuthentication()
	{
		return true;
	}
	public static final String TAG = "DataManager";
	/**
	 * Posts an empty body to /login and binds the reply to a User. The two authentication
	 * exceptions from NetworkManager are rethrown as new instances without the original message or
	 * cause. An empty reply or a parse error yields null instead of an exception.
	 */
	public static User getUser() throws SubscriptionExpiredException, InvalidCredentialsException
	{
		Log.d(TAG,"getUser()");
		User user = null;
		try
		{
			String jsonUser = NetworkManager.sendJsonHttpPostLogin("/login", "");
			
			if(jsonUser!=null && jsonUser.length() > 0)
			{
				try
				{
					JSONDeserializer<User> jd = new JSONDeserializer<User>();
					if(jd!=null)
					{
						// A null path in use() sets the root type, so the whole JSON object binds
						// to User.
						jd.use(null, User.class);
						user = jd.deserialize(jsonUser);
					}
				}
				catch(Exception e)
				{
					Log.e(TAG, "Exception in getUser(): " + e.getMessage());
				}
			}
		}
		catch(SubscriptionExpiredException e)
		{
			throw new SubscriptionExpiredException();
		}
		catch(InvalidCredentialsException e)
		{
			throw new InvalidCredentialsException();
		}
		return user;
	}
	
	public static Competitor getCompetitor()
	{
		Log.d(TAG,"getCompetitor()");
		Competitor competitor = null;
		String jsonCompetitor = NetworkManager.sendHttpGet("/users/@me/competitor", null);
		if(jsonCompetitor!=null && jsonCompetitor.length() > 0)
		{
			try
			{
				JSONDeserializer<Competitor> jd = new JSONDeserializer<Competitor>();
				if(jd!=null)
				{
					// The root binds to Competitor, and the birthDate field is built by the shared
					// factory rather than the default date handling.
					jd.use(null, Competitor.class).use("birthDate", longDateObjectFactory);
					competitor = jd.deserialize(jsonCompetitor);
				}
			}
			catch(Exception e)
			{
				Log.e(TAG, "Exception in getCompetitor(): " + e.getMessage());
			}
		}
		return competitor;
	}

	public static Competitor saveCompetitor(Competitor myself)
	{
		Competitor updatedCompetitor = null;
		Log.d(TAG,"saveCompetitor");
		// The "*." prefix matches at any depth, so class hints, weeklyScore and userColor are left
		// out of the PUT body for the competitor and any nested object.
		JSONSerializer js = new JSONSerializer()
			.exclude("*.class")
			.exclude("*.weeklyScore")
			.exclude("*.userColor");
		if(js!=null)
		{
			String jsonCompetitor = js.serialize(myself);
			if(jsonCompetitor!=null && jsonCompetitor.length() > 0)
			{
				Log.d(TAG, "Update competitor with json: " + jsonCompetitor);
				// The request JSON is overwritten with the reply, so the returned Competitor is
				// built from what the PUT returned, and is null when the reply is null or empty.
				// Serialization and parse exceptions here are not caught.
				jsonCompetitor = NetworkManager.sendJsonHttpPut("/users/@me/competitor", jsonCompetitor);
				if(jsonCompetitor!=null && jsonCompetitor.length() > 0)
				{
					JSONDeserializer<Competitor> jd = new JSONDeserializer<Competitor>();
					if(jd!=null)
					{
						jd.use(null, Competitor.class).use("birthDate", longDateObjectFactory);
						updatedCompetitor = jd.deserialize(jsonCompetitor);
					}
				}
			}
		}
		return updatedCompetitor;
	}
	
	public static List<Competitor> getCompetitors(Integer groupId)
	{
		Log.d(TAG,"getCompetitors()");
		List<Competitor> competitors = null;
		// A null group id returns before any request is made.
		if(groupId==null)
			return null;
		String jsonCompetitors = NetworkManager.sendHttpGet("/groups/"+groupId+"/competitors", null);
		
		if(jsonCompetitors!=null && jsonCompetitors.length() > 0)
		{
			// log the response in chunks of 1000 characters
			for(int i=0; i<jsonCompetitors.length();)
			{
				// Example: a 2500-character reply is logged as [0,1000), [1000,2000) and
				// [2000,2500); end is clamped so the last substring never runs past the string.
				int end = i + 1000;
				if(end > jsonCompetitors.length())
					end = jsonCompetitors.length();
				String part = jsonCompetitors.substring(i, end);
				i = end;
				Log.d(TAG, "getCompetitors: " + part);
			}
			try
			{
				JSONDeserializer<List<Competitor>> jd = new JSONDeserializer<List<Competitor>>();
				if(jd!=null)
				{
					// For flexjson lists the root is an ArrayList, "values" addresses each
					// element, and "values.birthDate" addresses the birthDate of every element.
					jd.use(null, ArrayList.class).use("values", Competitor.class).use("values.birthDate", longDateObjectFactory);
					competitors = jd.deserialize(jsonCompetitors);
				}
			}
			catch(Exception e)
			{
				Log.e(TAG, "Exception in getCompetitors(): " + e.getMessage());
			}
		}
		return competitors;
	}
	
	public static List<User> getUsers(Integer groupId)
	{
		Log.d(TAG,"getUsers()");
		List<User> users = null;
		if(groupId==null)
			return null;
		
		String jsonUsers = NetworkManager.sendHttpGet("/groups/"+groupId+"/users", null);
		
		if(jsonUsers!=null && jsonUsers.length() > 0)
		{
			Log.d(TAG, "getUsers: " + jsonUsers);
			// For a reply of 11 characters this logs substring(1), the last 10 characters.
			if(jsonUsers.length() >= 11)
			{
				Log.d(TAG, "getUsers, ends with: " + jsonUsers.substring(jsonUsers.length()-10));
			}
			try
			{
				JSONDeserializer<List<User>> jd = new JSONDeserializer<List<User>>();
				if(jd!=null)
				{
					jd.use(null, ArrayList.class).use("values", User.class);
					users = jd.deserialize(jsonUsers);
				}
			}
			catch(Exception e)
			{
				Log.e(TAG, "Exception in getUsers(): " + e.getMessage());
			}
		}
		return users;
	}
	
	public static List<RefreshData> getRefreshData(Integer groupId)
	{
		Log.d(TAG,"getRefreshData()");
		List<RefreshData> refreshList = null;
		if(groupId==null)
			return null;
		// Uses the same competitors endpoint as getCompetitors, but binds each element to
		// RefreshData instead of Competitor.
		String jsonRefreshList = NetworkManager.sendHttpGet("/groups/"+groupId+"/competitors", null);
		if(jsonRefreshList!=null && jsonRefreshList.length() > 0)
		{
			Log.d(TAG, "getRefreshData: " + jsonRefreshList);
			try
			{
				JSONDeserializer<List<RefreshData>> jd = new JSONDeserializer<List<RefreshData>>();
				if(jd!=null)
				{
					jd.use(null, ArrayList.class).use("values", RefreshData.class);
					refreshList = jd.deserialize(jsonRefreshList);
				}
			}
			catch(Exception e)
			{
				Log.e(TAG, "Exception in getRefreshData(): " + e.getMessage());
			}
		}
		return refreshList;
	}
	

	public static List<Message> getMessages(Integer groupId, Date startDate)
	{
		Log.d(TAG,"getMessages()");
		List<Message> messageList = null;
		Map<String, String> params = null;
		// Without a start date no parameters are sent. With one, DateUtils.formatDate renders it
		// in GMT using the given pattern and adds type TIME_CREATED.
		if(startDate != null)
		{
			params = new HashMap<String, String>();
			params.put("startDate", DateUtils.formatDate(startDate, "EEE, dd MMM yyyy HH:mm:ss zzz"));
			params.put("type", "TIME_CREATED");
		}
		
		String jsonMessageList;
		// A null group id selects the /messages path instead of a group's messages.
		if(groupId == null)
		{
			jsonMessageList = NetworkManager.sendHttpGet("/messages", params);
		}
		else
		{
			jsonMessageList = NetworkManager.sendHttpGet("/groups/"+groupId+"/messages", params);
		}
			
		if(jsonMessageList!=null && jsonMessageList.length() > 0)
		{
			try
			{
				JSONDeserializer<List<Message>> jd = new JSONDeserializer<List<Message>>();
				if(jd!=null)
				{
					jd.use(null, ArrayList.class).use("values", Message.class);
					messageList = jd.deserialize(jsonMessageList);
				}
			}
			catch(Exception e)
			{
				// Parse failures here are logged at debug level, unlike the error level used by
				// the user and competitor readers.
				Log.d(TAG, "Exception in getMessages(): " + e.getMessage());
			}
		}
		return messageList;
	}


	public static List<Group> getGroups()
	{
		List<Group> groups = null;
		String jsonGroups = NetworkManager.sendHttpGet("/groups", null);
		if(jsonGroups!=null && jsonGroups.length() > 0)
		{
			try
			{
				Log.d(TAG, "Groups JSON: " + jsonGroups);
				JSONDeserializer<List<Group>> jsonDeserializer =  new JSONDeserializer<List<Group>>();
				if(jsonDeserializer!=null)
				{
					jsonDeserializer.use(null, ArrayList.class).use("values", Group.class);
					groups = jsonDeserializer.deserialize(jsonGroups);
				}
			}
			catch(Exception e)
			{
				Log.d(TAG, "Exception in getGroups(): " + e.getMessage());
			}
		}
		return groups;
	}
	/**
	 * Same shape as getGroups, but reads /groups/public and binds elements to GroupDTO.
	 */
	public static List<GroupDTO> getPublicGroups()
	{
		List<GroupDTO> groups = null;
		
		String jsonGroups = NetworkManager.sendHttpGet("/groups/public", null);
		if(jsonGroups!=null && jsonGroups.length() > 0)
		{
			try
			{
				Log.d(TAG, "PublicGroups JSON:" + jsonGroups);
				JSONDeserializer<List<GroupDTO>> jsonDeserializer =  new JSONDeserializer<List<GroupDTO>>();
				if(jsonDeserializer!=null)
				{
					jsonDeserializer.use(null, ArrayList.class).use("values", GroupDTO.class);
					groups = jsonDeserializer.deserialize(jsonGroups);
				}
			}
			catch(Exception e)
			{
				Log.d(TAG, "Exception in getPublicGroups(): " + e.getMessage());
			}
		}
		return groups;
	}
	public static Long getServerTime()
	{
	    // Returns null either when the request throws or when the reply can't be parsed as a long.
	    Long result;
	    String time = null;
	    String get;
	    try {
	        get = NetworkManager.sendHttpGet("/time", null);
	    } catch (Exception e){
	        Log.e(TAG, "Couldn't get server time",e);
	        return null;
	    }
	    try {
	        // the timestamp sits between the first 8 characters and the closing character
	        time = get.substring(8, get.length() - 1);
	        result = Long.parseLong(time);
	    } catch (Exception e) {
	        Log.e(TAG, "Couldn't parse Long from "+ time + ", originally "+get, e);
	        result = null;
	    }
	    return result;
	}

	/**
	 * A null receiverId posts to the whole group; otherwise the message goes to the path of that
	 * one user in the group. groupId is not checked, so a null id is concatenated as "null". The
	 * reply is ignored.
	 */
	public static void sendMessage(Integer groupId, String message, Integer receiverId)
	{
		MessageTransfer m = new MessageTransfer(message);
		JSONSerializer jsonserializer = new JSONSerializer().exclude("*.class");
		if(jsonserializer!=null)
		{
			String res = jsonserializer.serialize(m);
			Log.d(TAG, "Serialized string for sendmessage: " + res);
			if(receiverId==null)
				NetworkManager.sendJsonHttpPost("/groups/"+groupId+"/messages", res);
			else
				NetworkManager.sendJsonHttpPost("/groups/"+groupId+"/users/"+ receiverId + "/messages", res);
		}
	}

	public static List<WeeklyScore> getWeeklyScores(Integer groupId)
	{
		List<WeeklyScore> scoreList = null;
		// Null and non-positive ids return null without a request; exceptions from deserialize are
		// not caught in this method.
		if(groupId==null || groupId<=0)
			return null;
		String jsonScore = NetworkManager.sendHttpGet("/groups/"+groupId+"/scores/weekly", null);
		
		if(jsonScore!=null && jsonScore.length() > 0)
		{
			Log.d(TAG, "Json in getWeeklyScores: " + jsonScore);
			JSONDeserializer<List<WeeklyScore>> jsonDeserializer =  new JSONDeserializer<List<WeeklyScore>>();
			if(jsonDeserializer!=null)
			{
				jsonDeserializer.use(null, ArrayList.class).use("values",  WeeklyScore.class);
				scoreList = jsonDeserializer.deserialize(jsonScore);
			}
		}
		return scoreList;
	}
	
	public static List<CustomMap> getCustomMaps(Integer groupId)
	{
		List<CustomMap> maps = null;
		// Only a positive, non-null id triggers the request; otherwise null is returned.
		if(groupId!=null && groupId > 0)
		{
			String jsonMapList = NetworkManager.sendHttpGet("/groups/"+groupId+"/maps", null);
			if(jsonMapList != null && jsonMapList.length() > 0)
			{
				JSONDeserializer<List<CustomMap>> jsonDeserializer =  new JSONDeserializer<List<CustomMap>>();
				if(jsonDeserializer!=null)
				{
					jsonDeserializer.use(null, ArrayList.class).use("values",  CustomMap.class);
					maps = jsonDeserializer.deserialize(jsonMapList);
				}
			}
		}
		return maps;
	}
	
	/**
	 * Uses serialize rather than deepSerialize, so in flexjson's shallow mode collection fields of
	 * the packet are not written. The reply is ignored.
	 */
	public static void sendStopwatchPacket(StopwatchPacket dto)
	{
		JSONSerializer jsonserializer = new JSONSerializer().exclude("*.class");
		if(jsonserializer!=null)
		{
			String res = jsonserializer.serialize(dto);
			Log.d(TAG, "Serialized string for sendLapTime: " + res);
			NetworkManager.sendJsonHttpPost("/mobile/stopwatch", res);
		}
	}
	
	/**
	 * Builds at most one coordinate, from gps, stamped with the device's current time, while the
	 * fix's own time travels separately as gpsTime. Without gps both the coordinate list and
	 * gpsTime are null.
	 */
	public static void sendDataPacket(String calledBy, double kcal, GpsCoordinate gps, List<Integer> hrList)
	{
		Log.d(TAG, calledBy + "-> sendDataPacket");
		List<Coordinate> coordinateList = null;
		Long gpsTime = null;
		if(gps!=null)
		{
			Log.d(TAG, "with location, gpsTime " + gps.getGpsTime());
			coordinateList = new ArrayList<Coordinate>();
			Coordinate coordinate = new Coordinate(gps.getLatitude(), gps.getLongitude(), new Date());
			coordinateList.add(coordinate);
			gpsTime = gps.getGpsTime();
		}
		// The packet mode comes from Utils at send time rather than from the caller.
		DataPacketDTO d = new DataPacketDTO(coordinateList, kcal, hrList, Utils.GetPacketMode(), gpsTime);
		JSONSerializer jsonserializer = new JSONSerializer().exclude("*.class");
		
		if(jsonserializer!=null)
		{
			Log.d(TAG, "send now.");
			String serializedString = null;
			try
			{
				// deepSerialize is needed so the coordinate list and heart-rate list are written
				// out; a failure is logged and nothing is posted.
				serializedString = jsonserializer.deepSerialize(d);
			}
			catch(Exception e)
			{
				Log.e(TAG, "Exception at DataManager::sendsendDataPacket: " + e.getMessage() + "\n");
				e.printStackTrace();
			}
			
			if(serializedString!=null)
			{
				NetworkManager.sendJsonHttpPost("/mobile/data", serializedString);
			}
			else
			{
				Log.d(TAG,"serializedString == null");
			}
		}
	}
	
	/**
	 * Parse exceptions from deserialize are not caught here and reach the caller.
	 */
	public static List<InvitationDTO> getInvitations()
	{
		Log.d(TAG, "getInvitations()");
		List<InvitationDTO> list = null;
		
		String jsonInvitationList = NetworkManager.sendHttpGet("/users/@me/invitations", null);
		if(jsonInvitationList!=null && jsonInvitationList.length() > 0)
		{
			Log.d(TAG, "JSON in getInvitations: " + jsonInvitationList);
			JSONDeserializer<List<InvitationDTO>> jd = new JSONDeserializer<List<InvitationDTO>>();
			if(jd!=null)
			{
				jd.use(null, ArrayList.class).use("values", InvitationDTO.class);
				list = jd.deserialize(jsonInvitationList);
			}
		}
		return list;
	}
	public static boolean sendInvitation(SendInvitationDTO invitation)
	{
		Log.d(TAG, "sendInvitation()");
		boolean result = false;
		
		JSONSerializer jsonserializer = new JSONSerializer().exclude("*.class");
		if(jsonserializer!=null)
		{
			// deepSerialize writes nested collections of the invitation. The method returns true
			// whenever the POST returns a non-null object.
			String res = jsonserializer.deepSerialize(invitation);
			Object o = NetworkManager.sendJsonHttpPost("/invitations", res);
			if(o != null)
			{
				result = true;
			}
		}
		return result;
	}
	
	public static boolean sendInvitationAnswer(Integer invitationId, boolean answer)
	{
		boolean result = false;
		Log.d(TAG, "sendInvitationAnswer()");
		// true builds an .../accept path and false a .../decline path; the PUT body is empty.
		Object o = NetworkManager.sendJsonHttpPut("/users/@me/invitations/" + invitationId + "/" + (answer ? "accept" : "decline"), "");
		if(o != null)
		{
			result = true;
		}
		return result;
	}
	public static boolean sendLeaveGroup(Integer groupId)
	{
		// The boolean is whatever NetworkManager's delete reports.
		return NetworkManager.sendHttpDelete("/groups/" + groupId + "/users/@me");
	}
	/**
	 * Returns true only when a non-empty JSON body was posted and the POST returned non-null.
	 */
	public static boolean sendCreateGroup(String groupName, String description, boolean isPublic)
	{
		Object o = null;
		JSONSerializer jsonserializer = new JSONSerializer().exclude("*.class");
		if(jsonserializer!=null)
		{
			// group type: 2 = public, 1 = private
			GroupDTO group = new GroupDTO(groupName, description, Integer.valueOf(isPublic ? 2 : 1));
			String s = jsonserializer.serialize(group);
			if(s!=null && s.length() > 0)
			{
				o = NetworkManager.sendJsonHttpPost("/groups", s);
			}
		}
		return o != null;
	}
	public static boolean sendJoinPublicGroup(Integer id)
	{
		Object o = null;
		JSONSerializer jsonserializer = new JSONSerializer().exclude("*.class");
		// A null or non-positive id returns false without a request; the serializer is created but
		// the POST body is empty.
		if(jsonserializer!=null && id!=null && id>0)
		{
			o = NetworkManager.sendJsonHttpPost("/groups/"+id+"/join", "");
		}
		return o != null;
	}
	
	public static boolean sendRemoveUserFromGroup(Integer groupId, Integer userId)
	{
		// Either id being null returns false without a request.
		if(groupId!=null && userId!=null)
		{
			return NetworkManager.sendHttpDelete("/groups/"+groupId+"/users/"+userId);
		}
		return false;
	}
	
	public static boolean sendDeleteGroup(Integer groupId)
	{
		// A null id returns false without a request.
		if(groupId!=null)
		{
			return NetworkManager.sendHttpDelete("/groups/"+groupId);
		}
		return false;
	}

	public static boolean sendToMovescount(NWMovesDTO movesDTO)
	{
		// ret starts true, so a null movesDTO returns true without sending anything.
		boolean ret = true;
		final JSONSerializer jsonserializer = new JSONSerializer().exclude("*.class");
		if(jsonserializer!=null && movesDTO!=null)
		{
			final String json = jsonserializer.deepSerialize(movesDTO);
			// sendJsonHttpPost2 is used because it exposes the status code alongside the body,
			// which the checks below need.
			final ResponseCodeAndData result = NetworkManager.sendJsonHttpPost2("/data/@me/suunto/moves", json);
			if(result == null)
			{
				Log.w(TAG,"null result");
				ret = false;
			}
			else
			{
				String data = result.getData();
				int code = result.getCode();
				Log.v(TAG, "Got response " + code +": " + data);
				// Example: 201 with a body whose status is "OK" gives true; 200 with a null body
				// gives false; 404 gives false regardless of body.
				if(code >=200 && code <300)
				{
					ret = true;
					if(data != null)
					{
						final JSONDeserializer<NWMoveRepliesDTO> jd = new JSONDeserializer<NWMoveRepliesDTO>().use(null, NWMoveRepliesDTO.class);
						final NWMoveRepliesDTO replies = jd.deserialize(data);
						// Even a 2xx reply counts as failure unless the parsed status equals "OK".
						if(!replies.getStatus().equals("OK"))
						  ret = false;
					}
					else
						ret = false;
				}
				else
				{
					ret = false;
				}
			}
		}
		return ret;
	}
}
