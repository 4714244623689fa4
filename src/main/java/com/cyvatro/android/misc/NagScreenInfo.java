/*
 * Holds one nag screen's size, repeat interval, display state and URL. Its text form doubles as
 * its identity: hashCode and equals both derive from it, and the manager uses it as the saved key
 * and value.
 */
package com.cyvatro.android.misc;

public class NagScreenInfo {
	int width = 0;
	int height = 0;
	int frequency = 0;
	String state;
	String url;
	public static final String delim = "||";
	
	public NagScreenInfo(){
		
	}
	
	public NagScreenInfo(int width, int height, int frequency, String state, String url) {
		this.width = width;
		this.height = height;
		this.frequency = frequency;
		this.state = state;
		this.url = url;
	}

	public void setWidth(int width) {
		this.width = width;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}
	public void setState(String state) {
		this.state = state;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
	public int getFrequency() {
		return frequency;
	}
	public String getState() {
		return state;
	}
	public String getUrl() {
		return url;
	}
	@Override
	public String toString(){
		// Joins width, height, frequency, state and url in that order with "||", e.g.
		// 300||200||5||normal||x. A null state or url appears as null.
		return getWidth()+delim+getHeight()+delim+getFrequency()+delim+getState()+delim+getUrl();
	}
	
	@Override
	public int hashCode(){
		return toString().hashCode();
	}
	
	@Override
	public boolean equals(Object nsi){
		if(nsi instanceof NagScreenInfo){
			if(this.hashCode() == ((NagScreenInfo) nsi).hashCode()){
				return true;
			}
		}
		return false;
	}

}
