/*
 * Gives copied clipboard text a one-minute lifetime by handling broadcasts in two modes chosen by
 * the checkClipboard extra. With the extra true, the receiver compares the clipboard with the
 * copied text carried in the intent. If they match, it re-arms itself for another minute; if they
 * differ, it cancels the clipboard notification and tells the user. With the extra absent or
 * false, it clears the clipboard, cancels the notification and cancels any pending check alarm.
 */
package com.cyvatro.android.misc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.cyvatro.android.CyvaTroConstants;
import com.melritix.viprepasswordvault.R;

public class ClipboardReceiver extends BroadcastReceiver implements CyvaTroConstants {

    public static final String CHECK_CLIPBOARD_TAG = "checkClipboard";
    public static final String COPIED_TEXT_TAG = "copiedText";
    /**
     * Delay between clipboard checks, 60000 ms, which is one minute.
     */
    public static final long CHECK_CLIPBOARD_DELAY = 60000L;

    public ClipboardReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        boolean checkClipboard = intent.getBooleanExtra(CHECK_CLIPBOARD_TAG, false);

        if (checkClipboard) {
            try {
                // If this returns null, the equals call below throws a NullPointerException, which
                // the catch turns into the error toast.
                String textInClipboard = MiscMethods.getTextFromClipboard();
                String text = intent.getStringExtra(COPIED_TEXT_TAG);

                // Differing text means the user has since copied something else, so the receiver
                // stops watching and the re-arming chain ends here.
                if (!textInClipboard.equals(text)) {
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                    notificationManager.cancel(NOTIFICATION_CLIPBOARD_ID);
                    MiscMethods.showToast(context, context.getResources().
                            getString(R.string.clipboard_text_changed_check_it), true);

                } else {
                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    Intent i = new Intent(context, ClipboardReceiver.class);
                    i.putExtra(CHECK_CLIPBOARD_TAG, true);
                    // The same copied text is passed forward so each later check compares against
                    // the original value.
                    i.putExtra(COPIED_TEXT_TAG, text);
                    // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending
                    // broadcast, so only one check is queued at a time.
                    PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
                    long timeInMillis = System.currentTimeMillis() + CHECK_CLIPBOARD_DELAY;
                    am.set(AlarmManager.RTC_WAKEUP, timeInMillis, pi);
                }
            } catch (Exception e) {
                MiscMethods.showToast(context, context.getResources().
                        getString(R.string.unexpected_error_try_again), true);
                e.printStackTrace();
            }

        } else {
            try {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                notificationManager.cancel(NOTIFICATION_CLIPBOARD_ID);
                MiscMethods.putTextToClipboard(null);

                MiscMethods.showToast(context, context.getResources().
                        getString(R.string.clipboard_cleared), true);

                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent i = new Intent(context, ClipboardReceiver.class);
                i.putExtra(CHECK_CLIPBOARD_TAG, true);
                // Intent matching ignores extras, so this intent matches the one scheduled above
                // even without the copied text, and cancel removes that alarm.
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
                am.cancel(pi);
            } catch (Exception e) {
                MiscMethods.showToast(context, context.getResources().
                        getString(R.string.unexpected_error_try_again), true);
                e.printStackTrace();
            }
        }
    }
}
