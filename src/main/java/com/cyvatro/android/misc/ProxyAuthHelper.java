/*
 * Looks up login and password pairs for the device's current HTTP proxy, stores them, and applies
 * them to outgoing connections. The proxy host and port come from the http.proxyHost and
 * http.proxyPort system properties on API 14 and later, and from android.net.Proxy on older
 * releases. Pairs are kept in the "proxy_list" preferences, under keys built from "host:port".
 * When no pair is stored, proxyAuthDialog asks the user through a blocking dialog. applyTo then
 * installs a default Authenticator and reopens the connection through that proxy.
 */
package com.cyvatro.android.misc;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.mivivio.CallbackResponse;
import com.cyvatro.android.CyvaTroApp;
import com.melritix.viprepasswordvault.R;

import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.OkUrlFactory;

public class ProxyAuthHelper {

	/**
	 * Used to inflate and show the login dialog, so it must be able to host a window.
	 */
	Context context;
	
	public ProxyAuthHelper(Context activity){
		this.context=activity;
	}
	
	/**
	 * Returns {login, password} for the proxy in use, or null when no proxy is set or nothing is
	 * stored for it.
	 */
	public String[] getCurrentProxyAuth(){
		String proxyHost = null;
		int proxyPort = -1;
		// A port of -1 means no proxy was found, and it stays -1 when the host is null.
		if(Build.VERSION.SDK_INT >= 14){
			if(System.getProperty("http.proxyHost")!=null){
				proxyHost = System.getProperty("http.proxyHost");
				proxyPort = Integer.parseInt(System.getProperty("http.proxyPort")); 
			}
		} else {
			if(android.net.Proxy.getHost(CyvaTroApp.getAppContext()) != null){
				proxyHost = android.net.Proxy.getHost(CyvaTroApp.getAppContext());
				proxyPort = android.net.Proxy.getPort(CyvaTroApp.getAppContext());
			}
		}
		if(proxyHost!=null){
			return getSavedAuth(proxyHost, proxyPort);
		} else {
			return null;
		}
	}
	
	/**
	 * Expects in[0] to be the login and in[1] the password; does nothing when no proxy is active.
	 */
	public void setCurrentProxyAuth(String[] in){
		String proxyHost = null;
		int proxyPort = -1;
		if(Build.VERSION.SDK_INT >= 14){
			if(System.getProperty("http.proxyHost")!=null){
				proxyHost = System.getProperty("http.proxyHost");
				proxyPort = Integer.parseInt(System.getProperty("http.proxyPort")); 
			}
		} else {
			if(android.net.Proxy.getHost(CyvaTroApp.getAppContext()) != null){
				proxyHost = android.net.Proxy.getHost(CyvaTroApp.getAppContext());
				proxyPort = android.net.Proxy.getPort(CyvaTroApp.getAppContext());
			}
		}
		if(proxyHost!=null){
			String currentProxy = proxyHost+":"+proxyPort;
			SharedPreferences pref = CyvaTroApp.getAppContext().getSharedPreferences("proxy_list", Context.MODE_PRIVATE);
			byte[] lgn = MiscMethods.getXoredBytes(in[0]);
			byte[] psw = MiscMethods.getXoredBytes(in[1]);
			String login = MiscMethods.bytesToHex(lgn);
			String password = MiscMethods.bytesToHex(psw);
			// Each value is passed through getXoredBytes and then bytesToHex; getSavedAuth
			// reverses this with hexStringToByteArray and getUnxoredString.
			pref.edit().putString(currentProxy+"_login",login).commit();
			pref.edit().putString(currentProxy+"_password",password).commit();
		}
	}
	
	/**
	 * Shared by getCurrentProxyAuth and applyTo, so both read the same keys that the setters
	 * write.
	 */
	private String[] getSavedAuth(String proxyHost, int proxyPort){
		String[] result = null;
		if(proxyHost!=null){
			SharedPreferences pref = CyvaTroApp.getAppContext().getSharedPreferences("proxy_list", Context.MODE_PRIVATE);
			String currentProxy = proxyHost+":"+proxyPort;
			// Only the login key is checked; the password key is then read as written alongside
			// it.
			if(pref.getString(currentProxy+"_login",null)!=null){
				byte[] lgn = MiscMethods.hexStringToByteArray(pref.getString(currentProxy+"_login",null));
				byte[] psw = MiscMethods.hexStringToByteArray(pref.getString(currentProxy+"_password",null));
				String login = MiscMethods.getUnxoredString(lgn);
				String password = MiscMethods.getUnxoredString(psw);
				result = new String[]{login, password};
			}
		}
		return result;
	}
	
	/**
	 * Same as the two-argument form, but no request headers are copied to the reopened connection.
	 */
	public HttpURLConnection applyTo(HttpURLConnection httpclient) throws Exception {
		return applyTo(httpclient, Collections.<String, List<String>>emptyMap());
	}

	/**
	 * A connection that was sent gives no request headers any more, so the caller hands in the
	 * ones it read before sending; they are set on the reopened connection.
	 */
	public HttpURLConnection applyTo(HttpURLConnection httpclient, Map<String, List<String>> headerFields) throws Exception {
		final String proxyHost;
		int proxyPort = -1;
		if(Build.VERSION.SDK_INT >= 14){
			if(System.getProperty("http.proxyHost")!=null){
				proxyHost = System.getProperty("http.proxyHost");
				proxyPort = Integer.parseInt(System.getProperty("http.proxyPort")); 
			} else {
				proxyHost = null;
			}
		} else {
			if(android.net.Proxy.getHost(CyvaTroApp.getAppContext()) != null){
				proxyHost = android.net.Proxy.getHost(CyvaTroApp.getAppContext());
				proxyPort = android.net.Proxy.getPort(CyvaTroApp.getAppContext());
			} else {
				proxyHost = null;
			}
		}
		
		if(proxyHost!=null){
			// Without a stored pair the connection is returned untouched, even when a proxy is
			// set.
			final String[] userdata = getSavedAuth(proxyHost, proxyPort);
			if(userdata!=null){
				Authenticator auth = new Authenticator(){
		            @Override
		            public PasswordAuthentication getPasswordAuthentication(){
		                return new PasswordAuthentication(
		                	userdata[0], userdata[1].toCharArray()
		                );
		            }
		        };
		        // setDefault replaces the Authenticator for the whole process, so every later
		        // request that asks for credentials receives this pair.
		        Authenticator.setDefault(auth);
				// Reopen the connection through the proxy, carrying over method, timeout and headers
				URL url = httpclient.getURL();
				Proxy proxy = new Proxy(Proxy.Type.HTTP,new InetSocketAddress(proxyHost, proxyPort));
				OkUrlFactory factory = OkUrlFactory.getFactory();
				// When no factory is available, the original connection is returned after the
				// Authenticator has been installed.
				if(factory!=null){
					// The method and timeout are read before the variable is reassigned to the new
					// connection.
					String oldRequestMethod = httpclient.getRequestMethod();
					int timeout = httpclient.getConnectTimeout();
					httpclient = factory.open(url,proxy);
					httpclient.setConnectTimeout(timeout);
					// Only the first value of each header is carried over, and null or empty names
					// are skipped.
					for(Map.Entry<String,List<String>> entry : headerFields.entrySet()){
						if(!TextUtils.isEmpty(entry.getKey()))
						httpclient.setRequestProperty(entry.getKey(),entry.getValue().get(0));
					}
					httpclient.setRequestMethod(oldRequestMethod);
				}
			}
		}
		return httpclient;		
	}
	
	
	/**
	 * Bound to the Looper of the thread that constructs this helper, which is where the dialog
	 * runs.
	 */
	Handler handler = new Handler();
	
	/**
	 * Makes sure a pair is stored for the current proxy, asking the user when none exists; returns
	 * false if any step throws.
	 */
	public boolean proxyAuthDialog(int counter) {
		String proxyHost = null;
		int proxyPort = -1;
		try{
			if(Build.VERSION.SDK_INT >= 14){
				if(System.getProperty("http.proxyHost")!=null){
					proxyHost = System.getProperty("http.proxyHost");
					proxyPort = Integer.parseInt(System.getProperty("http.proxyPort")); 
				}
			} else {
				if(android.net.Proxy.getHost(CyvaTroApp.getAppContext()) != null){
					proxyHost = android.net.Proxy.getHost(CyvaTroApp.getAppContext());
					proxyPort = android.net.Proxy.getPort(CyvaTroApp.getAppContext());
				}
			}
			String currentProxy = proxyHost+":"+proxyPort;
			SharedPreferences pref = CyvaTroApp.getAppContext().getSharedPreferences("proxy_list", Context.MODE_PRIVATE);
			CallbackResponse obj = new CallbackResponse();
			// A counter of 1 or more forces the dialog again, so a stored pair that did not work
			// can be replaced.
			if(pref.getString(currentProxy+"_login",null)==null || counter >= 1){
				ProxyAuthDialog(proxyHost, proxyPort, obj);
				byte[] lgn = MiscMethods.getXoredBytes(obj.getMess());
				byte[] psw = MiscMethods.getXoredBytes((String)obj.getObject());
				String login = MiscMethods.bytesToHex(lgn);
				String password = MiscMethods.bytesToHex(psw);
				pref.edit().putString(currentProxy+"_login",login).commit();
				pref.edit().putString(currentProxy+"_password",password).commit();
			} else {
				byte[] lgn = MiscMethods.hexStringToByteArray(pref.getString(currentProxy+"_login",null));
				byte[] psw = MiscMethods.hexStringToByteArray(pref.getString(currentProxy+"_password",null));
				String login = MiscMethods.getUnxoredString(lgn);
				String password = MiscMethods.getUnxoredString(psw);
				obj.setMess(login);
				obj.setObject(password);
			}
		} catch (Throwable ex){
			ex.printStackTrace();
			return false;
		}
		return true;
	}
	
		
	/**
	 * Shows the login dialog on the handler's thread and waits for it, then writes the login to
	 * obj's message and the password to obj's object.
	 */
	public void ProxyAuthDialog(final String proxyHost, final int proxyPort, final CallbackResponse obj){
		// mySet is the flag the waiting thread polls; loginWrap and passwordWrap carry the typed
		// values back from the click handler.
		final MiscMethods.SimpleWrap<Boolean> mySet = new MiscMethods.SimpleWrap<Boolean>(false);
		final MiscMethods.SimpleWrap<String> loginWrap = new MiscMethods.SimpleWrap<String>(null);
		final MiscMethods.SimpleWrap<String> passwordWrap = new MiscMethods.SimpleWrap<String>(null);
		
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				try{
					final View view = LayoutInflater.from(context).inflate(R.layout.login_dialog, null);
	
					final EditText userEdit = (EditText) view
							.findViewById(R.id.usernameEditText);
	
					final EditText passEdit = (EditText) view
							.findViewById(R.id.passwordEditText);
	
					final SPDialog alert = new SPDialog(context);
					// A plain Context cannot host an ordinary dialog window, so the window is
					// given the system alert type instead.
					if(!(context instanceof Activity)){
						alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					}
					alert.setCancelable(false);
					// The dialog stays open until the login button is pressed, because cancelling,
					// touches outside it and button clicks alone do not close it.
					alert.setDismissOnClick(false);
					alert.setCanceledOnTouchOutside(false);
					alert.setTitle(context.getString(R.string.auth_required));
					alert.setMessage(context.getString(R.string.proxy_auth_required,proxyHost));
	
					alert.setPositiveButton(
						context.getString(R.string.login),
						new View.OnClickListener() {
	
							@Override
							public void onClick(View v) {
								loginWrap.setValue(userEdit
										.getText().toString());
								passwordWrap.setValue(passEdit.getText()
										.toString());
								mySet.setValue(true);
								alert.dismiss();
							}
						}
					);
	
					alert.addWidgetView(view);
					
					alert.show();
				} catch(Throwable ex){
					// Releases the waiting thread when the dialog cannot be built; both values
					// then stay null.
					mySet.setValue(true);
					ex.printStackTrace();
				}
			}
		};
		// The caller must be on a different thread from the handler's Looper, or the loop below
		// would block the very thread that has to run r.
		handler.postAtFrontOfQueue(r);
		// Block the calling thread until the dialog has been answered
		while (!mySet.getValue()) {
			try{
				// Checks the flag every 250 ms.
				Thread.sleep(250);	
			} catch (InterruptedException e) {
				// An interrupt is only logged, and waiting goes on.
				e.printStackTrace();
			}
		}
		handler.removeCallbacks(r);
		obj.setMess(loginWrap.getValue());
		obj.setObject(passwordWrap.getValue());
	}
}
