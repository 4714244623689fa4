/*
 * Schedules nag screens stored in private shared preferences and shows them over the current
 * activity. startNagScreens cancels everything, then loadSaved parses each stored text form back
 * into a NagScreenInfo. pushNewTask gives each one a Timer kept in queue. Each timer fires on its
 * own thread, and showNagScreen either builds a WebView dialog on the UI thread or starts a
 * separate activity. One-time entries remove themselves after firing.
 */
package com.cyvatro.android.misc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.activity.NagScreenActivity;
import com.melritix.viprepasswordvault.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.ontopia.utils.spfork.HashMap;

public class NagScreenManager{
	public final static String MAXIMIZED_STATE="maximized";
	public final static String NORMAL_STATE="normal";
	public final static String START_ACTION="start";
	public final static String FINISH_ACTION="finish";
	private final String NAGSCREEN_PREF_NAME="NAGSCREEN_PREF";

	/**
	 * Keyed by NagScreenInfo, whose equality comes from its text form. Hashtable is synchronized,
	 * which matters because one-time tasks remove entries from their timer threads.
	 */
	public Hashtable<NagScreenInfo,Timer> queue = new Hashtable<NagScreenInfo,Timer>();
	private CyvaTroApp app;

	public NagScreenManager(CyvaTroApp spapp) {
		app = spapp;
	}

	public void startNagScreens(){
		stopNagScreens();
		// Saved entries load only while an activity is subscribed; otherwise the queue just stays
		// empty.
		if(getCurrentActivity() != null){
			loadSaved();
		}
	}

	public void stopNagScreens(){
		if(!queue.isEmpty()){
			Enumeration<NagScreenInfo> keys = queue.keys();
			while(keys.hasMoreElements()){
				Timer timer = queue.get(keys.nextElement());
				if(timer != null){
					timer.cancel();
				}
			}
			queue.clear();
		}
	}

	public void finishNagScrean(NagScreenInfo nsi){
		Enumeration<NagScreenInfo> keys = queue.keys();
		NagScreenInfo nag;
		while(keys.hasMoreElements()){
			nag = keys.nextElement();
			// Matches by text form, drops the entry and cancels its timer.
			if(nsi.toString().equals(nag.toString())){
				Timer timer = queue.remove(nag);
				if(timer != null){
					timer.cancel();
				}
			}
		}
	}

	private void pushNewTask(final NagScreenInfo nsi){
		if(nsi != null){
			Enumeration<NagScreenInfo> keys = queue.keys();
			NagScreenInfo nag;
			while(keys.hasMoreElements()){
				nag = keys.nextElement();
				// An entry with the same text form is already scheduled, so it is not scheduled
				// twice.
				if(nsi.toString().equals(nag.toString())){
					return;
				}
			}
		}
		else{
			return;
		}

		// Frequency 0 fires once with no delay, since frequencyToTime(0) is 0. A positive value
		// repeats, and a negative one schedules nothing.
		if(nsi.getFrequency() == 0){
			queue.put(nsi, createOneTimeTask(nsi));
		}
		else if(nsi.getFrequency()>0){
			queue.put(nsi,createRepeatableTask(nsi));
		}
	}

	private Timer createRepeatableTask(final NagScreenInfo nsi) {

		Timer timer = new Timer();
		// The first run comes one full period after scheduling, then every period: frequency 5
		// shows at 5, 10 and 15 minutes.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				showNagScreen(nsi);
			}

		}, frequencyToTime(nsi.getFrequency()), frequencyToTime(nsi.getFrequency()));
		return timer;
	}

	public Timer createOneTimeTask(final NagScreenInfo nsi) {

		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer thread. The entry leaves the preferences and the queue so it
				// is not reloaded, and cancelling ends the timer's thread.
				showNagScreen(nsi);
				removeFromSaved(nsi);
				queue.remove(nsi);
				timer.cancel();
			}

		}, frequencyToTime(nsi.getFrequency()));
		return timer;
	}

	private void showNagScreen(final NagScreenInfo nsi) {

		if (getCurrentActivity() != null) {
			// Nothing shows unless an activity is subscribed and app.isCached is set. A one-time
			// entry is still removed afterwards.
			if(app.isCached){
				MiscMethods.log(nsi.toString());
				final Activity currentActivity = getCurrentActivity();

				if (nsi.getState().trim().equalsIgnoreCase(NORMAL_STATE)) {
					// The timer thread cannot touch views, so the dialog is built on the
					// activity's UI thread.
					currentActivity.runOnUiThread(new Runnable() {
						public void run() {
							try {
								final WebView wV = new WebView(currentActivity);

								// The size applies only when both sides are positive; otherwise
								// the WebView keeps its default layout.
								if (nsi.getWidth() > 0 && nsi.getHeight() > 0) {
									LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(nsi.getWidth(), nsi.getHeight());
									param.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CLIP_VERTICAL;
									wV.setLayoutParams(param);
								}
								
								final SPDialog nagscreen = new SPDialog(currentActivity);
								nagscreen.setStyle(3);
								nagscreen.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
								nagscreen.setCancelable(false);
								nagscreen.setDismissOnClick(false);
								nagscreen.setPositiveButton(currentActivity.getString(R.string.ok), new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										nagscreen.dismiss();
									}
								});
								
								wV.setWebViewClient(new WebViewClient(){
									@Override
									public void onPageFinished(WebView v, String url){
										super.onPageFinished(v, url);
										nagscreen.setTitle(v.getTitle());
									}
								});
								
								LinearLayout layout = new LinearLayout(currentActivity);
								layout.setOrientation(LinearLayout.VERTICAL);
								layout.addView(wV);
								
								nagscreen.addWidgetView(layout);
								nagscreen.show();
								
							    Map<String, String> headers = new HashMap<String, String>();
							    headers.put("Accept-Encoding", "gzip, deflate");
							    wV.loadUrl(nsi.getUrl().trim(), headers);								
	
							
							} catch(Throwable t) {
								final StringWriter writer = new StringWriter();
  			                    PrintWriter err = new PrintWriter(writer);
  			                    t.printStackTrace(err);
  			                    
  			                    // Any failure while building or loading is turned into its stack
  			                    // trace text and shown as a toast.
  			                    new Handler().post(new Runnable(){
  			                    	public void run() {
  			                    		MiscMethods.showToast(app, writer.toString(), true);		
  			                    	}
  			                    });
                            }
						}
					});
				} else {
					// Any state other than normal, ignoring case and surrounding spaces, opens the
					// URL in a separate activity instead.
					Intent intent = new Intent(currentActivity, NagScreenActivity.class);
					intent.putExtra("url", nsi.getUrl().trim());
					currentActivity.startActivity(intent);
				}
			}
		}
	}

	private Activity getCurrentActivity() {
		return app.subscribedActivity();
	}	

	private long frequencyToTime(int frequency){
		// Converts minutes to milliseconds, widened to long before multiplying so large values do
		// not overflow int: 5 gives 300000.
		return ((long)frequency)*60L*1000L;
	}

	/**
	 * Splits on the delimiter as literal text, unlike String.split, which reads it as a regular
	 * expression. For example, "300||200||5||normal||x" gives five parts. Null gives null, and an
	 * empty text or delimiter gives the input alone.
	 */
	private String[] splitString(String stringA, String stringB){
		if (stringA == null){
			return null;
		}
		if (stringA.length() == 0 || stringB == null || stringB.length() == 0){
			return new String[] {stringA};
		}

		int intA = 0;
		ArrayList<String> vectorA = new ArrayList<String>();

		int intB;
		while ((intB = stringA.indexOf(stringB, intA)) != -1){
			vectorA.add(stringA.substring(intA, intB));
			intA = intB + stringB.length();
		}
		vectorA.add(stringA.substring(intA));

		return (String[])vectorA.toArray(new String [vectorA.size()]);
	}

	@SuppressWarnings("unchecked")
	private void loadSaved() {
		SharedPreferences pref = app.getSharedPreferences(NAGSCREEN_PREF_NAME, Context.MODE_PRIVATE);
		Map<String, ?> valMap = pref.getAll();
		for(String name : valMap.keySet()){
			String saved = pref.getString(name, "");
			if(!saved.isEmpty()){
				// A value with fewer than five parts, or a non-numeric size or frequency, throws
				// here and stops loading of later entries.
				String[] data = splitString(saved,NagScreenInfo.delim);
				//width height freq state url
				NagScreenInfo nsi = new NagScreenInfo(Integer.parseInt(data[0]),Integer.parseInt(data[1]),Integer.parseInt( data[2]),data[3],data[4]);
				pushNewTask(nsi);
			}
		}
	}

	public void save(NagScreenInfo nsi){
		SharedPreferences pref = app.getSharedPreferences(NAGSCREEN_PREF_NAME, Context.MODE_PRIVATE);
		// Key and value are both the text form, so saving the same info twice keeps one entry, and
		// removeFromSaved deletes it by that same text.
		pref.edit().putString(nsi.toString(), nsi.toString()).commit();
	}

	public void removeFromSaved(NagScreenInfo nsi){
		SharedPreferences pref = app.getSharedPreferences(NAGSCREEN_PREF_NAME, Context.MODE_PRIVATE);
		pref.edit().remove(nsi.toString()).commit();
	}
}
