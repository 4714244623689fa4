/*
 * A started service that, on creation, runs one background task and then stops itself. The task
 * makes an SPC home call, then asks for an "ffe" autofill update above the stored version. If one
 * exists, it downloads the zip, answering proxy authentication through a dialog loop if needed. It
 * extracts the zip into a cache folder, copies the files into the private autofill directory and
 * deletes whatever version.index does not list. Finally it stores the new version and resets
 * WebActivity's cached scripts. Any exception is printed and swallowed, and the stored version
 * advances only after every step succeeds.
 */
package com.cyvatro.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.mivivio.SPC_RETVAL;
import com.cyvatro.android.activity.WebActivity;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.ProxyAuthHelper;
import com.cyvatro.android.spc.MySPCManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import net.ontopia.utils.spfork.HashMap;
import net.ontopia.utils.spfork.HashSet;

public class AutoFillUpdateService extends Service implements CyvaTroConstants {

	/**
	 * Returning null means clients cannot bind; the service is only started.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		AsyncTask<Void, Void, Void> updateTask = new AsyncTask<Void, Void, Void>() {

			// Converts the link to its IDN form and normalises it before opening the connection,
			// with a 30 second connect timeout and no read timeout.
			private HttpURLConnection createConnection(String link) throws Exception {
				URL url = new URL(MiscMethods.getIDNUrl(link)).toURI().normalize().toURL();
				
				HttpURLConnection conn;
				if(url.getProtocol().equalsIgnoreCase("https")) {
					conn = (HttpsURLConnection) url.openConnection();
				} else {
					conn = (HttpURLConnection) url.openConnection();
				}
				conn.setConnectTimeout(30000);
				return conn;
			};
			
			@Override
			protected Void doInBackground(Void... params) {
				try {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AutoFillUpdateService.this);
					MySPCManager spc = new MySPCManager(AutoFillUpdateService.this);
					// HomeCall returns an SPC_RETVAL ordinal; lastHomeCall is recorded only on
					// SPC_RET_OK.
					int homeRet = spc.HomeCall();
					if(homeRet == SPC_RETVAL.SPC_RET_OK.ordinal()) {
						prefs.edit().putLong("lastHomeCall", System.currentTimeMillis()).commit();
					}
					
					// Defaults to 1 when no update has ever been installed.
					int currentVersion = prefs.getInt("autoFill_version_ffe", 1);
					Map<String, String> updateMap = new HashMap<String, String>();
					// CheckForUpdatesEx fills updateMap; an update proceeds only when
					// "updateAvailable" is exactly "true". A missing or non-numeric "version"
					// makes Integer.valueOf throw, which the outer catch absorbs.
					if(spc.CheckForUpdatesEx("ffe", ""+currentVersion, updateMap) == SPC_RETVAL.SPC_RET_OK.ordinal()
							&& "true".equals(updateMap.get("updateAvailable"))) {
						int newVersion = Integer.valueOf(updateMap.get("version"));
						HttpURLConnection request = createConnection(updateMap.get("downloadLink"));
						
						request.connect();
						
						// use proxy?
						if(request.getResponseCode() == HttpURLConnection.HTTP_PROXY_AUTH) {
							ProxyAuthHelper helper;
							// The dialog is shown on the currently subscribed activity when there
							// is one, and otherwise on the application context.
							ProxyAuthHelper proxyhelper = helper = new ProxyAuthHelper(
									(((CyvaTroApp) CyvaTroApp.getAppContext()).subscribedActivity() == null ? 
											CyvaTroApp.getAppContext() :
											((CyvaTroApp) CyvaTroApp.getAppContext()).subscribedActivity()));
							
							int iteration = 0;
							// Retries while the proxy still answers 407 and the dialog returns
							// true; the iteration count is passed in so the helper can tell a
							// first prompt from a retry.
							while(request.getResponseCode() == HttpURLConnection.HTTP_PROXY_AUTH &&
									proxyhelper.proxyAuthDialog(iteration)) {
								
								iteration++;
								request = helper.applyTo(request);
								request.connect();
							}
						}
						
						if(request.getResponseCode() == HttpURLConnection.HTTP_OK) {
							// Written as soon as the download succeeds, so a later extraction
							// failure still counts as a completed check.
							prefs.edit().putLong("autoFill_updated_ffe", System.currentTimeMillis()).commit();
							InputStream inputStream = request.getInputStream();
							
							File cacheDir = getCacheDir();
							if (!cacheDir.exists()) {
								cacheDir.mkdirs();
							}
							
							// A leftover zip from an earlier run is removed before the new
							// download is written.
							File zipTempFile = new File(cacheDir.getAbsolutePath(), "update_temppackage.zip");
							if(zipTempFile.exists()) {
								zipTempFile.delete();
							}
							
							FileOutputStream zipoutputStream = null;
							byte[] temp = new byte[1024];
							int len;
							try {
								zipoutputStream = new FileOutputStream(zipTempFile);
								while((len = inputStream.read(temp)) > 0) {
									zipoutputStream.write(temp, 0, len);
								}
							} finally {
								if(zipoutputStream != null) {
									zipoutputStream.close();
								}
								inputStream.close();
							}
							
							FileInputStream zipFileInputStream = new FileInputStream(zipTempFile);
							ZipInputStream zipInputStream = new ZipInputStream(zipFileInputStream);
							
							File zipTempFolder = new File(cacheDir.getAbsolutePath() + File.separator + "update_tempfiles");
							if(!zipTempFolder.exists()) {
								zipTempFolder.mkdirs();
							}
							// Clears files left in the extraction folder by an earlier run.
							String[] children = zipTempFolder.list();
							if(children != null) {
								for(int i = 0; i < children.length; i++) {
									new File(zipTempFolder, children[i]).delete();
								}
							}
							
							Set<File> zipFiles = new HashSet<File>();
							
							try {
								ZipEntry zipEntry = zipInputStream.getNextEntry();
								while(zipEntry != null) {
									String fileName = zipEntry.getName();
									// Any entry whose name starts with "version.index" is saved
									// under that exact name, e.g. "version.index.txt" becomes
									// "version.index".
									if(fileName.startsWith("version.index")) {
										fileName = "version.index";
									}
									File newFile = new File(zipTempFolder.getAbsolutePath() + File.separator + fileName);
									// Rejects entries whose resolved path leaves the temp folder,
									// e.g. "../x"; the IOException abandons the update before
									// anything is copied to the target.
									if(!newFile.getCanonicalPath().startsWith(zipTempFolder.getCanonicalPath() + File.separator)) {
										throw new IOException("Zip entry outside of target folder: " + fileName);
									}
								
									FileOutputStream fileOutputStream = new FileOutputStream(newFile);
									try {
										while ((len = zipInputStream.read(temp)) > 0) {
											fileOutputStream.write(temp, 0, len);
										}
									} finally {
										fileOutputStream.close();
									}
								
									zipEntry = zipInputStream.getNextEntry();
								

									zipFiles.add(newFile);
								}
								zipInputStream.closeEntry();
							} finally {
								zipInputStream.close();
							}
							
							File targetFolder = new File(getAutoFillDir(AutoFillUpdateService.this));
							if(!targetFolder.exists()) {
								targetFolder.mkdirs();
							}
							
							// Files are copied by base name into the target folder, overwriting
							// earlier versions.
							for(File zipFile : zipFiles) {
								FileInputStream is = new FileInputStream(zipFile);
								FileOutputStream os = null;
								try {
									os = new FileOutputStream(new File(targetFolder, zipFile.getName()));
									while ((len = is.read(temp)) > 0) {
										os.write(temp, 0, len);
									}
								} finally {
									is.close();
									if(os != null) {
										os.close();
									}
								}
							}
							
							// delete extra files - what is in targetFolder but isn't in version.index
							List<String> validFiles = new ArrayList<String>();
							// The index itself is always kept; each index line contributes its
							// first ";"-separated field, e.g. "lib.js;42" keeps "lib.js". If the
							// target has no version.index, FileReader throws and the version is
							// not advanced.
							validFiles.add("version.index");
							File index = new File(targetFolder, "version.index");
							BufferedReader indexReader = new BufferedReader(new FileReader(index));
							String line;
							try {
								while((line = indexReader.readLine()) != null) {
									validFiles.add(line.split(";")[0]);
								}
							} finally {
								indexReader.close();
							}
							String[] actualFiles = targetFolder.list();
							if(actualFiles != null) {
								for(int i = 0; i < actualFiles.length; i++) {
									// Anything in the target folder that the index does not name
									// is deleted.
									if(!validFiles.contains(actualFiles[i])) {
										new File(targetFolder, actualFiles[i]).delete();
									}
								}
							}
							
							
							for(File zipFile : zipFiles) {
								zipFile.delete();
							}
							
							// The version is stored last, so a failure in any earlier step leads
							// to a retry of the same update next time.
							prefs.edit().putInt("autoFill_version_ffe", newVersion).commit();
							MiscMethods.log("UPDATE SUCCESSFUL, new version " + newVersion);
							// reset autofill data
							WebActivity.autoFillIndex.clear();
							WebActivity.LIB_JS = null;
							WebActivity.LIB_ANDROID_JS = null;
							WebActivity.LIB_CALLBACK_JS = null;
							WebActivity.DOMAIN_SCRIPTS = null;
							WebActivity.preLoadJS(AutoFillUpdateService.this);
						}
					} else {
						// still mark update as checked
						prefs.edit().putLong("autoFill_updated_ffe", System.currentTimeMillis()).commit();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				try {
					// Runs on the main thread after the task, whether or not the update succeeded.
					stopSelf();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		};
		MiscMethods.executeTask(updateTask);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Static, so code that reads the autofill files can find the directory without a service
	 * instance.
	 */
	public static String getAutoFillDir(Context context) {
		File autoFillDir = context.getDir("autofill_ffe", Context.MODE_PRIVATE);
		return autoFillDir.getAbsolutePath();
	}
}
