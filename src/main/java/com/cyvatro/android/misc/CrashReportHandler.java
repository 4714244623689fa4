/*
 * Records crashes and gathers device logs so they can be sent either by email or through
 * MySPCManager. Loading the class installs a default uncaught-exception handler, which saves the
 * crashing frame, message and stack trace into default shared preferences with a crash_detect flag
 * and then passes the crash to the handler that was installed before it. setupCrashHandler chooses
 * and stores the log directory in CyvaTroApp.log_path, regenerates the log files through one
 * shared shell process and logs device details. sendFeedback, ReportError and the log cleanup all
 * build file paths from CyvaTroApp.log_path, so they depend on setupCrashHandler having set it.
 * ReportError removes the saved crash fields only after the upload returns OK.
 */
package com.cyvatro.android.misc;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.ShareCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Xml;

import com.selvalix.spdb.iface.SPDBInterfaceImpl;
import com.mivivio.CallbackResponse;
import com.mivivio.SPC_RETVAL;
import com.cyvatro.android.PINProtection;
import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.spc.MySPCManager;
import com.melritix.viprepasswordvault.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

@SuppressWarnings("deprecation")
public class CrashReportHandler implements CyvaTroConstants {

	/**
	 * Saves the crash details first and then chains to the earlier default handler, so whatever
	 * handling existed before still runs.
	 */
	public static class CrashHandler implements Thread.UncaughtExceptionHandler {
		Context context;
		Thread.UncaughtExceptionHandler oldHandler;

		public CrashHandler(Context ctx) {
			this.context = ctx;
			// The static block constructs this handler before installing it, so the value read
			// here is the handler that was in place before this class loaded.
			this.oldHandler = (Thread.getDefaultUncaughtExceptionHandler());
		}

		@Override
		public void uncaughtException(Thread thread, Throwable throwable) {
			// put last error to preferences
			try {
			    // Only the top frame is kept, formatted as in "com.a.Foo.bar(Foo.java:42)". An
			    // empty stack trace throws here, but the catch absorbs it so chaining still
			    // happens.
			    StackTraceElement stackTrace = throwable.getStackTrace()[0];
			    String className = stackTrace.getClassName();
			    String methodName = stackTrace.getMethodName();
			    String fileName = stackTrace.getFileName();
			    int line = stackTrace.getLineNumber();
				// commit writes synchronously, so the values reach storage before the chained
				// handler can end the process, which apply, being asynchronous, would not
				// guarantee.
				PreferenceManager.getDefaultSharedPreferences(context).edit()
				    .putString("error_class", className + "." + methodName + "(" + fileName + ":" + line + ")")
				    .putString("error_description", throwable.toString())
			        .putString("error_text", Log.getStackTraceString(throwable))
			        .putBoolean("crash_detect", true).commit();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (null != oldHandler){
				oldHandler.uncaughtException(thread, throwable);
			}
		}
	}
	static {
		// Runs on first use of any static member of this class, and needs
		// CyvaTroApp.getAppContext() to be available by then.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(CyvaTroApp.getAppContext()));
	}

	/**
	 * Runs on a new thread. The log path is taken first from CyvaTroApp.log_path, then from the
	 * "logcat" preference, and otherwise from the cache directory. In DEBUG builds the Downloads
	 * directory is used instead, falling back to the external storage root when mkdirs fails.
	 */
	public static void setupCrashHandler(final Application app) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String logPath = CyvaTroApp.log_path;
					if (null == logPath) {
						logPath = PreferenceManager.getDefaultSharedPreferences(app).getString("logcat", null);
					}
					// A stored path whose directory no longer exists is handled the same as having
					// no path.
					if (null == logPath || !(new File(logPath)).exists()) {
						logPath = app.getCacheDir().getAbsolutePath() + "/";
						if (CyvaTroApp.DEBUG) {
							logPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

							File p = new File(logPath);
							if (!p.exists()) {
								if (!p.mkdirs())
									logPath = Environment.getExternalStorageDirectory().getAbsolutePath();
							}

							// Later code appends file names directly, as in logPath +
							// "bugreport.txt", so the path must end with a slash.
							if (!logPath.endsWith("/")) {
								logPath += "/";
							}
						}

						PreferenceManager.getDefaultSharedPreferences(app).edit().putString("logcat", logPath).commit();

					}
					if (CyvaTroApp.DEBUG) {
						SPDBInterfaceImpl.LOGGING = true;
						StrictMode.enableDefaults();
					}
					// Must be set before cleanupLogsAndRelaunch, which reads this field.
					CyvaTroApp.log_path = logPath;
					cleanupLogsAndRelaunch(app);
					Log.d("LOG", "Start logging...");
					String manufacturer = Build.MANUFACTURER;
				    String model = Build.MODEL;
				    // Avoids repeating the maker's name when the model already includes it, so a
				    // model "Acme X1" from maker "Acme" is logged as "Acme X1", not "Acme Acme
				    // X1".
				    if (model.startsWith(manufacturer)) {   
				        Log.d("LOG", capitalize(model));
				    } else {
				    	Log.d("LOG", capitalize(manufacturer) + " " + model);
				    }
					Log.d("LOG", getSDKCodeName() + " " + Build.VERSION.RELEASE);

					// Reads /proc/cpuinfo and stores it to a string
					StringBuffer fileData = new StringBuffer();
					fileData.append("abi: ").append(Build.CPU_ABI).append("\n");

					if(new File("/proc/cpuinfo").exists()) {
						try{
							BufferedReader reader = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));

							String aLine;
							while ((aLine = reader.readLine()) != null) {
								fileData.append(aLine + "\n");
							}
							if(reader != null) reader.close();
						} catch (IOException e) {
						   e.printStackTrace();
						}
					}
					Log.d("LOG", fileData.toString());
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Copies bugreport.txt to report.txt in the public Downloads directory, or the external root
	 * if Downloads cannot be created, so the attachment URI points outside the log directory.
	 */
	public static void sendFeedback(Activity ctx) {
		try {
			String logPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

			File p = new File(logPath);
			if (!p.exists()) {
				if (!p.mkdirs())
					logPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			}

			if (!logPath.endsWith("/")) {
				logPath += "/";
			}

			// A missing bugreport.txt makes this throw, and the catch then shows the error alert.
			copy(new File(CyvaTroApp.log_path + "bugreport.txt"), new File(logPath + "report.txt"));

			Uri uri = Uri.parse("file://" + logPath + "report.txt");
			String extraText = getExtraText(ctx);
			
			// Four ways to send are tried in order: SENDTO to the mailbox, SENDTO with the subject
			// in the URI, SEND typed message/rfc822, and a ShareCompat chooser. The first one that
			// resolves is started.
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:" + ctx.getString(R.string.feedback_mailbox)));
			emailIntent.putExtra(Intent.EXTRA_TEXT, extraText);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.feedback));
			emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
			if(MiscMethods.intentCanBeResolved(emailIntent,ctx)) {
				ctx.startActivity(Intent.createChooser(emailIntent, ctx.getString(R.string.choose_email_client)));
				// Regeneration runs on another thread; the attachment is the separate copy made
				// above, so rewriting bugreport.txt does not change it.
				cleanupLogs(ctx);
			} else {
				StringBuffer buffer = new StringBuffer();
				buffer.append("mailto:").append(ctx.getString(R.string.feedback_mailbox)).append("?subject=")
					  .append(ctx.getString(R.string.feedback));
				String uriString = buffer.toString();
				// The subject is placed in the URI string by hand, so spaces are encoded, for
				// example "My Feedback" becomes "My%20Feedback".
				uriString = uriString.replace(" ", "%20");
				Intent emailIntent_1 = new Intent(Intent.ACTION_SENDTO, Uri.parse(uriString));
				emailIntent_1.putExtra(Intent.EXTRA_TEXT, extraText);
				emailIntent_1.putExtra(Intent.EXTRA_STREAM, uri);
				if(MiscMethods.intentCanBeResolved(emailIntent_1, ctx)) {
					ctx.startActivity(Intent.createChooser(emailIntent_1, ctx.getString(R.string.choose_email_client)));
					cleanupLogs(ctx);
				} else {
					Intent emailIntent_2 = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent_2.setType("message/rfc822");
					emailIntent_2.putExtra(Intent.EXTRA_EMAIL, new String[]{ctx.getString(R.string.feedback_mailbox)});
					emailIntent_2.putExtra(Intent.EXTRA_TEXT, extraText);
					emailIntent_2.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.feedback));
					emailIntent_2.putExtra(Intent.EXTRA_STREAM, uri);
					if(MiscMethods.intentCanBeResolved(emailIntent_2, ctx)) {
						ctx.startActivity(Intent.createChooser(emailIntent_2, ctx.getString(R.string.choose_email_client)));
						cleanupLogs(ctx);
					} else {
						ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(ctx);
						builder.setType("message/rfc822");
						builder.addEmailTo(ctx.getString(R.string.feedback_mailbox));
						builder.setText(extraText);
						builder.setSubject(ctx.getString(R.string.feedback));
						builder.setStream(uri);
						builder.setChooserTitle(ctx.getString(R.string.choose_email_client));
						
						if(MiscMethods.intentCanBeResolved(builder.getIntent(), ctx)) {
							builder.startChooser();
							cleanupLogs(ctx);
						} else {
							// Reached only when none of the four intents resolves.
							MiscMethods.showAlert(2, ctx.getString(R.string.error), ctx.getString(R.string.error_occured), ctx);
						}
					}
				}
			}


		} catch (Exception ex) {
			ex.printStackTrace();
			MiscMethods.showAlert(2, ctx.getString(R.string.error), ctx.getString(R.string.error_occured), ctx);
		}

	}

	/**
	 * Uploads the saved crash as XML on a background thread, and reads bugreport.txt, which must
	 * exist under CyvaTroApp.log_path.
	 */
	public static void ReportError(final Context context) {
		new Thread(new Runnable() {
			public void run() {
				try {
					final String techDetails = getExtraText(context);
                    // The account comes from the stored value, or else from GetAuthCredentials,
                    // whose answer is cached. If both are empty, a placeholder is used.
                    String stickyid = PINProtection.readString("user_email");
                    MySPCManager spcManager = new MySPCManager(context);
                    if(TextUtils.isEmpty(stickyid)) {
                        CallbackResponse auth = new CallbackResponse();
                        int res = spcManager.GetAuthCredentials(auth);
                        if(res == SPC_RETVAL.SPC_RET_OK.ordinal()){
                            stickyid = auth.getMess();
                            PINProtection.writeString("user_email", stickyid);
                        }
                    }
                    if(TextUtils.isEmpty(stickyid)) {
                        stickyid = "!!!User Not Connected!!!";
                    }

					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
					ByteArrayOutputStream xmlstream = new ByteArrayOutputStream();
			        // Builds <error> with the child elements user_email, error_description,
			        // error_class, error_text and error_report, in that order. A missing or empty
			        // preference becomes the text "empty".
			        XmlSerializer serializer = Xml.newSerializer();
		            serializer.setOutput(xmlstream, "UTF-8");
			        // A null encoding reuses the UTF-8 given to setOutput, and true writes
			        // standalone="yes".
			        serializer.startDocument(null, true);
			        serializer.startTag(null, "error");
			        serializer.startTag(null, "user_email");
			        serializer.text(stickyid);
			        serializer.endTag(null, "user_email");
			        serializer.startTag(null, "error_description");
			        String error_description = pref.getString("error_description", null);
			        if(TextUtils.isEmpty(error_description)) {
			        	error_description = "empty";
			        }
			        serializer.text(error_description);
			        serializer.endTag(null, "error_description");
			        serializer.startTag(null, "error_class");
			        String error_class = pref.getString("error_class", null);
			        if(TextUtils.isEmpty(error_class)) {
			        	error_class = "empty";
			        }
			        serializer.text(error_class);
			        serializer.endTag(null, "error_class");
			        serializer.startTag(null, "error_text");
			        String error_text = pref.getString("error_text", null);
			        if(TextUtils.isEmpty(error_text)) {
			        	error_text = "empty";
			        }
			        serializer.text(error_text);
			        serializer.endTag(null, "error_text");
			        
			        serializer.startTag(null, "error_report");
			        File src = new File(CyvaTroApp.log_path + "bugreport.txt");
			        // The whole file is read into a buffer sized by its length and decoded as
			        // UTF-8.
			        byte[] buffer = new byte[(int)src.length()];
					InputStream is = new FileInputStream(src);
					is.read(buffer);
					is.close();
					String crashReport = new String(buffer, "UTF-8");
			        // The tech-details block from getExtraText follows the log text after a
			        // newline.
			        serializer.text(crashReport.concat("\n").concat(techDetails));
			        serializer.endTag(null, "error_report");
			        serializer.endTag(null, "error");
			        serializer.endDocument();
			        serializer.flush();
			        xmlstream.close();
			        byte[] data = xmlstream.toByteArray();
			        // Puts a line break between adjacent tags, so "<error><user_email>" becomes
			        // two lines.
			        String xml = new String(data, "UTF-8").replace("><", ">\n<");
			        int res = spcManager.ReportError(xml);
			        // The saved fields and crash_detect are cleared only on an OK result; after a
			        // failure they stay in place for another attempt.
			        if(res == SPC_RETVAL.SPC_RET_OK.ordinal()) {
			            pref.edit().remove("error_class")
			                       .remove("error_text")
			                       .remove("error_description")
			                       .remove("crash_detect").commit();
			            cleanupLogsAndRelaunch(context);
			        }
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();

	}

	/**
	 * Builds the plain-text block of account, license, expiry, language, time, app and device
	 * details that is attached to both feedback emails and uploads.
	 */
	private static String getExtraText(Context ctx) {
		String manufacturer = Build.MANUFACTURER;
	    String model = Build.MODEL;
	    String device;
	    if (model.startsWith(manufacturer)) {   
	    	device = capitalize(model);
	    } else {
	    	device = capitalize(manufacturer) + " " + model;
	    }


		MySPCManager spcManager = new MySPCManager(ctx);
        String stickyid = PINProtection.readString("user_email");
        if(TextUtils.isEmpty(stickyid)) {
            CallbackResponse auth = new CallbackResponse();
            int res = spcManager.GetAuthCredentials(auth);
            if(res == SPC_RETVAL.SPC_RET_OK.ordinal()){
                stickyid = auth.getMess();
                PINProtection.writeString("user_email", stickyid);
            }
        }
        if(TextUtils.isEmpty(stickyid)) {
            stickyid = "!!!User Not Connected!!!";
        }
		
		String license;

        CallbackResponse lic = new CallbackResponse();
        // A non-OK result shows the localized free subscription name instead, upper-cased with the
        // default locale.
        int res = spcManager.GetLicenseType(lic);

		if(res == SPC_RETVAL.SPC_RET_OK.ordinal()) {
			license = lic.getMess().toUpperCase(Locale.getDefault());
		} else {
			license = ctx.getString(R.string.subscription_type_free).toUpperCase(Locale.getDefault());
		}
		
		String expDate = ctx.getResources().getString(R.string.unknown);
		// A null date leaves the localized "unknown" text; otherwise the date uses the device's
		// short date format.
		Calendar exp = spcManager.GetSubscriptionExpDate();
		if(exp != null) {
			expDate = DateFormat.getDateFormat(ctx).format(exp.getTime()).toString();
		}
		
		String extraText = "----------------\n" +
						   "Tech details\n" +
						   "-Account: " + stickyid + "\n" +
						   "-License: " + license + "\n" +
						   "-Expired: " + expDate + "\n" +
						   "-Language: " + Locale.getDefault().getLanguage() + "\n" +
						   "-System time: " + Calendar.getInstance().getTime().toString() + "\n" +
						   "-App name: " + ctx.getString(R.string.app_name) + "\n" +
						   "-App version: " + ctx.getString(R.string.app_version_name) + "\n" +
						   "-Device model: " + device + "\n" +
						   "-Platform version: " + getSDKCodeName() + " " + Build.VERSION.RELEASE + "\n" +
						   "----------------\n";
		
		return extraText;
	}
    /**
     * Moves log regeneration off the calling thread, which is the activity's thread in
     * sendFeedback.
     */
    private static void cleanupLogs(final Context ctx) {
    	new Thread(new Runnable(){

			@Override
			public void run() {
				cleanupLogsAndRelaunch(ctx);
			}

    	}).start();
    }
    /**
     * Checks the fixed directories in order and returns the first full path that exists, or null.
     * For "sh" that could be "/system/bin/sh" when "/sbin/sh" is absent.
     */
    public static String findBinary(String binaryName) {
		String[] places = { "/sbin/",
	            "/system/bin/",
	            "/system/xbin/",
	            "/data/local/xbin/",
	            "/data/local/bin/",
	            "/system/sd/xbin/",
	            "/system/bin/failsafe/",
	            "/data/local/" };
	      for (String where : places ) {
	      	try {
					if ( new File( where + binaryName ).exists() ) {
						return( where + binaryName );
					}
				} catch(Exception ex) {
					ex.printStackTrace();
				}
	      }
	      return( null );
      }
    /**
     * A shell process and its input stream are shared by every call to cmd, and getProcess creates
     * them lazily.
     */
    static DataOutputStream os = null;
  	static Process process = null;
  	/**
  	 * Starts a shell only while os is null, destroying any process left over first, and throws
  	 * when no sh binary is found.
  	 */
  	private static void getProcess() throws Exception {
  		if(os == null) {
  			if(process != null) {
  				process.destroy();
  				process = null;
  			}
  			String cs = CrashReportHandler.findBinary("sh");
  			if(cs == null) throw new Exception("Android Shell not installed");
  			ProcessBuilder processBuilder = new ProcessBuilder(cs);
  			// Merges stderr into stdout so the process has a single output stream.
  			processBuilder.redirectErrorStream(true);
  			process = processBuilder.start();
  	  		os = new DataOutputStream(process.getOutputStream());
  		}

  	}
  	/**
  	 * Returns once the line is written and flushed; the shell runs the command on its own, and its
  	 * output is not read.
  	 */
  	private static void cmd(String cs) throws Exception { 
		os.writeBytes(cs + "\n"); 
		os.flush();
	}
    /**
     * Synchronized because it is called from the setup thread, the cleanupLogs threads and
     * ReportError, and the lines they write to the shared stream must not interleave.
     */
    private static synchronized void cleanupLogsAndRelaunch(Context ctx) {
    	try {
    		getProcess();
    		String logPath = CyvaTroApp.log_path;
	    	// Only files with these exact names in the log directory are emptied; any other file
	    	// there is left alone.
	    	String[] logs = {"dumpstate.txt","dumpsys.txt","log.txt","SPDB.txt","bugreport.txt"};
	    	File pathObject = new File(logPath);
	    	// If logPath is not a readable directory, listFiles returns null. The loop then throws
	    	// a NullPointerException into the catch, and no commands are sent.
	    	File[] listOfFiles = pathObject.listFiles();
	    	for(File file : listOfFiles) {
	    		if(file != null) {
	    			if(file.isDirectory()) continue;
	    			if(file.exists()) {
	    				String name = file.getAbsolutePath();
	    				if(!TextUtils.isEmpty(name)) {
	    					for(String log : logs) {
	    						// An exact string match, so logPath must end with a slash and
	    						// match the absolute path form, as in "/data/x/cache/" +
	    						// "log.txt".
	    						if(name.equals(logPath + log)) {
	    							boolean r = file.delete();
						    		if(!r) {
						    			// Falls back to a shell delete when File.delete fails,
						    			// then recreates the file empty.
						    			cmd("rm -f -r " + logPath + log);
						    		}
						    		if(!file.exists()) file.createNewFile();
	    						}
	    					}
	    				}
	    			}
	    		}
	    	}

	    	// Clearing the log buffer first means the logcat -d below captures only entries
	    	// written after this point.
	    	cmd("logcat -c");
	    	String[] commands = {
	    		"dumpstate > "+ logPath + "dumpstate.txt",
	    		"dumpsys > " + logPath + "dumpsys.txt",
	    		"logcat -d > " + logPath + "log.txt",
	    		"cat " + logPath + "dumpstate.txt " + logPath + "dumpsys.txt " + logPath + "log.txt " + logPath + "SPDB.txt"  + " > " + logPath + "bugreport.txt"
	        };

	        for (String tmpCmd : commands) {
	        	cmd(tmpCmd);
	        } 
	    	
        } catch (Exception ex) {
           ex.printStackTrace();
        }
    }
    /**
     * Removes and recreates an existing destination, then copies the whole source with a single
     * channel transfer, closing both streams even on failure.
     */
    private static void copy(File src, File dst) throws IOException {
      if(dst.exists()) {
      	dst.delete();
      	dst.createNewFile();
      }
      FileInputStream inStream = new FileInputStream(src);
      try {
        FileOutputStream outStream = new FileOutputStream(dst);
        try {
          FileChannel inChannel = inStream.getChannel();
          FileChannel outChannel = outStream.getChannel();
          inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
          outStream.close();
        }
      } finally {
        inStream.close();
      }
    }
    /**
     * Scans the public fields of Build.VERSION_CODES and returns the name whose value equals
     * SDK_INT, for example "M" for 23. The last match wins, and the result is "" when nothing
     * matches.
     */
    private static String getSDKCodeName() {
    	String codeName = "";
    	Field[] fields = Build.VERSION_CODES.class.getFields();
    	for (Field field : fields) {
    		String fieldName = field.getName();
    		int fieldValue = -1;
	        try  {
	        	// The fields are static, so the object argument is ignored.
	        	fieldValue = field.getInt(new Object());
	        } catch (IllegalArgumentException e)  {
	        	e.printStackTrace();
	        } catch (IllegalAccessException e) {
	        	e.printStackTrace();
	        } catch (NullPointerException e) { 
	        	e.printStackTrace(); 
	        }
	        if(fieldValue == android.os.Build.VERSION.SDK_INT) {
	            codeName = fieldName;
	        }
	    }
	    return codeName;
	}
    /**
     * Upper-cases only the first character, so "acme" becomes "Acme". Null or empty input gives
     * "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    } 
}
