/*
 * Exposes the generated resource classes of the app's R through one fixed class, and looks up
 * resource ids by field name at run time.
 */
package com.torritra.res;

import com.torritra.superflymag1.R;

import java.lang.reflect.Field;

public final class Res {
	/**
	 * R's inner classes hold static int fields, so these instances serve only as handles;
	 * Res.id.oneImage reads the same static value as R.id.oneImage.
	 */
	public static final R.anim anim = new R.anim();
	public static final R.attr attr = new R.attr();
	public static final R.color color = new R.color();
	public static final R.dimen dimen = new R.dimen();
	public static final R.drawable drawable = new R.drawable();
	public static final R.id id = new R.id();
	public static final R.layout layout = new R.layout();
	public static final R.menu menu = new R.menu();
	public static final R.raw raw = new R.raw();
	public static final R.string string = new R.string();
	public static final R.style style = new R.style();
	public static final R.xml xml = new R.xml();
	public static final R.styleable styleable = new R.styleable();
	
	// Use reflection to return the integer representation of a specified resource.
	public static int getIdentifier(String resourceName, Class<?> c) {
	    int resId = 0;
	    try {
	        Field idField = c.getDeclaredField(resourceName);
	        // The field is static, so the object passed to getInt is ignored.
	        resId = idField.getInt(idField);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return resId;
	}
}
