/*
 * Keeps a java.util.Properties in memory and mirrors it to name.properties in the context's files
 * folder. Loading replaces the whole map, while reads touch only memory, so callers load first;
 * isLoaded tells whether that has happened. Every method that touches the map is synchronized on
 * the store, and the overloads without a context use Configuration.getContext().
 */
package com.galvivo.base;

import android.content.Context;

import com.galvivo.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A string key/value store kept in a file in the app's files folder. getInstance() is the SDK's
 * own store; new Property(name) is a store of that name. With autosave on, each setValue writes
 * the file.
 */
public class Property {

	/**
	 * Name of the shared store, and so of its file.
	 */
	private static final String SDK_STORE = "hive";

	private static Property instance = null;

	private final String name;
	private final Properties values = new Properties();
	private boolean loaded = false;
	private boolean autosave = true;

	/**
	 * Created on the first call; synchronized so that concurrent first calls share one instance.
	 */
	public static synchronized Property getInstance() {
		if (instance == null)
			instance = new Property(SDK_STORE);
		return instance;
	}

	public Property(String name) {
		this.name = name;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public boolean isAutosave() {
		return autosave;
	}

	public void loadProperties() {
		loadProperties(Configuration.getContext());
	}

	public synchronized void loadProperties(Context context) {
		// Cleared first so that keys removed from the file don't linger; an unreadable file leaves
		// the store empty.
		values.clear();
		File file = getFile(context);
		if (file != null && file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				values.load(in);
			} catch (Exception e) {
				Logger.w("Property " + name + " load failed: " + e);
			}
		}
		// Set even with no context, no file or a failed read, so callers that check isLoaded don't
		// retry a failed load.
		loaded = true;
	}

	public void writeProperties() {
		writeProperties(Configuration.getContext());
	}

	public synchronized void writeProperties(Context context) {
		File file = getFile(context);
		// Without a context nothing is written and nothing is logged.
		if (file == null)
			return;
		try (OutputStream out = new FileOutputStream(file)) {
			// Rewrites the whole file with every key each time.
			values.store(out, null);
		} catch (Exception e) {
			Logger.w("Property " + name + " write failed: " + e);
		}
	}

	public String getValue(String key) {
		return getValue(key, null);
	}

	public synchronized String getValue(String key, String defaultValue) {
		return values.getProperty(key, defaultValue);
	}

	/** A null value removes the key. */
	public synchronized void setValue(String key, String value) {
		if (value == null)
			values.remove(key);
		else
			values.setProperty(key, value);
		// Each change rewrites the file at once, through Configuration.getContext().
		if (autosave)
			writeProperties();
	}

	private File getFile(Context context) {
		if (context == null)
			return null;
		return new File(context.getFilesDir(), name + ".properties");
	}
}
