/*
 * Works out, on a background task, the ordered list of package names that an account can be opened
 * with, and warms up a custom tab for web accounts. preloadFilteredList waits until the browser or
 * app lists are marked loaded through the ispreload flags. It then sorts the ResolveInfo entries
 * and honours a choice remembered in default shared preferences; without one, it filters the
 * candidates and orders them by display name. fixDrawableSize supplies an icon for each candidate,
 * scaled to the launcher icon size and cached as a PNG. onPostExecute publishes the package list
 * and icons into globalFilteredList and globalIconsMap before ispreloadFilteredList turns true.
 */
package com.cyvatro.android.activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.model.SPItem;
import com.cyvatro.android.model.acc.AccountApp;
import com.cyvatro.android.model.acc.AccountWeb;
import com.melritix.viprepasswordvault.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import net.ontopia.utils.spfork.HashMap;

import org.chromium.customtabsclient.shared.CustomTabActivityHelper;
import org.chromium.customtabsclient.shared.CustomTabsHelper;

public class MyDataActivity extends SherlockFragmentActivity implements CyvaTroConstants{

	private CustomTabActivityHelper customTabActivityHelper;
	private boolean customTabsSupported = false;

	/**
	 * Each Names map is read by package name and gives the display name used for sorting and
	 * matching. Each main list holds the keys for its Pkgs map, which gives the ResolveInfo. The
	 * background task reads these only after the matching ispreload flag is true.
	 */
	public HashMap<String, String> globalNamesMapApps;
	public HashMap<String, ResolveInfo> globalPkgsMapApps;
	public List<String> globalMainListApps;

	public HashMap<String, String> globalNamesMapBrowsers;
	public HashMap<String, ResolveInfo> globalPkgsMapBrowsers;
	public List<String> globalMainListBrowsers;

	/**
	 * Stored as a remembered choice like a package name; when the stored value equals it, the task
	 * returns it as the only entry and skips all lookups.
	 */
	public final String floatingWindowTag;

	/**
	 * Shared between the UI thread and the background task, so they are atomic for cross-thread
	 * visibility; the two list flags are polled in 50 ms steps.
	 */
	public AtomicBoolean ispreloadAppsList;
	public AtomicBoolean ispreloadBrowsersList;
	public AtomicBoolean ispreloadFilteredList;

	/**
	 * Both are cleared and refilled in place in onPostExecute, so they must be non-null before the
	 * task finishes.
	 */
	private List<String> globalFilteredList;
	private HashMap<ResolveInfo,Drawable> globalIconsMap;
	
	private long sleep;
	
	
	/**
	 * Starts the filtering task and returns at once; callers learn that the result is ready when
	 * ispreloadFilteredList turns true.
	 */
	public void preloadFilteredList(final SPItem spitem){
		// Cleared first, so readers wait for this run's result and not the previous one.
		ispreloadFilteredList.set(false);
		AsyncTask<Void,Void,List<String>> launchTask =new AsyncTask<Void, Void, List<String>>() {
			SharedPreferences pref;
			 final Collator collator;
			 private HashMap<ResolveInfo,Drawable> iconsmap;
			 {
				  pref=PreferenceManager.getDefaultSharedPreferences(MyDataActivity.this);
				  collator = Collator.getInstance(Locale.US);
				  iconsmap= new HashMap<ResolveInfo, Drawable>();
			 }
			@Override
			protected List<String> doInBackground(Void... params) {
				List<String> list=null;
				if(spitem instanceof AccountWeb){
					// Polls with no time limit; an interrupted sleep is swallowed and polling goes
					// on.
					if(ispreloadBrowsersList.get()==false){
						while(ispreloadBrowsersList.get()==false){
							try{
								Thread.sleep(50);
							}catch(Exception ex){
							}
						}
					}
					 List<ResolveInfo> otherApps= new ArrayList<ResolveInfo>();
						
						for(String name:globalMainListBrowsers){
							otherApps.add(globalPkgsMapBrowsers.get(name));
						}
						
					
						
							// Ordered by package name so that BinarySearchByPkg can find the
							// remembered browser.
							Collections.sort(otherApps, new Comparator<ResolveInfo>() {

								@Override
								public int compare(ResolveInfo lhs, ResolveInfo rhs) {
										
									return collator.compare(lhs.activityInfo.applicationInfo.packageName, rhs.activityInfo.applicationInfo.packageName);
									
								}
							});
							// A remembered browser that is still installed gives a one-entry list.
							// An empty or unknown remembered value clears both preferences, and
							// the code falls through to the full list.
							if(pref.getBoolean("remember_my_choice",false) == true){
											
								
								list=new ArrayList<String>();
								
								String defBrowserPkg=pref.getString("remember_my_choice_browser",null);
								
								if(!TextUtils.isEmpty(defBrowserPkg)){
								if(defBrowserPkg.equals(floatingWindowTag)){
										list.add(defBrowserPkg);
										return list;
									 }else{
								// The key is lowercased because the search lowercases each package
								// name before comparing.
								int position=BinarySearchByPkg(otherApps.toArray(new ResolveInfo[otherApps.size()]), 0, otherApps.size() - 1, defBrowserPkg.toLowerCase(Locale.getDefault()));
								
								if(position!=-1){ ResolveInfo otherApp=otherApps.get(position);
								
								list.add(otherApp.activityInfo.applicationInfo.packageName);
								
								 return list;
								}
								
								 }
								}
								// commit writes synchronously, which is acceptable here because
								// this runs on the background thread.
								pref.edit().putBoolean("remember_my_choice", false).
								putString("remember_my_choice_browser", "")
								.commit();
							
							
							}
							
							List<ResolveInfo> supportedlist=new ArrayList<ResolveInfo>();
							
							List<ResolveInfo> list1=new ArrayList<ResolveInfo>();
														
							// Null entries, from names with no ResolveInfo in the map, are
							// skipped.
							for(ResolveInfo otherApp:otherApps){
								
								if(otherApp!=null){
									
									// skip handlers that match only by host or by path
									if((otherApp.match&0x0FFF0000)==0x00300000||(otherApp.match&0x0FFF0000)==0x00500000) continue;
									
									// Icons are loaded only for listed browsers, and this is where
									// iconsmap gets its browser entries.
									iconsmap.put(otherApp, fixDrawableSize(otherApp,getPackageManager()));
									
									if(isPackageInWhiteList(otherApp.activityInfo.applicationInfo.packageName)){
										supportedlist.add(otherApp);	
									}else{
										list1.add(otherApp);
									}
									
								
								}
								
							}
							
							
							// Orders by display name looked up by package name; both lists use
							// this ordering.
							Comparator<ResolveInfo> comparator=new Comparator<ResolveInfo>() {

								@Override
								public int compare(ResolveInfo lhs, ResolveInfo rhs) {
									return collator.compare(globalNamesMapBrowsers.get(lhs.activityInfo.applicationInfo.packageName), globalNamesMapBrowsers.get(rhs.activityInfo.applicationInfo.packageName));
									
								}
							};
								
							Collections.sort(supportedlist, comparator);	
							
								Collections.sort(list1, comparator);	
							
								
							
								// Whitelisted browsers come first, then the rest, each
								// alphabetical; whitelist {B} and others {C, A} give B, A, C.
								List<ResolveInfo> fulllist=new ArrayList<ResolveInfo>();
								
								for(int i=0;i<supportedlist.size();i++){
									
									ResolveInfo ri=supportedlist.get(i);
									
									fulllist.add(ri);
								}
								
								for(int i=0;i<list1.size();i++){
									
									ResolveInfo ri=list1.get(i);
									
									fulllist.add(ri);
									
								}
								
								List<String> finallist=new ArrayList<String>();
								
								for(int i=0;i<fulllist.size();i++){
									
									ResolveInfo ri=fulllist.get(i);
									
									String pkg=ri.activityInfo.applicationInfo.packageName;
									
									finallist.add(pkg);
								}
								
								list=finallist;
						
					
				}else if(spitem instanceof AccountApp){
					
					AccountApp item=(AccountApp)spitem;
					
					if(ispreloadAppsList.get()==false){
						
						while(ispreloadAppsList.get()==false){
							
							try{
								Thread.sleep(50);
							}catch(Exception ex){
								
							}
						}
						
					}
					
					// Both lists hold the same entries in different orders: by package name for
					// the remembered-choice search, and by sourceDir for the link search.
					List<ResolveInfo> pkgAppsList = new ArrayList<ResolveInfo>();
					List<ResolveInfo> pkgAppsListUrls = new ArrayList<ResolveInfo>();
					
				    for(String name:globalMainListApps){
				    	
				    	pkgAppsList.add(globalPkgsMapApps.get(name)); 
						pkgAppsListUrls.add(globalPkgsMapApps.get(name));
				    
						
				    }
				    
				    Collections.sort(pkgAppsList, new Comparator<ResolveInfo>() {
				    	 
	        			
	                        @Override
	                        public int compare(ResolveInfo lhs, ResolveInfo rhs) {
	                        	int i=collator.compare(lhs.activityInfo.applicationInfo.packageName, rhs.activityInfo.applicationInfo.packageName);
	                                    
	                            return i;
	                        }

	                    });
				    
				    
				    Collections.sort(pkgAppsListUrls, new Comparator<ResolveInfo>() {
			    	 
	        			
                         @Override
                         public int compare(ResolveInfo lhs, ResolveInfo rhs) {
                         	int i=collator.compare(lhs.activityInfo.applicationInfo.sourceDir, rhs.activityInfo.applicationInfo.sourceDir);
                                     
                             return i;
                         }

                     });
				    
				    
					
					// Per-account keys built from item.getId(), so each app account remembers its
					// own choice.
					if(pref.getBoolean("remember_my_choice_app-"+item.getId(),false) == true){
						
						
						list=new ArrayList<String>();
						
						String defBrowserPkg=pref.getString("remember_my_choice_apppackage-"+item.getId(),null);
						
						if(!TextUtils.isEmpty(defBrowserPkg)){
						if(defBrowserPkg.equals(floatingWindowTag)){
								list.add(defBrowserPkg);
								return list;
							 }else{
						int position=BinarySearchByPkg(pkgAppsList.toArray(new ResolveInfo[pkgAppsList.size()]), 0, pkgAppsList.size() - 1, defBrowserPkg.toLowerCase(Locale.getDefault()));
						
						if(position!=-1){ ResolveInfo otherApp=pkgAppsList.get(position);
						
						list.add(otherApp.activityInfo.applicationInfo.packageName);
						
						 return list;
						}
						
						 }
						}
						pref.edit()
						.putBoolean("remember_my_choice_app-"+item.getId(), false)
						.putString("remember_my_choice_apppackage-"+item.getId(), "")
						.commit();
					
					
					}
					
					// getLink must be non-null; the lowercased link serves both as the
					// binary-search key and for the package-name containment test below.
					String url=item.getLink();
				    
				    url=url.toLowerCase(Locale.getDefault());
					
				    MiscMethods.log(url);
					
					// An exact match against a lowercased sourceDir gives a one-entry result; in
					// that case no icon is added to iconsmap.
					int position=BinarySearchByUrl(pkgAppsListUrls.toArray(new ResolveInfo[pkgAppsListUrls.size()]), 0, pkgAppsListUrls.size() - 1, url);
					
					if(position!=-1){
						
						
						list=new ArrayList<String>();
						
						
						ResolveInfo otherApp=pkgAppsListUrls.get(position);
						
						list.add(otherApp.activityInfo.applicationInfo.packageName);
						
						MiscMethods.log("App find "+otherApp.activityInfo.applicationInfo.packageName);
						
						
					}else{
					    
					    // An app matches when either name is a prefix of the other, or the link
					    // contains its package name. Account "mail" matches app "Mail Pro", and
					    // account "mail pro" matches app "Mail".
					    String accName = item.getName().toString().toLowerCase(Locale.getDefault()); 
						   
						  
						
					   List<ResolveInfo> list1=new ArrayList<ResolveInfo>();		
					
					boolean find=false;
					
					
					for(ResolveInfo info:pkgAppsList){
						
						
						
						// The contains check keeps a ResolveInfo listed twice in the source list
						// from appearing twice in the result.
						if(info!=null&&!list1.contains(info)){
							
							// Every package must have a display name in globalNamesMapApps, or the
							// lowercase call below throws.
							String appName=globalNamesMapApps.get(info.activityInfo.applicationInfo.packageName);
							
							String appname=appName.toLowerCase(Locale.getDefault());
							
							find=false;
							
							if(appname.startsWith(accName)){		
							find=true;
							}else if(accName.startsWith(appname)){
							find=true;
							}else if(url.contains(info.activityInfo.applicationInfo.packageName.toLowerCase(Locale.getDefault()))){
								find=true;
							}
							
							if(find){
								
								iconsmap.put(info, fixDrawableSize(info,getPackageManager()));
								list1.add(info);
								
							}
							
							
						}
					}
					
					
					
					
					Comparator<ResolveInfo> comparator=new Comparator<ResolveInfo>() {

						@Override
						public int compare(ResolveInfo lhs, ResolveInfo rhs) {
							return collator.compare(globalNamesMapApps.get(lhs.activityInfo.applicationInfo.packageName), globalNamesMapApps.get(rhs.activityInfo.applicationInfo.packageName));
							
						}
					};
						Collections.sort(list1, comparator);	
					
						
					
						List<String> finallist=new ArrayList<String>();
						
						for(int i=0;i<list1.size();i++){
							
							ResolveInfo ri=list1.get(i);
							
							String pkg=ri.activityInfo.applicationInfo.packageName;
							
							finallist.add(pkg);
						}
						
						list=finallist;
						
						
					}
				}
				
				// list stays null when spitem is neither AccountWeb nor AccountApp.
				return list;
				
			
				
				
			};

			// Recursive binary search over the inclusive range start..end, returning the matching
			// index or -1. Example: with 5 entries, 0..4 checks index 2; a smaller key recurses
			// into 0..1, a larger one into 3..4.
			private int BinarySearchByPkg(ResolveInfo[] list,int start,int end,String key){
			    
				int Median;
				if(start<0){
					MiscMethods.log("start < 0"); 
					    return -1;  //uřel nad hranicemi pole
					}else if(start > end){
					MiscMethods.log("start > end"); 
					    return -1;  //spektrum je prázdné
					}else
					{
					    Median = (start + end)/2;
					    
					    // Lowercased before comparing, so the array order and the key must both
					    // follow the collator on lowercased package names.
					    String temp=list[Median].activityInfo.applicationInfo.packageName.toLowerCase(Locale.getDefault());
					    
					    int compared=collator.compare(key, temp);
					    
					   if(compared < 0){
					        Median = BinarySearchByPkg(list, start, Median - 1, key);

					        
					    }else if(compared == 0){
					        
					    	
					    	  return Median;
					    	
					    }else if(compared>0){
					        Median = BinarySearchByPkg(list, Median + 1, end, key);

					        
					    }else {
					        MiscMethods.log("Unexpected behavior");
					        return -1;
					    }
					    
					    return Median;
					    
					}

			  };	
			 
			  // Same search as BinarySearchByPkg, but it compares the key with the lowercased
			  // sourceDir of each entry.
			  private int BinarySearchByUrl(ResolveInfo[] list,int start,int end,String key){
				    
					int Median;
					if(start<0){
						MiscMethods.log("start < 0"); 
						    return -1;  //uřel nad hranicemi pole
						}else if(start > end){
						MiscMethods.log("start > end"); 
						    return -1;  //spektrum je prázdné
						}else
						{
						    Median = (start + end)/2;
						    
						    String temp=list[Median].activityInfo.applicationInfo.sourceDir.toLowerCase(Locale.getDefault());
						    
						    int compared=collator.compare(key, temp);
						    
						   if(compared < 0){
						        Median = BinarySearchByUrl(list, start, Median - 1, key);

						        
						    }else if(compared == 0){
						        
						    	
						    	  return Median;
						    	
						    }else if(compared>0){
						        Median = BinarySearchByUrl(list, Median + 1, end, key);

						        
						    }else {
						        MiscMethods.log("Unexpected behavior");
						        return -1;
						    }
						    
						    return Median;
						    
						}

				  };	
			
			
			// Runs on the UI thread. The flag is set only after both collections are refilled, so
			// a reader that sees true finds them complete.
			@Override
			protected void onPostExecute(List<String> list) {
				
				globalFilteredList.clear();
				globalFilteredList.addAll(list);
				globalIconsMap.clear();
				globalIconsMap.putAll(iconsmap);
				ispreloadFilteredList.set(true);
				
			}

			
		
		};
		
		// The custom-tab warm-up below runs straight away on the calling thread, in parallel with
		// the task.
		MiscMethods.executeTask(launchTask, new Void[0]);
		
		
	    // Tabs are warmed when there is no remembered browser, or when the remembered one is among
	    // the packages known to CustomTabsHelper.
	    if(spitem instanceof AccountWeb){
	    	boolean useTabs=false;
	    	SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(this);
	    	if(pref.getBoolean("remember_my_choice",false) == true){
				
	    		 String defBrowserPkg=pref.getString("remember_my_choice_browser",null);
	    		 
	    		 if(Arrays.asList(CustomTabsHelper.getPackages()).contains(defBrowserPkg)){
	    			
	    			
	    			 useTabs=true;
	    		 }
	    		 
				
	    	}else{
	    		
	    		useTabs=true;
	    	}
	    	
	    	if(useTabs){
			
	    	String u=((AccountWeb)spitem).getUrl();
	    	
	    	if(!u.startsWith("http://")&&!u.startsWith("https://"))u="http://"+u;
	    	final String url=u;
	    	
	    	MiscMethods.log("Try preload page, state is "+customTabsSupported);
	    	
	        // Warm-up needs a connected helper; a false result from mayLaunchUrl starts the retry
	        // thread below.
	        if(customTabsSupported&&customTabActivityHelper!=null){
	        	boolean isPreLoaded=customTabActivityHelper.mayLaunchUrl(Uri.parse(url),null,null);
	            
	            MiscMethods.log("#1 Page "+url+" preloading "+" "+isPreLoaded); 
	            if(isPreLoaded==false){
	            new Thread(new Runnable(){

					@Override
					public void run() {
						// Up to ten more attempts 100 ms apart, about one second in all, stopping
						// at the first success.
						for(int i=0;i<10;i++){
						try {
							Thread.sleep(100);
						} catch (Exception e) {
							
							e.printStackTrace();
						}
						boolean isPreLoaded=customTabActivityHelper.mayLaunchUrl(Uri.parse(url),null,null);
			            
			            MiscMethods.log("#2 Page "+url+" preloading "+" "+isPreLoaded);
						
			            if(isPreLoaded){
			            	break;
			            }
			            
			            
				        }
						
					}
	            
	            
	            
	            }).start();
	            
	            }
	       }
	     }
	        
	 }
		
	}

	/**
	 * Cache files are named package-lastUpdateTime.png in the cache directory, so an app update
	 * changes the name and forces a new file. A cache hit is decoded straight from the file. On a
	 * miss, that package's old PNGs are deleted and the icon is loaded, scaled and written out.
	 */
	public Drawable fixDrawableSize(ResolveInfo ri, PackageManager pm) {
		File file=null;
		try {
            PackageInfo pi = pm.getPackageInfo(ri.activityInfo.applicationInfo.packageName, 0);
            String fileName = ri.activityInfo.applicationInfo.packageName + "-" + pi.lastUpdateTime + ".png";
            file = new File(getCacheDir(), fileName);
            
            if(file.exists()) {
                FileInputStream inStream = new FileInputStream(file);
                FileChannel inChannel = inStream.getChannel();
                // The whole file is read into one buffer sized from the channel, with the size
                // cast to int.
                ByteBuffer buffer = ByteBuffer.allocate((int)inChannel.size());
                inChannel.read(buffer);
                buffer.rewind();
                inChannel.close();
                inStream.close();
                byte[] data=buffer.array();
				Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
				return new BitmapDrawable(getResources(), bitmap);
            }else{
            	//delete old pngs on update of version
            	for (File f:getCacheDir().listFiles()) {
					// The "-" in the prefix keeps files of package "com.ab" from being deleted
					// when "com.a" is refreshed.
					if (f.getName().startsWith(ri.activityInfo.applicationInfo.packageName + "-") && f.getName().endsWith(".png")) {
                        f.delete();
                    }
				}
            }
        }catch(Exception e){
        	// Any failure, including an unknown package, falls through to loading the icon
        	// directly, with no cached file.
        	e.printStackTrace();
        }
		
		// Icons that are not BitmapDrawable are returned unscaled and never cached.
		Drawable image=ri.loadIcon(pm);
		if(image != null && image instanceof BitmapDrawable){
            Drawable d = getResources().getDrawable(R.drawable.ic_launcher);

			// The larger of the two ratios is used, so the result covers the launcher icon size in
			// both directions. A 72px launcher icon and a 48x48 icon give 1.5, that is 72x72; a
			// 96x48 icon gives max(0.75, 1.5) = 1.5, that is 144x72.
			float sf = 1.0f;
			int iconSize = Math.max(d.getIntrinsicWidth(), d.getIntrinsicHeight());
			sf = Math.max((float)iconSize /image.getIntrinsicWidth(),
					(float)iconSize / image.getIntrinsicHeight());

        	Bitmap bitmapResized;
        	
            // At scale 1 the original bitmap is cached as-is, and the original drawable is
            // returned.
            if(sf == 1.0f) {
            	try {
                    if(file != null) {
                    	if(file.exists())
                    		file.delete();
						file.createNewFile();
						FileOutputStream outStream = new FileOutputStream(file);
						((BitmapDrawable)image).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, outStream);
						outStream.close();
                        if(file.length() == 0) // an empty file is no usable cache entry
                        	file.delete();
                    }
				} catch (Exception e) {
					e.printStackTrace();
	            }
            } else {
            	// Rounding keeps the scaled size as close as possible to the computed target.
            	int sizeX = Math.round(image.getIntrinsicWidth() * sf);
    			int sizeY = Math.round(image.getIntrinsicHeight() * sf);
    			Bitmap b = ((BitmapDrawable)image).getBitmap();
    			bitmapResized = Bitmap.createScaledBitmap(b, sizeX, sizeY, true);
    			
    			try {

                    if(file != null) {
                    	if(file.exists())
                    		file.delete();
						file.createNewFile();
						FileOutputStream outStream = new FileOutputStream(file);
						bitmapResized.compress(Bitmap.CompressFormat.PNG, 100, outStream);
						outStream.close();
                        if(file.length() == 0) // an empty file is no usable cache entry
                        	file.delete();
                    }
				} catch (Exception e) {
					e.printStackTrace();
	            }				
       			// The caller gets the resized bitmap, the same one just written to the cache file.
       			image = new BitmapDrawable(getResources(),bitmapResized);
        			
            }
        }
		return image;
	}

     String packageToLink(String pkg){
		
		// Pattern.quote is needed because split takes a regular expression, in which an unquoted
		// "." matches any character.
		String[] parts=pkg.split(Pattern.quote("."));
		
		StringBuilder sb=new StringBuilder();
		
		for(int i=parts.length-1;i>=0;i--){
			
			sb.append(parts[i]);
			
			if(i>0)sb.append(".");
			
			
		}
		
		String link="http://"+sb.toString();
		return link;
	}

	/**
	 * Returns true when both hosts end in the same two labels.
	 */
	private boolean prematch(String url1,AccountWeb acc){
		boolean result=false;
		
		try{
		// compare only the last two labels of both hosts
		String roothost1=new URL(url1).getHost().replaceAll(".*\\.(?=.*\\.)", "");
		String roothost2=new URL(acc.getUrl()).getHost().replaceAll(".*\\.(?=.*\\.)", "");
		
		if(roothost2.equals(roothost1)){
			result=true;
		}
		}catch(Exception ex){
		}
		
		return result;
}

}
