/*
 * Passes the engine's Google profile request to com.galvivo.SocialGoogle on the UI thread and
 * reports the single profile it gets back to targetObject through callEngine.
 */
package com.galvivo.plugin;

import android.util.Log;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.SocialGoogle.ProfileGooglePlay;
import com.galvivo.SocialGoogle.ProfileListener;
import com.galvivo.base.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges Google profile requests to com.galvivo.SocialGoogle. The result reaches targetObject later
 * through callEngine.
 */
public class SocialGoogle
{
    private ICallEngine callEngine;
    
    public SocialGoogle(ICallEngine callEngine)
    {
        this.callEngine = callEngine;
    }
    
    public String getMyProfile(final String targetObject, final JSONObject jsonParam)
    {	
    	com.galvivo.SocialGoogle.getMyProfile(new ProfileListener() {
			
			@Override
			public void onProfile(ResultAPI result, ProfileGooglePlay profile) {

				JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);

				// The single profile is wrapped in an array under profileList, the key the
				// Facebook and Hive profile replies also use; a null profile gives an empty array.
				JSONArray jsonArray = new JSONArray();
				try {
					if(profile != null) {
						jsonArray.put(profile.toJSON());
					}
					resJsonParam.put("profileList", jsonArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				callEngine.callEngine(targetObject, resJsonParam.toString());

			}
		});
    	
        return "";
    }
    
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam)
    {
    	// Without a recent activity nothing runs and no reply is sent; otherwise only getMyProfile
    	// is dispatched and other names are ignored.
    	if (HiveActivity.getRecentActivity() == null)
    	{
    		Log.e("Plugin", "HiveActivity.getRecentActivity() == null");
    		Logger.log("Plugin", "HiveActivity.getRecentActivity() == null");
    	}
    	else
    	{
	    	HiveActivity.getRecentActivity().runOnUiThread(new Runnable()
	    	{
	            @Override
	            public void run()
	            {
	    	    	if("getMyProfile".equals(method)) {
	    	    		getMyProfile(targetObject, jsonParam);
	    	    	}
	            }
	    	});
    	}
    	
        return "";
    }

}
