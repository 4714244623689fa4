/*
 * Finds installed Firefox-family browsers by resolving an ACTION_VIEW intent for the server_name
 * URI and matching package prefixes from FF_PKGS, and keeps the stored enabled_ff_apps list in
 * step with them. updateServiceState prunes that list and then sends updateState to
 * FFServerService, which reads the same list to decide whether its server runs. String arrays live
 * in the sticky_password_settings preferences as a NAME_size count plus NAME_0 to NAME_(size-1)
 * entries, handled by saveArray, loadArray and clearArray. getXPI copies bundled installer assets
 * into the public Downloads folder, and install2Mozilla opens the chosen browser on the copied
 * page.
 */
package com.cyvatro.android.extensions.ff;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.cyvatro.android.CyvaTroConstants;
import com.melritix.viprepasswordvault.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.ontopia.utils.spfork.HashSet;

public class FFUtils implements CyvaTroConstants {

	// list of possible FF which may have plugin installed
	final static String FF_PKGS[] = 
		new String[] {
			"org.mozilla.firefox", 
			"org.mozilla.fennec", 
			"org.gnu.icecat", 
			"mobi.browser.flashfox",
			};

	
	/**
	 * The list must be pruned before the service reads it, which is why the update comes first.
	 */
	public static void updateServiceState(Context context) {
		updateFirefoxEnabledApps(context);
		context.startService(new Intent(context, FFServerService.class).setAction(FFServerService.updateState));
	}
	
	public static void updateFirefoxEnabledApps(Context context) {
		SharedPreferences pref = context.getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
		
		List<String[]> fflist = retriveFirefoxList(context); 
		String[] enabled_ff_apps = loadArray("enabled_ff_apps", context);
		
		// Equal sizes plus every installed package being stored means no change. Example:
		// installed {a,b} and stored {b,a} returns early; installed {a} and stored {b} falls
		// through.
		boolean eqls = fflist.size() == enabled_ff_apps.length;
		// nothing to do when the installed apps match the enabled ones
		if (eqls) {
			for (String[] str:fflist) {
				if (!eqls) break;
				eqls = Arrays.asList(enabled_ff_apps).contains(str[1]);
			}
			if (eqls) return;
		}		
		
		// With no browser installed, every stored package gets enable_ff_<pkg> set to false and
		// the whole array is removed.
		if (fflist.size() == 0) {
			SharedPreferences.Editor edt = pref.edit();
			for (String pkg:enabled_ff_apps) {
				edt.putBoolean("enable_ff_" + pkg, false);
			}
			edt.commit();
			FFUtils.clearArray("enabled_ff_apps", context);				
		} else {
			ArrayList<String> installedPkgs = new ArrayList<String>();
			
			for (String[] str:fflist) {
				installedPkgs.add(str[1]);
			}
			
			
			ArrayList<String> enabledAppsPkgs = new ArrayList<String>(Arrays.asList(enabled_ff_apps));
			// Intersection keeps the stored order and never adds packages. Example: stored {a,c}
			// and installed {a,b} gives {a}, writes enable_ff_a true and enable_ff_c false, and
			// leaves b untouched.
			enabledAppsPkgs.retainAll(new HashSet<String>(installedPkgs));
			
			SharedPreferences.Editor edt = pref.edit();
			for (String pkg:enabled_ff_apps) {
				boolean enabled = installedPkgs.contains(pkg);
				edt.putBoolean("enable_ff_" + pkg, enabled);
			}
			edt.commit();
			enabled_ff_apps = enabledAppsPkgs.toArray(new String[enabledAppsPkgs.size()]);		
			FFUtils.saveArray(enabled_ff_apps, "enabled_ff_apps", context);
		}
	}
	
	/**
	 * Runs the same query as retriveFirefoxList but returns on the first match; a null result or
	 * any Throwable yields false.
	 */
	public static boolean isFFinstaled(Context context) {
		boolean exists = false;
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.server_name)));
			final PackageManager packageManager = context.getPackageManager();
			List<ResolveInfo> list = packageManager.queryIntentActivities(i, 0);			
			if (list == null) return exists;
			for (ResolveInfo ritem:list) {
				if (ritem != null) {
					for (String pkg:FFUtils.FF_PKGS) {
						// Prefix match, so a package such as org.mozilla.firefox_beta also counts.
						if (ritem.activityInfo.packageName.startsWith(pkg)) {
							return true;
						}
					}						
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}			
		return exists; 
	}
	
	
	/**
	 * Returns one {label, packageName} pair per matching activity, so a package with several
	 * matching activities appears more than once; gives an empty list on a null query result or
	 * exception.
	 */
	public static List<String[]> retriveFirefoxList(Context context) {
		List<String[]> result = new ArrayList<String[]>();
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.server_name)));
			final PackageManager packageManager = context.getPackageManager();
			List<ResolveInfo> list = packageManager.queryIntentActivities(i, 0);			
					
			if (list == null) return result;
			
						
			for (ResolveInfo ritem:list) {
				if (ritem != null) {
					for (String pkg:FFUtils.FF_PKGS) {
						if (ritem.activityInfo.packageName.startsWith(pkg)) {
							result.add(new String[] {ritem.activityInfo.loadLabel(packageManager).toString(), ritem.activityInfo.packageName});
						}
					}						
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;		
	}
	

	
	/**
	 * Copies each asset over any existing file of the same name and returns the HTML page's file
	 * URI. Returns null if any copy fails, and files copied before the failure stay in place.
	 */
	public static Uri getXPI(Activity context) {
		Uri fileUri = null;
		try {
			String[] content4OfflineInstaller = new String[] {
					"AndroidFirefoxPlugin.html",
					"AndroidFirefoxPlugin.css",
					"logo.png",
					"ff_android.xpi"
					};
	
			File targetDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);				
			for (String resName:content4OfflineInstaller) {
				// copy the asset into the downloads directory
					InputStream is = context.getAssets().open(resName);
					try {
				
				    File file = new File(targetDir, resName);
						if (file.exists()) file.delete();
				    file.createNewFile();		        

					FileOutputStream out = new FileOutputStream(file);
					try {
						ReadableByteChannel inputChannel = Channels.newChannel(is);
						WritableByteChannel outputChannel = Channels.newChannel(out);
						
						// 100 KiB buffer; the inner loop is needed because one channel write may
						// not drain the whole buffer.
						int bufferSize = 100 * 1024;
						ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
						while (inputChannel.read(buffer) != -1) {
							// flip exposes the bytes just read for writing, and clear afterwards
							// readies the buffer for the next read.
							buffer.flip();
								while(buffer.hasRemaining()){
									outputChannel.write(buffer);
								}
							buffer.clear();
					    }
						inputChannel.close();
						outputChannel.close();
						is.close();
					} finally {
		        	out.close();
					}
		        
		        if (resName.equals("AndroidFirefoxPlugin.html")) {
		        	fileUri = Uri.fromFile(file);
		        }
					} finally {
						is.close();
					}
			}
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    	fileUri = null;
	    }
		return fileUri;
	}
	
	@SuppressLint("NewApi")
	public static boolean install2Mozilla(Activity context, String targetFF, Uri file) {
		boolean result = false;
		try {
			final Intent launchintent = context.getPackageManager().getLaunchIntentForPackage(targetFF);		
			launchintent.setData(file);
			if (Build.VERSION.SDK_INT>= 11) {
				launchintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			} else {
				launchintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(launchintent);
			
			result = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

    /**
     * Clearing first removes indexed keys left over from a longer earlier array; clearing and
     * writing are two separate commits.
     */
    public static void saveArray(String[] array, String arrayName, Context mContext) {
        clearArray(arrayName, mContext);

        SharedPreferences prefs = mContext.getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(arrayName + "_size", array.length);
        for (int i = 0; i < array.length; i++)
            editor.putString(arrayName + "_" + i, array[i]);
        editor.commit();
    }

    /**
     * A missing size gives an empty array, never null; a missing indexed entry is returned as
     * null.
     */
    public static String[] loadArray(String arrayName, Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
        int size = prefs.getInt(arrayName + "_size", 0);
        String array[] = new String[size];
        for (int i = 0; i < size; i++)
            array[i] = prefs.getString(arrayName + "_" + i, null);
        return array;
    }

    /**
     * Reads the stored size to find which indexed keys to remove; with no size key nothing but the
     * size key itself is touched.
     */
    public static void clearArray(String arrayName, Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        int size = prefs.getInt(arrayName + "_size", 0);
        editor.remove(arrayName + "_size");
        for (int i = 0; i < size; i++)
            editor.remove(arrayName + "_" + i);
        editor.commit();
    }		
}
