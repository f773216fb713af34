package com.allalin.androidreader.extra;

import android.content.Context;

/**
 * Looks up resource ids by name, so that code can name resources that a publisher may override.
 */
public class Resource {

	public static int getStringInt(Context ctx, String name) {
		TMLog.ed(Resource.class, "getStringInt");
		return ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
	}

	public static int getIdInt(Context ctx, String name) {
		TMLog.ed(Resource.class, "getIdInt");
		return ctx.getResources().getIdentifier(name, "id", ctx.getPackageName());
	}
}
