/*
 * Serializes a model by reflection over getFields, which includes inherited public fields.
 * toJSONValue converts nested models, enums, collections and maps recursively and passes other
 * values through unchanged.
 */
package com.galvivo.base;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

/**
 * The base of the SDK's public models: toJSON() gives a model's public fields as a JSON object.
 * Android.fromJSON is its inverse.
 */
public class DataModel {

	public DataModel() {
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		for (Field field : getClass().getFields()) {
			if (Modifier.isStatic(field.getModifiers()))
				continue;
			try {
				Object value = field.get(this);
				// A null field is left out rather than written as JSON null, so fromJSON leaves it
				// at its default.
				if (value != null)
					json.put(field.getName(), toJSONValue(value));
			} catch (Exception e) {
				// A field that fails is logged and skipped, and the other fields still make it
				// into the object.
				Logger.w("DataModel.toJSON " + field.getName() + ": " + e);
			}
		}
		return json;
	}

	static Object toJSONValue(Object value) throws Exception {
		if (value instanceof DataModel)
			return ((DataModel) value).toJSON();
		if (value instanceof Enum)
			return ((Enum<?>) value).name();
		if (value instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object item : (Collection<?>) value)
				array.put(item == null ? JSONObject.NULL : toJSONValue(item));
			return array;
		}
		if (value instanceof Map) {
			JSONObject object = new JSONObject();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
				object.put(String.valueOf(entry.getKey()), entry.getValue() == null ? JSONObject.NULL : toJSONValue(entry.getValue()));
			return object;
		}
		return value;
	}
}
