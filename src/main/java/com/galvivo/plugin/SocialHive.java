/*
 * Turns engine calls for Hive profile, friends, messaging and dialog features into calls on
 * com.galvivo.SocialHive. executeNative picks a handler by method name and runs it on the UI
 * thread of the most recent HiveActivity. Handlers read their input from jsonParam; getFriends and
 * showHiveDialog first turn a string into an enum constant through HivePlugin.enumValue and stop
 * when that gives null. Each remaining handler passes a listener whose callback builds a reply
 * from the result and the original jsonParam and sends it to targetObject through the shared
 * callEngine.
 */
package com.galvivo.plugin;

import android.util.Log;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.SocialHive.FriendType;
import com.galvivo.SocialHive.HiveDialogType;
import com.galvivo.SocialHive.MessageContent;
import com.galvivo.SocialHive.ProfileHive;
import com.galvivo.SocialHive.ProfileListener;
import com.galvivo.SocialHive.SendMessageListener;
import com.galvivo.SocialHive.ShowHiveDialogListener;
import com.galvivo.base.Android;
import com.galvivo.base.Logger;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges engine requests for Hive social features to com.galvivo.SocialHive. Each method returns ""
 * at once, and the outcome reaches targetObject later through callEngine as a JSON string.
 */
public class SocialHive
{
    /**
     * Set once in the constructor; every listener and each enumValue call use this same instance.
     */
    private ICallEngine callEngine;
    
    public SocialHive(ICallEngine callEngine)
    {
        this.callEngine = callEngine;
    }
    
    public String getMyProfile(final String targetObject, final JSONObject jsonParam)
    {
    	com.galvivo.SocialHive.getMyProfile(new ProfileListener() {
    		@Override
			public void onProfile(ResultAPI result, List<ProfileHive> profileList) {
				
				JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);

				// profileList is present in the reply even when the list is null, as an empty
				// array, unless the put throws.
				JSONArray profileArray = new JSONArray();
				
				if (profileList != null) {
					for (ProfileHive profile : profileList) {
						profileArray.put(profile.toJSON());
					}
				}
								
				// A JSONException is only printed, and the reply still goes out without
				// profileList.
				try {
					resJsonParam.put("profileList", profileArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				callEngine.callEngine(targetObject, resJsonParam.toString());
				
			}
		});
    	    	
        return "";
    }
    
    public String setMyProfile(final String targetObject, final JSONObject jsonParam)
    {    	    	
    	// optString gives an empty string when displayName is absent, and that value is passed on
    	// unchanged.
    	String displayName = jsonParam.optString("displayName");
       	com.galvivo.SocialHive.setMyProfile(displayName, new ProfileListener() {
			
			@Override
			public void onProfile(ResultAPI result, List<ProfileHive> profileList) {

				// The reply has the same shape as getMyProfile's, with the profiles the listener
				// receives under profileList.
				JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);

				JSONArray profileArray = new JSONArray();
				
				if (profileList != null) {
					for (ProfileHive profile : profileList) {
						profileArray.put(profile.toJSON());
					}
				}
								
				try {
					resJsonParam.put("profileList", profileArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				callEngine.callEngine(targetObject, resJsonParam.toString());
				
			}
		});
    	
        return "";
    }
    
    public String getFriends(final String targetObject, final JSONObject jsonParam)
    {    	    	
    	// optString gives an empty string when friendType is absent, which cannot match a constant
    	// name.
    	String friendTypeString = jsonParam.optString("friendType"); 
    	// Upper-casing with Locale.US keeps the conversion independent of the device locale, for
    	// example "friend" becomes "FRIEND" even where the default locale maps i differently;
    	// enumValue also receives callEngine and targetObject, so any reply on the failure path
    	// comes from it.
    	FriendType friendType = HivePlugin.enumValue(FriendType.class, friendTypeString.toUpperCase(Locale.US), callEngine, targetObject, jsonParam);
    	// Returning early means SocialHive.getFriends is never called for an unrecognised type.
    	if (friendType == null)
    		return "";
    	    	
    	com.galvivo.SocialHive.getFriends(friendType, new ProfileListener() {
    		@Override
			public void onProfile(ResultAPI result, List<ProfileHive> profileList) {
    			
				JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);

				JSONArray profileArray = new JSONArray();
				
				if (profileList != null) {
					for (ProfileHive profile : profileList) {
						profileArray.put(profile.toJSON());
					}
				}
								
				try {
					resJsonParam.put("profileList", profileArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				callEngine.callEngine(targetObject, resJsonParam.toString());
				
			}
		});
    	
        return "";
    }
        
    public String sendMessage(final String targetObject, final JSONObject jsonParam)
    {    
    	MessageContent messageContent = null;
    	
    	// A missing or non-object messageContent leaves messageContent null, and null is what
    	// sendMessage receives.
    	JSONObject messageContentJson = jsonParam.optJSONObject("messageContent"); 
    	if (messageContentJson != null) {
    		messageContent = Android.fromJSON(messageContentJson, MessageContent.class);
    	}

    	com.galvivo.SocialHive.sendMessage(messageContent, new SendMessageListener() {
    		@Override
			public void onSendMessage(ResultAPI result) {
    			
				JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
												
				callEngine.callEngine(targetObject, resJsonParam.toString());
				
			}
		});
    	
        return "";
    }
        
    public String sendInvitationMessage(final String targetObject, final JSONObject jsonParam)
    {    	
    	MessageContent inviteContents = null;
    	
    	// Invitation contents use the same MessageContent type as sendMessage and stay null when
    	// inviteContents is absent.
    	JSONObject inviteContentsJson = jsonParam.optJSONObject("inviteContents"); 
    	if (inviteContentsJson != null) {
    		inviteContents = Android.fromJSON(inviteContentsJson, MessageContent.class);
    	}
    	    	
    	com.galvivo.SocialHive.sendInvitationMessage(inviteContents, new SendMessageListener() {
    		@Override
			public void onSendMessage(ResultAPI result) {
    			
				// Only the result is reported; no payload key is added.
				JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
												
				callEngine.callEngine(targetObject, resJsonParam.toString());
				
			}
		});
    	
        return "";
    }
  
    public String showHiveDialog(final String targetObject, final JSONObject jsonParam)
    {    	
    	// The same rule as for friendType applies: after Locale.US upper-casing, the value must
    	// name a HiveDialogType constant, or the engine gets a failure and no dialog is requested.
    	String hiveDialogTypeString = jsonParam.optString("hiveDialogType").toUpperCase(Locale.US);   
    	HiveDialogType hiveDialogType = HivePlugin.enumValue(HiveDialogType.class, hiveDialogTypeString, callEngine, targetObject, jsonParam);
    	if (hiveDialogType == null)
    		return "";
    	
    	// vid is read only after the dialog type is accepted; optString gives an empty string when
    	// it is absent, and that value is passed on as is.
    	String vid = jsonParam.optString("vid");
    	    	
    	com.galvivo.SocialHive.showHiveDialog(hiveDialogType, vid, new ShowHiveDialogListener() {
    		@Override
			public void onShowHiveDialog(ResultAPI result) {
				
				JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
												
				callEngine.callEngine(targetObject, resJsonParam.toString());
				
			}
    		
		});
    	
        return "";
    }
    
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam)
    {
    	// Without a recent activity the request is only logged and the engine receives no reply.
    	if (HiveActivity.getRecentActivity() == null)
    	{
    		Log.e("Plugin", "HiveActivity.getRecentActivity() == null");
    		Logger.log("Plugin", "HiveActivity.getRecentActivity() == null");
    	}
    	else
    	{
	    	// runOnUiThread may queue the work, so the empty string can be returned before the
	    	// handler runs.
	    	HiveActivity.getRecentActivity().runOnUiThread(new Runnable()
	    	{
	            @Override
	            public void run()
	            {
	    	    	// Any name other than these six matches no branch and is ignored.
	    	    	if("getMyProfile".equals(method)) {
	    	    		getMyProfile(targetObject, jsonParam);
	    	    	}
	    	    	else if("setMyProfile".equals(method)) {
	    	    		setMyProfile(targetObject, jsonParam);
	    	    	}
	    	    	else if("getFriends".equals(method)) {
	    	    		getFriends(targetObject, jsonParam);
	    	    	}
	    	    	else if("sendMessage".equals(method)) {
	    	    		sendMessage(targetObject, jsonParam);
	    	    	}
	    	    	else if("sendInvitationMessage".equals(method)) {
	    	    		sendInvitationMessage(targetObject, jsonParam);
	    	    	}
	    	    	else if("showHiveDialog".equals(method)) {
	    	    		showHiveDialog(targetObject, jsonParam);
	    	    	}
	            }
	    	});
    	}
    	
        return "";
    }

}
