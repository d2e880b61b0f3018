/*
 * Turns engine calls for local and remote push into calls on com.galvivo.Push. executeNative picks
 * a handler by method name and runs it on the UI thread of the most recent HiveActivity. Three
 * handlers pass a listener whose callback builds a response from the result and the original
 * jsonParam, adds the returned push object if there is one, and sends it to targetObject through
 * the shared callEngine. unregisterLocalPush sends no reply at all.
 */
package com.galvivo.plugin;

import android.util.Log;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.Push.LocalPush;
import com.galvivo.Push.LocalPushListener;
import com.galvivo.Push.RemotePush;
import com.galvivo.Push.RemotePushListener;
import com.galvivo.base.Android;
import com.galvivo.base.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges engine requests for push features to com.galvivo.Push. Each method returns "" at once, and
 * the result reaches targetObject later through callEngine as a JSON string.
 */
public class Push
{
    /**
     * Set once by the constructor and shared by every listener this class creates; each
     * asynchronous reply leaves through it.
     */
    private ICallEngine callEngine;
    
    public Push(ICallEngine callEngine)
    {
        this.callEngine = callEngine;
    }
    
    public String registerLocalPush(final String targetObject, final JSONObject jsonParam)
    {	
    	LocalPush localPush = null;
    	
    	// optJSONObject gives null when the key is absent or is not an object, so localPush stays
    	// null and registerLocalPush receives null.
    	JSONObject localPushJson = jsonParam.optJSONObject("localPush");
    	if (localPushJson != null) {
    		localPush = Android.fromJSON(localPushJson, LocalPush.class);
    	}
    	
    	com.galvivo.Push.registerLocalPush(localPush, new LocalPushListener() {
			
			@Override
			public void onRegisterLocalPush(ResultAPI result, LocalPush localPush) {

				// jsonParam is captured from the request, so the reply is built from both the
				// result and the original parameters.
				JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
				
				// A failure hands on no LocalPush, and the response then has no localPush key.
				if (localPush != null) {
					try {
						resJsonParam.put("localPush", localPush.toJSON());
					} catch (JSONException e) {
						// A JSONException is only printed; the reply below is still sent, just
						// without the localPush key.
						e.printStackTrace();
					}
				}
				
				callEngine.callEngine(targetObject, resJsonParam.toString());
				
			}
		});
    	
        return "";
    }
    
    public String unregisterLocalPush(final String targetObject, final JSONObject jsonParam)
    {	
    	// optInt yields 0 when noticeId is absent or not a number, so 0 is passed on. No listener
    	// is given, so the engine gets no reply for this call.
    	Integer noticeId = jsonParam.optInt("noticeId"); 

		com.galvivo.Push.unregisterLocalPush(noticeId);
				
        return "";
    }
    
    public String getRemotePush(final String targetObject, final JSONObject jsonParam)
    {	
    	com.galvivo.Push.getRemotePush(new RemotePushListener() {
			
			@Override
			public void onPushToken(ResultAPI result, RemotePush remotePush) {

				JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);

				// A failure hands on no RemotePush, and the response then has no remotePush key.
				if (remotePush != null) {
					try {
						resJsonParam.put("remotePush", remotePush.toJSON());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				callEngine.callEngine(targetObject, resJsonParam.toString());

			}
		});
    
        return "";
    }
    
    public String setRemotePush(final String targetObject, final JSONObject jsonParam)
    {    	
    	RemotePush remotePush = null;
    	
    	// Same null handling as registerLocalPush: without a remotePush object, setRemotePush
    	// receives null.
    	JSONObject pushTokenJson = jsonParam.optJSONObject("remotePush"); 
    	if (pushTokenJson != null) {
    		remotePush = Android.fromJSON(pushTokenJson, RemotePush.class);
    	}    
		
    	com.galvivo.Push.setRemotePush(remotePush, new RemotePushListener() {
			
			@Override
			public void onPushToken(ResultAPI result, RemotePush remotePush) {
								
				// The callback parameter shadows the local remotePush, so the reply echoes the
				// RemotePush the listener receives, not the one that was sent.
				JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
				if (remotePush != null) {
					try {
						resJsonParam.put("remotePush", remotePush.toJSON());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
							
				callEngine.callEngine(targetObject, resJsonParam.toString());

			}
		});
	
        return "";
    }
	
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam)
    {
    	// With no recent activity the request is only logged, no handler runs and the engine never
    	// gets a reply for it.
    	if (HiveActivity.getRecentActivity() == null)
    	{
    		Log.e("Plugin", "HiveActivity.getRecentActivity() == null");
    		Logger.log("Plugin", "HiveActivity.getRecentActivity() == null");
    	}
    	else
    	{
	    	// runOnUiThread runs the work at once when already on the UI thread and queues it
	    	// otherwise, so the return below can come before any handler has run.
	    	HiveActivity.getRecentActivity().runOnUiThread(new Runnable()
	    	{
	            @Override
	            public void run()
	            {
	    	    	// A method name matching none of the four branches is silently ignored.
	    	    	if("registerLocalPush".equals(method)) {
	    	    		registerLocalPush(targetObject, jsonParam);
	    	    	}
	    	    	else if("unregisterLocalPush".equals(method)) {
	    	    		unregisterLocalPush(targetObject, jsonParam);
	    	    	}
	    	    	else if("getRemotePush".equals(method)) {
	    	    		getRemotePush(targetObject, jsonParam);
	    	    	}
	    	    	else if("setRemotePush".equals(method)) {
	    	    		setRemotePush(targetObject, jsonParam);
	    	    	}
	            }
	    	});
    	}
    	
    	return "";
    }

}
