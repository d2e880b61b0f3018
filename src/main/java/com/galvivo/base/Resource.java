/*
 * Looks up resources by name through getIdentifier in the context's own package; a name that isn't
 * there gives id 0.
 */
package com.galvivo.base;

import android.content.Context;

/** Resource ids and strings looked up by name in the context's package. */
public class Resource {

	private static int getId(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getViewId(Context context, String name) {
		return getId(context, name, "id");
	}

	public static int getLayoutId(Context context, String name) {
		return getId(context, name, "layout");
	}

	public static int getDrawableId(Context context, String name) {
		return getId(context, name, "drawable");
	}

	/** The string of that name, or null when the package has none. */
	public static String getString(Context context, String name) {
		int id = getId(context, name, "string");
		// 0 means the name was not found, and passing it to getString would throw.
		return id == 0 ? null : context.getString(id);
	}
}
