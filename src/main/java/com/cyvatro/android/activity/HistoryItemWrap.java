/*
 * Wraps any object whose class has no-argument getUrl and getName methods, calling them through
 * reflection. The constructor stores accent-stripped copies of both values, so callers can match
 * text without reading the wrapped object again.
 */
package com.cyvatro.android.activity;

import com.cyvatro.android.misc.MiscMethods;

class HistoryItemWrap{

	private final WebActivity webActivity;
	public Object item;
	
	@Override
	public String toString(){
		try {
			return Class.forName(item.getClass().getName()).getMethod("getUrl", (Class[]) null).invoke(item, (Object[])null).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any reflection failure gives an empty string, for example a missing method or a null
		// item, whose getClass call throws inside the try.
		return "";
	} 
	
	public String getName(){
		try {
			return Class.forName(item.getClass().getName()).getMethod("getName", (Class[]) null).invoke(item, (Object[])null).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	} 
	
	public String AccentsName;
	public String AccentsString;

	public HistoryItemWrap(WebActivity webActivity, Object acc) {
		this.webActivity = webActivity;
		item = acc;
		AccentsName = MiscMethods.removeAccents(getName());
		AccentsString = MiscMethods.removeAccents(toString());
	}
}
