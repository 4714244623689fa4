/*
 * Keeps a foreground service running that hosts a WSServer while any browser package is stored in
 * enabled_ff_apps, and shows a minimal notification whose tap toggles the floating button shown by
 * QuickAccessService. onStartCommand handles two actions. The updateNotification action sets the
 * show flag and redraws the notification. The updateState action starts or stops the server based
 * on the stored list and the enable_fab preference, and stops the service when neither is wanted.
 * The server sits in a static field so each new service instance can tell whether one is already
 * running. onDestroy stops the server and, while keepAlive is true, schedules an updateState
 * intent 150 ms later.
 */
package com.cyvatro.android.extensions.ff;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.misc.QuickAccessService;
import com.melritix.viprepasswordvault.R;

import java.io.File;

public class FFServerService extends Service implements CyvaTroConstants {

	/**
	 * Last notification built; non-null means the service went foreground with it, which
	 * updateNotification and onDestroy test before cancelling.
	 */
	private Notification notification;
	private NotificationManagerCompat notificationManager;
	public static final int NOTIFICATION_ID = 123456789;
	/**
	 * Static so it outlives a single service instance; null means no server is running, and every
	 * start or stop path checks it first.
	 */
	static WSServer server;
	/**
	 * Cleared just before each stopSelf so onDestroy skips the restart alarm; any other
	 * destruction leaves it true and the service is rescheduled.
	 */
	public boolean keepAlive = true;
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Action names shared with the notification's tap intent, FFUtils.updateServiceState and the
	 * restart alarm in onDestroy.
	 */
	public final static String updateNotification = "updateNotification";
	public final static String updateState = "updateState";
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// stop when the database file no longer exists
		File spdb = new File(SPDBManager.getPath(this));
		if(!spdb.exists()) {
			keepAlive = false;
			stopSelf();
		} else {
			// The show extra comes from the notification's own tap intent, which carries the
			// inverse of the current flag, so each tap toggles it.
			if (intent != null && !TextUtils.isEmpty(intent.getAction()) && intent.getAction().equals(updateNotification)) {
				show = intent.getBooleanExtra("show", false);
				updateNotification(); 
				
				// we can get just intent to notify notification update
				if (!intent.getBooleanExtra("justUpdateNotification", false)) {
					startService(new Intent(this, QuickAccessService.class).setAction("SHOWBUTTON_ACTION").putExtra("show", show));
				}
			} else if (intent != null && !TextUtils.isEmpty(intent.getAction()) && intent.getAction().equals(updateState)) {
				String[] list = FFUtils.loadArray("enabled_ff_apps", this);
				boolean fab = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE).getBoolean("enable_fab", true);
				// Example: fab false with an empty list takes the else branch and stops the
				// service; fab true with an empty list keeps only the notification.
				if (fab || list.length > 0) {
					// The server is created once; a later updateState with apps still enabled
					// skips this because server is non-null.
					if (list.length > 0 && server == null) {
						keepAlive = true;
						server = new WSServer();
						server.startServer(this);
						updateNotification();
						startService(new Intent(this, QuickAccessService.class).setAction("PING"));
					} else if (fab && list.length == 0 && server != null) {
						try {
							server.stopServer();
							server = null;
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					if (fab) {
						keepAlive = true;
						updateNotification();
						startService(new Intent(this, QuickAccessService.class).setAction("PING"));					
					}
				} else {
					keepAlive = false;
					stopSelf();
				}
			} else return super.onStartCommand(intent, flags, startId);
		}
		// 2 is Service.START_NOT_STICKY, so the system does not recreate the service after killing
		// it; restarts come from the alarm set in onDestroy.
		return 2;
	}

	/**
	 * Button visibility as last requested; starting false means the first notification offers to
	 * show the button.
	 */
	boolean show = false;

	/**
	 * Replaces any earlier notification and calls startForeground with the fixed NOTIFICATION_ID,
	 * so at most one notification from this service is visible.
	 */
	private void updateNotification() {
		if(notificationManager == null) {
			notificationManager = NotificationManagerCompat.from(this);
		}
		if(notification != null) {
			notificationManager.cancel(NOTIFICATION_ID);
			notification = null;
		}

		String contentText = null;
		if(show) {
			contentText = getString(R.string.notify_hide_fab);
		} else {
			contentText = getString(R.string.notify_show_fab);
		}
		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its show
		// extra, so the tap always sends the opposite of the current flag.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
			.setContentTitle(getResources().getString(R.string.app_name))
			.setContentText(contentText)			
			.setVisibility(NotificationCompat.VISIBILITY_SECRET)
			.setPriority(NotificationCompat.PRIORITY_MIN)
			.setAutoCancel(false)				
		 	.setContentIntent(PendingIntent.getService(this, 0, 
		  		new Intent(this, FFServerService.class).setAction(updateNotification).putExtra("show", !show), PendingIntent.FLAG_UPDATE_CURRENT))	
			.setSmallIcon(R.drawable.icon_autofill)		  
			.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));
		
		notification = builder.build();

		// the previous notification was cancelled above, so always start with a new one
		startForeground(NOTIFICATION_ID,  notification);
		
	}
	
	
	@Override
	public void onDestroy() {
		//hide any autofill button when this service is killed
		try {
			if (server!=null) server.stopServer(); 
			server = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if(notificationManager == null) {
			notificationManager = NotificationManagerCompat.from(this);
		}
		// Only a service that went foreground has a notification to cancel and a foreground state
		// to drop.
		if(notification != null) {
			notificationManager.cancel(NOTIFICATION_ID);
			stopForeground(true);
			notification = null;
		}
				    	
		stopService(new Intent(this, QuickAccessService.class));		
		// restart the service shortly afterwards if it should stay alive
		if (keepAlive) {
			// This intent carries the updateState action, so onStartCommand restores the server and notification.
			PendingIntent pendingIntent = PendingIntent.getService(this, 0, new Intent(this, FFServerService.class).setAction(updateState), PendingIntent.FLAG_ONE_SHOT);		    
			AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// RTC at now plus 150 ms fires about 150 ms later, or at the next wake if the device
			// is asleep; FLAG_ONE_SHOT lets the intent be sent only once.
			manager.set(AlarmManager.RTC, System.currentTimeMillis() + 150, pendingIntent);	
		}
	}
}
