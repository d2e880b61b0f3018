/*
 * Turns engine calls for Facebook profile, friends, messaging, invitation and posting features
 * into calls on com.galvivo.SocialFacebook. executeNative selects a handler by method name and
 * runs it on the UI thread of the most recent HiveActivity. Each handler reads its input from
 * jsonParam, if it needs any, and passes a listener. The listener's callback builds a reply from
 * the result and the original jsonParam, adds any returned data as JSON, and hands the string to
 * targetObject through the shared callEngine.
 */
package com.galvivo.plugin;

import android.util.Log;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.SocialFacebook.PostFacebookListener;
import com.galvivo.SocialFacebook.ProfileFacebook;
import com.galvivo.SocialFacebook.ProfileListener;
import com.galvivo.SocialFacebook.SendMessageFacebookListener;
import com.galvivo.SocialFacebook.ShowInvitationDialogListener;
import com.galvivo.SocialFacebook.SocialFacebookMessage;
import com.galvivo.SocialFacebook.SocialFacebookPostContents;
import com.galvivo.base.Android;
import com.galvivo.base.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges engine requests for Facebook features to com.galvivo.SocialFacebook. Every method returns
 * "" at once, and the outcome reaches targetObject later through callEngine as a JSON string.
 */
public class SocialFacebook
{
    /**
     * Assigned only in the constructor; every listener below sends its reply through this one
     * instance.
     */
    private ICallEngine callEngine;
    
    public SocialFacebook(ICallEngine callEngine)
    {
        this.callEngine = callEngine;
    }
    
    public String getMyProfile(final String targetObject, final JSONObject jsonParam)
    {	
       	com.galvivo.SocialFacebook.getMyProfile(new ProfileListener() {
			
			@Override
			public void onProfile(ResultAPI result, List<ProfileFacebook> profileList) {

				JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
				
				// profileList is put even when the list is null, as an empty array, so the engine
				// finds the key on failures too unless the put itself throws.
				JSONArray profileArray = new JSONArray();
				
				if (profileList != null) {
					for (ProfileFacebook profile : profileList) {
						profileArray.put(profile.toJSON());
					}
				}
								
				// A JSONException is only printed; the reply is still sent without the profileList
				// key.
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
    	// Replies in the same shape as getMyProfile: the friends appear as JSON profiles under
    	// profileList, and an empty array stands in for a null list.
    	com.galvivo.SocialFacebook.getFriends(new ProfileListener() {
			
			@Override
			public void onProfile(ResultAPI result, List<ProfileFacebook> profileList) {
				
				JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
				
				JSONArray profileArray = new JSONArray();
				
				if (profileList != null) {
					for (ProfileFacebook profile : profileList) {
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
    
    public String sendMessageFacebook(final String targetObject, final JSONObject jsonParam)
    {
    	// optJSONObject gives null when messageContents is absent or not an object; there is no
    	// null check here, so fromJSON is then called with null.
    	JSONObject jsonMessageContents = jsonParam.optJSONObject("messageContents");
    	SocialFacebookMessage socialFacebookMessage = Android.fromJSON(jsonMessageContents, SocialFacebookMessage.class);
    	
    	com.galvivo.SocialFacebook.sendMessageFacebook(socialFacebookMessage, new SendMessageFacebookListener() {
    		@Override
			public void onSendMessageFacebook(ResultAPI result) {
						
				// Only the result is reported; no payload key is added to this reply.
				JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
												
				callEngine.callEngine(targetObject, resJsonParam.toString());
				
			}
		});
    	
        return "";
    }
    
    public String showInvitationDialog(final String targetObject, final JSONObject jsonParam)
    {    	
    	JSONObject inviteContentsJson = jsonParam.optJSONObject("inviteContents"); 
    	// Invitation contents are converted to SocialFacebookMessage, the same type
    	// sendMessageFacebook uses, and inviteContents may likewise be null.
    	SocialFacebookMessage socialFacebookMessage = Android.fromJSON(inviteContentsJson, SocialFacebookMessage.class);
    	         	
    	com.galvivo.SocialFacebook.showInvitationDialog(socialFacebookMessage, new ShowInvitationDialogListener() {
			
			@Override
			public void onShowInvitationDialog(ResultAPI result, List<String> invitedUserList) {
				
				JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
				
				// User IDs are copied as plain strings; a null list gives an empty invitedUserList
				// array.
				JSONArray invitedUserArray = new JSONArray();
				
				if (invitedUserList != null) {
					for (String userId : invitedUserList) {
						invitedUserArray.put(userId);
					}
				}

				try {
					resJsonParam.put("invitedUserList", invitedUserArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				callEngine.callEngine(targetObject, resJsonParam.toString());
				
			}
		});
    	
        return "";
    }
    
    public String postFacebook(final String targetObject, final JSONObject jsonParam)
    {
    	JSONObject postContentsJson = jsonParam.optJSONObject("postContents");
    	// As with the other inputs, a missing or non-object postContents makes fromJSON receive
    	// null.
    	SocialFacebookPostContents socialFacebookPostContents = Android.fromJSON(postContentsJson, SocialFacebookPostContents.class);  
    	
    	com.galvivo.SocialFacebook.postFacebook(socialFacebookPostContents, new PostFacebookListener() {
    		@Override
			public void onPostFacebook(ResultAPI result) {
				
				JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
												
				callEngine.callEngine(targetObject, resJsonParam.toString());
				
			}
		});
    	
        return "";
    }

	
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam)
    {
    	// Without a recent activity the request is only logged, nothing runs and no reply reaches
    	// the engine.
    	if (HiveActivity.getRecentActivity() == null)
    	{
    		Log.e("Plugin", "HiveActivity.getRecentActivity() == null");
    		Logger.log("Plugin", "HiveActivity.getRecentActivity() == null");
    	}
    	else
    	{
	    	// runOnUiThread may queue the work, so this method can return before the chosen
	    	// handler runs.
	    	HiveActivity.getRecentActivity().runOnUiThread(new Runnable()
	    	{
	            @Override
	            public void run()
	            {
	    	    	// Names other than these five fall through every branch and are ignored.
	    	    	if("getMyProfile".equals(method)) {
	    	    		getMyProfile(targetObject, jsonParam);
	    	    	}
	    	    	else if("getFriends".equals(method)) {
	    	    		getFriends(targetObject, jsonParam);
	    	    	}
	    	    	else if("sendMessageFacebook".equals(method)) {
	    	    		sendMessageFacebook(targetObject, jsonParam);
	    	    	}
	    	    	else if("showInvitationDialog".equals(method)) {
	    	    		showInvitationDialog(targetObject, jsonParam);
	    	    	}
	    	    	else if("postFacebook".equals(method)) {
	    	    		postFacebook(targetObject, jsonParam);
	    	    	}
	            }
	    	});
    	}
    	
        return "";
    }

}
