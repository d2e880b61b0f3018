/*
 * Collects device and app facts, each read defensively: lookups that can throw or meet a missing
 * service fall back to "", null or 0 instead of failing. The advertising id is read on a
 * background thread by updateAdvertisingId and cached in a static field that getAdvertisingId
 * returns. fromJSON walks a model's public fields by reflection and converts each JSON value with
 * fromJSONValue, recursing into nested models, lists and maps, so the output of DataModel.toJSON
 * can be read back.
 */
package com.galvivo.base;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The device and app facts that the SDK sends with its requests, and fromJSON, the inverse of
 * DataModel.toJSON.
 */
public class Android {

	/**
	 * Null until the thread started by updateAdvertisingId stores a value; one value is shared by
	 * every caller.
	 */
	private static String advertisingId = null;

	public static String getCountry() {
		return Locale.getDefault().getCountry();
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			// A missing package or a package manager error ends here as null, which the version
			// getters turn into "" and 0.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			return null;
		}
	}

	public static String getAppVersion(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	public static int getAppVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	/** The size that apps may draw in, without the system bars. */
	public static Point getDisplayResolution(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}

	/** The whole screen's size in pixels. */
	public static Point getNativeResolution(Context context) {
		Point size = new Point();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Without a WindowManager or a default display, the usable size is returned instead of the
		// real size.
		Display display = wm == null ? null : wm.getDefaultDisplay();
		if (display == null)
			return getDisplayResolution(context);
		// getRealSize includes the area behind the system bars, so it can exceed
		// getDisplayResolution, for example by the navigation bar's height.
		display.getRealSize(size);
		return size;
	}

	private static TelephonyManager getTelephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** The SIM operator's MCC, or "" when there is no SIM. */
	public static String getMobileCountryCode(Context context) {
		try {
			String operator = getTelephony(context).getSimOperator();
			// The first three characters of the operator code are the MCC, so an operator of
			// "123456" gives "123"; a null operator or one shorter than three characters gives "".
			return operator != null && operator.length() >= 3 ? operator.substring(0, 3) : "";
		} catch (Exception e) {
			return "";
		}
	}

	/** The phone number; null without the permission or a number. */
	public static String getMobileDeviceNumber(Context context) {
		try {
			// getTelephony may return null; the NullPointerException then lands in the catch, just
			// like a missing permission.
			return getTelephony(context).getLine1Number();
		} catch (Exception e) {
			return null;
		}
	}

	public static String getNetworkCountryIso(Context context) {
		try {
			return getTelephony(context).getNetworkCountryIso();
		} catch (Exception e) {
			return "";
		}
	}

	public static String getDeviceID(Context context) {
		try {
			return getTelephony(context).getDeviceId();
		} catch (Exception e) {
			return null;
		}
	}

	public static String getMacAddress(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return wifi.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			return null;
		}
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** The advertising id last read by updateAdvertisingId. */
	public static String getAdvertisingId() {
		return advertisingId;
	}

	public static void updateAdvertisingId(final Activity activity) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each call overwrites the cached id, and readers see null until the first thread
				// finishes.
				advertisingId = getSyncAdvertisingID(activity);
			}
		}).start();
	}

	/**
	 * Blocking: call it from a worker thread. The device's advertising-id service is Google Play
	 * services', which this build does not hold, so there is no id to read.
	 */
	public static String getSyncAdvertisingID(Context context) {
		return "";
	}

	public static boolean getSyncIsLimitAdTracking(Context context) {
		return false;
	}

	public static boolean isRooting() {
		String[] paths = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk" };
		for (String path : paths) {
			// Any one of the su paths is enough; only when none exists do the build tags decide.
			if (new File(path).exists())
				return true;
		}
		return Build.TAGS != null && Build.TAGS.contains("test-keys");
	}

	/** EmulatorDetector's BlueStacks check; it needs an Activity, so other contexts answer false. */
	public static boolean isBluestack(Context context) {
		if (!(context instanceof Activity))
			return false;
		try {
			// A rate above zero counts as detected; an exception from the detector counts as not
			// detected.
			return new EmulatorDetector((Activity) context).checkBlueStacks().getRate() > 0;
		} catch (Exception e) {
			return false;
		}
	}

	/** Full screen with the system bars hidden until the player swipes them in. */
	public static void setSystemUiVisibility(View view) {
		// The LAYOUT flags lay content out as if the bars were hidden, so the content doesn't
		// shift when a swipe brings the bars back.
		view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	/** A model whose public fields are read from the JSON object's keys of the same name. */
	public static <T> T fromJSON(JSONObject json, Class<T> type) {
		if (json == null)
			return null;
		try {
			// getDeclaredConstructor accepts a no-argument constructor of any access; a model
			// without one throws here, and fromJSON returns null.
			java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			T model = constructor.newInstance();
			for (Field field : type.getFields()) {
				// Static and final fields are never set, and a key that is absent or JSON null
				// leaves the field at the value the constructor gave it.
				if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()) || !json.has(field.getName()) || json.isNull(field.getName()))
					continue;
				// One bad value, such as "abc" for an int field, throws and makes the whole model
				// null, not just that field.
				field.set(model, fromJSONValue(json.get(field.getName()), field.getType(), field.getGenericType()));
			}
			return model;
		} catch (Exception e) {
			Logger.w("Android.fromJSON " + type.getSimpleName() + ": " + e);
			return null;
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object fromJSONValue(Object value, Class<?> type, Type genericType) throws Exception {
		// Any JSON value becomes text for a String field, so 5 becomes "5".
		if (type == String.class)
			return String.valueOf(value);
		// intValue truncates a Number, so 2.7 gives 2; any other value is parsed as text and
		// throws if it isn't numeric.
		if (type == int.class || type == Integer.class)
			return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
		if (type == long.class || type == Long.class)
			return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
		if (type == double.class || type == Double.class)
			return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString());
		if (type == float.class || type == Float.class)
			return value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(value.toString());
		// Anything but a Boolean is parsed: "true" in any case gives true, and every other text
		// gives false.
		if (type == boolean.class || type == Boolean.class)
			return value instanceof Boolean ? value : Boolean.parseBoolean(value.toString());
		// The text must match a constant's name exactly, as DataModel.toJSON writes it; otherwise
		// valueOf throws.
		if (type.isEnum())
			return Enum.valueOf((Class<Enum>) type, value.toString());
		if (DataModel.class.isAssignableFrom(type) && value instanceof JSONObject)
			return fromJSON((JSONObject) value, type);
		// Lists use their element type and maps their value type: a Map<String, String> takes its
		// second argument, String, and a List<ProfileHive> its first.
		Type itemType = genericType instanceof ParameterizedType ? ((ParameterizedType) genericType).getActualTypeArguments()[Map.class.isAssignableFrom(type) ? 1 : 0] : Object.class;
		// A wildcard or a type variable is not a Class, so its items are kept as raw JSON values.
		Class<?> itemClass = itemType instanceof Class ? (Class<?>) itemType : Object.class;
		if (List.class.isAssignableFrom(type) && value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List list = new ArrayList();
			for (int i = 0; i < array.length(); i++)
				list.add(itemClass == Object.class ? array.get(i) : fromJSONValue(array.get(i), itemClass, itemType));
			return list;
		}
		if (Map.class.isAssignableFrom(type) && value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			Map map = new HashMap();
			for (Iterator<String> keys = object.keys(); keys.hasNext();) {
				String key = keys.next();
				map.put(key, itemClass == Object.class ? object.get(key) : fromJSONValue(object.get(key), itemClass, itemType));
			}
			return map;
		}
		// Anything unmatched is returned unconverted; for example, a JSONObject for a List field
		// then makes field.set throw, and fromJSON returns null.
		return value;
	}
}
