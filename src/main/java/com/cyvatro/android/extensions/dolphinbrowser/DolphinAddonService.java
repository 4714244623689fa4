/*
 * Connects this app's autofill scripts to the Dolphin browser as an add-on service. When a browser
 * connects, the service adds a button to the add-on bar, keeps the browser and registers a page
 * listener. On each page start the listener enables JavaScript and exposes mJsInterface. Shortly
 * after the page finishes, it injects one combined script chosen by the page's host and path. Page
 * calls come back through invoke, which works on the main thread: it checks overlay permission, a
 * whitelist, an enable setting and the PIN lock, then forwards the call to JSInterface.
 * JSInterface reaches the current tab through jshandler, which relies on currentBrowser.
 */
package com.cyvatro.android.extensions.dolphinbrowser;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.RemoteException;
import android.view.WindowManager;

import com.dolphin.browser.addons.AddonService;
import com.dolphin.browser.addons.Browser;
import com.dolphin.browser.addons.IHttpAuthHandler;
import com.dolphin.browser.addons.IJavascriptInterface;
import com.dolphin.browser.addons.ITab;
import com.dolphin.browser.addons.IWebView;
import com.dolphin.browser.addons.OnClickListener;
import com.dolphin.browser.addons.WebViews;
import com.cyvatro.android.JSInterface;
import com.cyvatro.android.PINProtection;
import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.activity.WebActivity;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.QuickAccessService;
import com.cyvatro.android.misc.SPDialog;
import com.melritix.viprepasswordvault.R;

import java.net.URL;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONArray;

@SuppressLint("SetJavaScriptEnabled")
public class DolphinAddonService extends AddonService implements CyvaTroConstants {
	
	/**
	 * Page scripts reach the bridge under this global name, so the injected JavaScript must use
	 * the same string.
	 */
	public static final String JSINTERFACE_NAME = "StickyInterfaceForDolphin";
	
	
	/**
	 * Set last in onBrowserConnected and cleared in onBrowserDisconnected; every jshandler method
	 * checks it first.
	 */
	Browser currentBrowser;
	
	
		
	/**
	 * Created on the first onPageFinished and reused for all later pages and calls.
	 */
	JSInterface js;
	/**
	 * Bound to the app's main looper, so everything posted here runs on the UI thread, including
	 * the injection and invoke work.
	 */
	public Handler handler = new Handler(CyvaTroApp.getAppContext().getMainLooper());
	
	SharedPreferences pref = null;
	
	/**
	 * Each method walks browser, then current tab, then web view. If any link is null, the thrown
	 * exception is only printed, so calls do nothing or return null.
	 */
	JSInterface.JSResponseHandler jshandler = new JSInterface.JSResponseHandler() {
		
		@Override
		public void inject(final String js, long delayMiliseconds) {
			
			
			// The tab is looked up when the runnable runs, not when inject is called, so the code
			// goes to whichever tab is current after the delay.
			DolphinAddonService.this.handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {

					try {
						if (currentBrowser == null) {
							throw new Exception("Current browser is null");
						}
						
						ITab tab = currentBrowser.tabs.getCurrent();
						if (tab == null) {
							throw new Exception("Tab is null");
						}
						
						IWebView webview = tab.getWebView();
						if (webview == null) {
							throw new Exception("WebView is null");
						}
						
						webview.loadUrl(js);
						
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			},delayMiliseconds);
			
		}
		
		@Override
		public void inject(String js) {
			
			try {
				if (currentBrowser == null) {
					throw new Exception("Current browser is null");
				}
				
				ITab tab = currentBrowser.tabs.getCurrent();
				if (tab == null) {
					throw new Exception("Tab is null");
				}
				
				IWebView webview = tab.getWebView();
				if (webview == null) {
					throw new Exception("WebView is null");
				}
				
				webview.loadUrl(js);
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
		}
		
		// Returns null when there is no browser, tab or web view; the URL checks in invoke receive
		// this value.
		@Override
		public String getUrl() {
			
			String retval = null;
			try {
				if (currentBrowser == null) {
					throw new Exception("Current browser is null");
				}
				
				ITab tab = currentBrowser.tabs.getCurrent();
				if (tab == null) {
					throw new Exception("Tab is null");
				}
				
				IWebView webview = tab.getWebView();
				if (webview == null) {
					throw new Exception("WebView is null");
				}
				
				retval = webview.getUrl();
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return retval;
		}
		
		@Override
		public String getTitle() {
			
			String retval = null;
			try {
				if (currentBrowser == null) {
					throw new Exception("Current browser is null");
				}
				
				ITab tab = currentBrowser.tabs.getCurrent();
				if (tab == null) {
					throw new Exception("Tab is null");
				}
				
				IWebView webview = tab.getWebView();
				if (webview == null) {
					throw new Exception("WebView is null");
				}
				
				retval = webview.getTitle();
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return retval;
		}
		
		@Override
		public Bitmap getFavicon() {
			Bitmap retval = null;
			try {
				if (currentBrowser == null) {
					throw new Exception("Current browser is null");
				}
				
				ITab tab = currentBrowser.tabs.getCurrent();
				if (tab == null) {
					throw new Exception("Tab is null");
				}
				
				IWebView webview = tab.getWebView();
				if (webview == null) {
					throw new Exception("WebView is null");
				}
				
				retval = webview.getFavicon();
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return retval;
		}
	};
	@Override
	protected void onBrowserDisconnected(Browser browser) {
		// Until the next connect, jshandler calls fail quietly because of the null check.
		currentBrowser = null;
	}
	
	/**
	 * Volatile because a background thread writes it and the main-thread stickyStartCallback reads
	 * it.
	 */
	static volatile String LIB_DOLPHIN_JS;
    static {
		// The static block runs once per class load. The file read happens on a new thread, and
		// WebActivity.LIB_JS is loaded first when it is still null.
		if (LIB_DOLPHIN_JS == null) {
	        new Thread() {
	           @Override
	           public void run() {
	              if (WebActivity.LIB_JS == null) 
	            	  WebActivity.preLoadJS(CyvaTroApp.getAppContext());
	              
	              LIB_DOLPHIN_JS = WebActivity.getAutoFillFileAsText(CyvaTroApp.getAppContext(), "lib_dolphin.js");
	           }
	        }.start();
		}
    }
   
    /**
     * Holds the pending injection runnable; it is set back to null after a successful injection.
     */
    private Runnable stickyStartCallback = null;           
    // Orders the more specific host or path first, so firstKey() is the best match
    final TreeMap<String,String> matchingScripts = new TreeMap<String,String>(new Comparator<String>() {
            Collator collator = Collator.getInstance(Locale.US);

			// A host that ends with the other sorts first, so "mail.example.com" against
			// "example.com" gives -1. Hosts where neither ends with the other give 0.
			private int compareHosts(URL u1, URL u2) {
				
				String h1 = u1.getHost(); String h2 = u2.getHost();
				if (collator.compare(h1,h2)==0) return 0;
				
				if (h1.endsWith(h2)) {
					return -1;
				} else if (h2.endsWith(h1)) {
					return 1;
				}
				
				return 0;
			}
            
			// A path that starts with the other sorts first, so "/a/b" against "/a" gives -1;
			// unrelated paths give 0.
			private int comparePaths(URL u1, URL u2) {
				String p1 = u1.getPath(); String p2 = u2.getPath();
				if (collator.compare(p1,p2)==0) return 0;
				if (p1.startsWith(p2)) {
					return -1;
				} else if (p2.startsWith(p1)) {
					return 1;
				} 
				return 0;
			}

			// Identical strings give 0 before any URL check. Otherwise the hosts decide, then the
			// paths. Unrelated or unparsable keys give 0, and TreeMap treats them as the same key:
			// put keeps the existing key and replaces its script.
			@Override
            public int compare(String o1, String o2) {
                    
                    try {
                            URL u1 = new URL(o1);
                            URL u2 = new URL(o2);                            
                            int collatorResult = collator.compare(o1, o2);
                            if (collatorResult != 0) {
                            	int pathCompare = compareHosts(u1, u2);
                            	if (pathCompare != 0) return pathCompare;
                            	
                            	pathCompare = comparePaths(u1, u2);
                            	if (pathCompare != 0) return pathCompare;
                            	
                                    
                            }
                            return 0;
                            
                            
                    } catch (Exception ex) {
                           ex.printStackTrace();
                            return 0;
                    }
            }
   }
);        
	WebViews.PageListener pagelistener = new WebViews.PageListener() {
		
		@Override
		public void onPageStarted(IWebView webview, String url) {
			try {
				// Done on every page start so the bridge is in place before the scripts injected
				// after onPageFinished call it.
				webview.getWebSettings().setJavaScriptEnabled(true);
				webview.addJavascriptInterface(mJsInterface, JSINTERFACE_NAME);
				
			} catch (Exception ex) {
				
				ex.printStackTrace();
			}
		}
		
		@Override
		public void onReceiveTitle(IWebView webview, String url) {
			
		}
		
		@Override
		public boolean onReceivedHttpAuthRequest(IWebView webview, IHttpAuthHandler handler,
				String url, String realm) {
			
			// Handles no auth request itself and leaves the handler untouched.
			return false;
		}
		
		@Override
		public void onPageFinished(final IWebView view, String url) {
			if (js == null) js = new JSInterface(getApplicationContext(), jshandler, true);
			
				try {
					// Posted 300 ms after the page finishes. It reposts itself every 100 ms until
					// LIB_DOLPHIN_JS is set, then injects once.
					stickyStartCallback = new Runnable() {
                		@Override
                		public void run() {
                	            // Wait until the background thread has loaded lib_dolphin.js
                	            if (LIB_DOLPHIN_JS == null) {
                	            	if (LIB_DOLPHIN_JS == null) {
                	            		DolphinAddonService.this.handler.postDelayed(this, 100); return;
                	            	}
                	            	
                	            }
                	            URL actualUrl; 
                	        	// Fallback script used when no DOMAIN_SCRIPTS entry matches the
                	        	// page.
                	        	String mainJs = "lib_generic.js";
                	            try {
                	            	// Cleared on each run so matches from an earlier page don't
                	            	// carry over.
                	            	matchingScripts.clear();
                	            	actualUrl = new URL(view.getUrl());
                	            	for (String domain : WebActivity.DOMAIN_SCRIPTS.keySet()) {
                	            		String u = domain;
                	            		if (!u.startsWith("http://") && !u.startsWith("https://")) u = "http://"+u;
                	            		URL url2 = new URL(u);
                	            		// An entry matches when MiscMethods.isDomainOrSubdomain
                	            		// accepts the page host against the entry host and the
                	            		// page path starts with the entry path. For example, an
                	            		// entry path "/login" fits a page path "/login/form".
                	            		if (MiscMethods.isDomainOrSubdomain(actualUrl.getHost(), url2.getHost()) && 
                	            				actualUrl.getPath().startsWith(url2.getPath())) {
                	            			String script = WebActivity.DOMAIN_SCRIPTS.get(domain); 
                	            			matchingScripts.put(u,script);
                	            		}
                	            	}
                    	        	
                    	        	if (!matchingScripts.isEmpty()) mainJs = matchingScripts.get(matchingScripts.firstKey());
                    	        	
    								// All parts go into a single javascript: URL in this order:
    								// libraries, the logo variable, the site script, LIB_JS, and
    								// the stickyStart call last, after the definitions before it.
    								view.loadUrl("javascript:"+LIB_DOLPHIN_JS+"\n "+
    										WebActivity.LIB_CALLBACK_JS+"\n "  +
    										"var logo=\"data:image/png;base64,"+getString(R.string.autofill_icon_50x50_base64)+"\";\n "+
    										WebActivity.getAutoFillFileAsText(getApplicationContext(), mainJs)+"\n " +		
    										WebActivity.LIB_JS+"\n "+
                	            			"stickyStart(\"\", \"\", \"false\");"); 
    								stickyStartCallback = null;	
    							} catch (Exception e) {
    								e.printStackTrace();
    							}
                	        }
                	};
                	handler.postDelayed(stickyStartCallback, 300);
					
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			
			
		}
	};
	
	/**
	 * Method name and fixed JSON of the call that started the lock screen. Only the latest call is
	 * kept, and the unlock listener replays it.
	 */
	private Object[] lastmsg = null;
	
	/**
	 * Page-facing bridge. invoke returns "OK" at once and does the real work later on the main
	 * thread, so the result says nothing about the outcome.
	 */
	private IJavascriptInterface mJsInterface = new IJavascriptInterface.Stub() {
		
		private static final String METHOD_GET_NAME = "getValue";
	    private static final String METHOD_SAVE_DATA = "saveData";
	    private static final String SAVE_REGISTRATION = "saveRegistration";
	    private static final String GET_PASSWORD = "getPwd";
	    private static final String HAS_STARTED = "hasStarted";
	    private static final String LOG = "log";
	    private static final String ALERT = "alert";
	    // Updated only after the lock check passes; used to drop a saveData that follows getValue
	    // while locked.
	    String lastMethod = "";
	    // Whitelist of accepted method names, matched ignoring case; the dispatch below compares
	    // with equals.
	    final String [] allmethods = {METHOD_GET_NAME, METHOD_SAVE_DATA, SAVE_REGISTRATION, GET_PASSWORD, HAS_STARTED, LOG, ALERT};
		
	    // Turns a JSON array sent as a quoted string into the array itself, so "[\"a\"]" in quotes
	    // becomes ["a"]. The replace calls act on every occurrence, not only the ends.
	    private String fixJsonArrayAsString(String json) {
	    	if ((json.startsWith("\"["))&&(json.endsWith("]\""))) {
	    		json = json.replace("\"[", "[");
	    		json = json.replace("]\"", "]");
	    		json = json.replace("\\\"", "\"");
	    	}
	    	return json;
	    }
		
		@Override
		public String invoke(final String method, final String args) throws RemoteException {
			
			MiscMethods.log(method+" "+args);
			// Jumps ahead of pending main-thread messages so page calls are handled before queued
			// injection work.
			DolphinAddonService.this.handler.postAtFrontOfQueue(new Runnable() {

	            @Override
	          public void run() {

	        	  // Without overlay permission the call is dropped after the permission request,
	        	  // not saved for replay. If the request throws, its message is shown as a toast.
	        	  if (!QuickAccessService.allowedOverlayPermission(getApplicationContext())) {
	        		  try {
	        			QuickAccessService.handleOverlayPermission(getApplicationContext());
	        			return;
	        		  } catch (Throwable ex) {
	        			  ex.printStackTrace();
	        			  MiscMethods.showToast(getApplicationContext(), ex.getMessage(), true);
	        		  }
	        	  } else {
	        		  try {
	        			boolean isCorrectMethod = false;
	        			for (String m : allmethods) {
	        				if (m.equalsIgnoreCase(method)) {
	            				isCorrectMethod = true;
	            				break;
	            			}
	        			}
	        			
	        			if (!isCorrectMethod) return;
	        			
	        			String json = fixJsonArrayAsString(args);
	        			
	        			// alert and log only write the arguments to the log.
	        			if ((ALERT.equals(method))||(LOG.equals(method))) {
	        				MiscMethods.log(json);
	        				return;
	        			}
	        			
	        			if (method.equals(HAS_STARTED)) {
	        				js.hasStarted();
	        				return;
	        			}
	        			

	      			   if (pref == null) pref = getApplicationContext().getSharedPreferences(
	  						"sticky_password_settings", 0);
	      			   // Defaults to false, so the add-on does nothing until the setting is turned
	      			   // on; a toast tells the user to enable it.
	      			   if(!pref.getBoolean("enable_dolphin", false)){
	      				MiscMethods.showToast(getApplicationContext(), 
	      						getString(R.string.enable_addon_msg, getString(R.string.app_name)), false);
	      				return;
	      			   }


	      			 // Counts as unlocked when the PIN session is open or this class holds an
	      			 // access grant.
	      			 boolean isUnLocked = (PINProtection.isUnLocked()||PINProtection.isAllowAccess(DolphinAddonService.class.getName()));
	        		  if (!isUnLocked){
	        			  // While locked, a saveData that right after a getValue is dropped
	        			  // without prompting.
	        			  if (method.equals(METHOD_SAVE_DATA) && (lastMethod.equals(METHOD_GET_NAME)))
	        				  {
	        				  	return;
	        				  }
	        			  lastmsg = new Object[] {method, json};
	      				unlock();
	      				return;
	        		  }  
	        		  
	        		  lastMethod = method;
	        		  
	        		  // This local array shadows the invoke parameter of the same name; a missing
	        		  // element makes getString throw, and the catch below prints it.
	        		  JSONArray args = new JSONArray(json);
	        		  
	        		  // A class grant that doesn't cover the current page URL is revoked and the
	        		  // call is dropped.
	        		  if (!PINProtection.isUnLocked() && PINProtection.isAllowAccess(DolphinAddonService.class.getName()) && !PINProtection.isAllowForUrl(DolphinAddonService.class.getName(), jshandler.getUrl())) {
	        			  PINProtection.disallowAccess(DolphinAddonService.class.getName());
	        			  return;
	        		  } 
    			  	  // A grant that covers this URL is used up by this one call.
    			  	  if (PINProtection.isAllowForUrl(DolphinAddonService.class.getName(), jshandler.getUrl())) {
    		    			  PINProtection.disallowAccess(DolphinAddonService.class.getName());
    		    	  }
	        		  // getPwd takes one argument, saveRegistration two, getValue four and
	        		  // saveData three. Each branch refreshes PIN state before calling
	        		  // JSInterface.
	        		  if (method.equals(GET_PASSWORD)) {
	        			  	PINProtection.updateState();
	        				js.getPwd(args.getString(0));
	        		  }
    			  	  if (method.equals(SAVE_REGISTRATION)) {
    			  		PINProtection.updateState();
    			  		js.saveRegistration(args.getString(0), args.getString(1));
    	        		  
    	        	  } else if (method.equals(METHOD_GET_NAME)) {
    	        		  PINProtection.updateState();
    	        		  js.getValue(args.getString(0), args.getString(1), args.getString(2), args.getString(3));
    	        		  
    	        	  } else
    	        	  if (method.equals(METHOD_SAVE_DATA)) {
    	        		  PINProtection.updateState();
    	        		  js.saveData(args.getString(0), args.getString(1), args.getString(2));
    	        	  } 
        		  } catch (Exception e) {
        			  e.printStackTrace();
        		  }
	          } 
	          }
	        });
			return "OK";
		}
	};
	
	/**
	 * Opens the lock screen and registers a one-shot listener; both outcomes clear it.
	 */
	private void unlock() {
		try {
			PINProtection.startLockScreen(getApplicationContext());
			PINProtection.setUnlockListener(new PINProtection.UnlockListener() {
				
				@Override
				public void unlocked() {
					try {
						// The replay goes back through invoke, so every check runs again, and the
						// lock check now passes.
						if (lastmsg!=null) mJsInterface.invoke((String)lastmsg[0], (String)lastmsg[1]);
						lastmsg = null;
					} catch (Exception ex) {
						ex.printStackTrace();	
					}
					PINProtection.setUnlockListener(null);
					
				}
				
				@Override
				public void failed() {
					PINProtection.setUnlockListener(null);
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * currentBrowser is assigned last, so if an earlier step throws, the browser stays unset and
	 * the page listener may not be registered.
	 */
	@Override
	protected void onBrowserConnected(final Browser browser) {
		
		try {
			browser.addonBarAction.setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
			browser.addonBarAction.setTitle(getString(R.string.app_name));
			browser.addonBarAction.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(Browser browser) {
					DolphinAddonService.this.handler.postAtFrontOfQueue(new Runnable() {
						@Override
						public void run() {
							SPDialog spdlg = new SPDialog(getApplicationContext());
							// A system-alert window type lets the dialog show from a service
							// context that has no activity window.
							spdlg.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
							spdlg.setStyle(SPDialog.STYLE_INFO);
							spdlg.setTitle(getString(R.string.dolphin_browser));
							spdlg.setMessage(getString(R.string.you_can_start_using_sp, getString(R.string.app_name)));
							spdlg.show();
						}
					});
				}
			});
			
			browser.addonBarAction.show();
			browser.webViews.addPageListener(pagelistener);
			currentBrowser = browser;
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
}
