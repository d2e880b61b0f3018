/*
 * Shapes every answer sent back to the engine: the request's fields are copied and the result's
 * code and message are added. enumValue uses the same shape to report a bad enum name before it
 * returns null.
 */
package com.galvivo.plugin;

import com.galvivo.ResultAPI;

import org.json.JSONObject;

import java.util.Iterator;

/** The reply that every plugin call sends to the engine. */
public class HivePlugin {

	/**
	 * A copy of the request's own fields, with the result's "resultCode" and "resultMessage"
	 * when a result is given.
	 */
	public static JSONObject createResponse(ResultAPI result, JSONObject request) {
		JSONObject response = new JSONObject();
		try {
			if (request != null) {
				for (Iterator<String> keys = request.keys(); keys.hasNext();) {
					String key = keys.next();
					// Values are copied by reference, so a nested object is shared with the
					// request.
					response.put(key, request.get(key));
				}
			}
			// A resultCode or resultMessage key from the request is replaced by the result's
			// value.
			if (result != null) {
				response.put("resultCode", result.code);
				// A null message becomes an empty string, so both keys are always present when a
				// result is given.
				response.put("resultMessage", result.errorMessage == null ? "" : result.errorMessage);
			}
		} catch (Exception e) {
			// After an error the partly filled response is still returned.
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * The constant of the enum type that the name gives; when no constant has that name, null, after
	 * the engine has been answered with a failure.
	 */
	public static <T extends Enum<T>> T enumValue(Class<T> type, String name, ICallEngine callEngine,
			String targetObject, JSONObject request) {
		// Enum.valueOf throws IllegalArgumentException for a name the type lacks, and the catch
		// turns that into a -1 reply.
		try {
			return Enum.valueOf(type, name);
		} catch (IllegalArgumentException e) {
			// The -1 reply names the enum's simple name and the rejected name, sent along with the
			// request's own fields.
			callEngine.callEngine(targetObject,
					createResponse(new ResultAPI(-1, "no " + type.getSimpleName() + " " + name), request).toString());
			return null;
		}
	}
}
