/*
 * Finds peer devices on local Wi-Fi whose stickyID (an MD5 of the credentials from
 * GetAuthCredentials) matches this device's, and keeps a table of those found. getInstance builds
 * the singleton, starts the UDP server and, for each local IPv4 address, a SocketServer that joins
 * the static list ss after a connect probe. A connectivity receiver rebuilds these servers on each
 * network change and uses generation to discard servers started for an older network.
 * startDiscovery sends a query listing the local servers; parseQuery answers each listed address,
 * and parseResponse probes each address in a response. Reachable peers reach onFound, which
 * records them and tells the BacklogListener.
 */
package com.cyvatro.localsync.discovery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mivivio.CallbackResponse;
import com.mivivio.SPC_RETVAL;
import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.misc.SPDialog;
import com.cyvatro.android.spc.MySPCManager;
import com.melritix.viprepasswordvault.R;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import net.ontopia.utils.spfork.HashMap;

public class Discovery {
	/**
	 * Created by the first getInstance call; later calls return this same object.
	 */
	static Discovery discovery = null;
	public interface BacklogListener {
		void onFound(String uid, String name, String ServerIP , int port);
		void onFinish();
	}
	final boolean	DEBUG = false ;
	public static final String REQUEST = "SPDISCOVERYREQ";
	public static final String RESPONSE = "SPDISCOVERYRESP";
	public static final int PORT = 32100;
	public static final int TIMEOUT = 5000;
	BacklogListener listener = null;
	/**
	 * Maps lower-cased OS names from responses to the codes that getIconByUid turns into
	 * drawables; for example "Windows" lower-cased maps to 1.
	 */
	private HashMap<String, Integer> iconset = new HashMap<String, Integer>();
	private boolean _visible = true;
	/**
	 * These three tables are filled together in onFound and cleared together in startDiscovery:
	 * uid to "ip=port", display name to uid, and uid to icon code.
	 */
	private HashMap<String, String> setUidAndIp = new HashMap<String, String>();
	private HashMap<String, String> setNameAndUid = new HashMap<String, String>();
	private HashMap<String, Integer> setUidAndIcon = new HashMap<String, Integer>();
	NetworkInfo networkInfo;
	BroadcastReceiver receiverTypeConnection;

	SPDialog dialog = null;
	private String _uid = null;
	private String _name = null;
	private String _stickyid = null;

	static UDPServer udpserver = new UDPServer();
	
	public interface ConnectionWatcherListener {
		void ConnectionSwitched();
	}

	/**
	 * Holds the local servers that passed the connect probe. Their addresses are listed in every
	 * query and response, and when the list is empty no query or response is built.
	 */
	static List<SocketServer> ss = new CopyOnWriteArrayList<SocketServer>();
	/**
	 * Incremented under the ss lock on each connection switch. A startup thread adds its server
	 * only if the value it captured still matches; otherwise it shuts the server down.
	 */
	static volatile int generation = 0;
	
	private Discovery() {
		iconset.clear();
		iconset.put("Unknown".toLowerCase(Locale.getDefault()), 0);
		iconset.put("Windows".toLowerCase(Locale.getDefault()), 1);
		iconset.put("Android".toLowerCase(Locale.getDefault()), 2);
		iconset.put("iOS".toLowerCase(Locale.getDefault()), 3);
		iconset.put("OSX".toLowerCase(Locale.getDefault()), 4);
		iconset.put("Linux".toLowerCase(Locale.getDefault()), 5);
    }

	public void logging(Throwable e) {
	}
	
	public void show(final String msg) {
		MiscMethods.log(msg);
	}

	/**
	 * Returns the unknown icon for a uid never passed to onFound and for any code outside 0 to 5.
	 */
	public int getIconByUid(String uid) {
		if (setUidAndIcon.containsKey(uid)) {
			switch (setUidAndIcon.get(uid)) {
				case 0: return R.drawable.unknown;
				case 1: return R.drawable.windows;
				case 2: return R.drawable.android;
				case 3: return R.drawable.ios;
				case 4: return R.drawable.osx;
				case 5: return R.drawable.linux;
				default: return R.drawable.unknown;
			}
		}
		return R.drawable.unknown;
	}
	
	/**
	 * Stores the current active network first, so a later broadcast reporting that same state does
	 * not count as a switch.
	 */
	private void attachWatcher() { 
        ConnectivityManager conman = (ConnectivityManager) CyvaTroApp.getAppContext().getSystemService(CyvaTroApp.CONNECTIVITY_SERVICE);
        networkInfo = conman.getActiveNetworkInfo();

		startWatch(CyvaTroApp.getAppContext(), new ConnectionWatcherListener() {
			@Override
			public void ConnectionSwitched() {
				if (udpserver.isActive) {
					udpserver.stop_UDP_Server();
				}
				// Incrementing generation and clearing ss under one lock makes threads still
				// starting servers for the old network see a mismatch, so they drop their server
				// instead of adding it.
				final int gen;
				synchronized (ss) {
					gen = ++generation;
					for (SocketServer ssr : ss) {
						ssr.shutdownServer();
					}
					ss.clear();
				}
				// Servers are rebuilt only on a connected Wi-Fi network; otherwise ss stays empty.
				if (MiscMethods.isConnection(CyvaTroApp.getAppContext()) && MiscMethods.isWiFi(CyvaTroApp.getAppContext())) {
					if (!udpserver.isActive)
						udpserver.runUdpServer();
					
					String[] ips = getIpAddress();
					for (final String ip : ips) {
						try {
							// Each address gets its own thread, so a slow bind on one interface
							// does not hold up the others.
							Thread thr = new Thread(new Runnable() {
								public void run() {
									try {
										SocketServer ssr = new SocketServer();
										ssr.init(ip);
										// the server is started asynchronously; wait until it is bound
										if ( ssr.getServerIP()== null ) {
											while (ssr.getServerIP() == null) {
												Thread.sleep(50);
											}
										}
										// Opening and closing a connection checks that the new
										// server accepts connections. If this throws, the add is
										// skipped, so only reachable servers enter ss.
										Socket s = new Socket(ssr.getServerIP(), ssr.getServerPort(), true);
										s.setSoTimeout(TIMEOUT);
										s.setReuseAddress(true);
										s.close();
										synchronized (ss) {
											if (gen == generation) ss.add(ssr); else ssr.shutdownServer();
										}
									} catch (Throwable e) {
										e.printStackTrace();
									}
								}
							});
							thr.start();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}
	
	static public Discovery getInstance() {
		if (discovery == null) {
			discovery = new Discovery();
			// Capturing generation before the threads start means a connection switch during
			// startup causes these servers to be discarded.
			final int gen = generation;
			if (MiscMethods.isConnection(CyvaTroApp.getAppContext()) && MiscMethods.isWiFi(CyvaTroApp.getAppContext())) {
				if (!udpserver.isActive)
					udpserver.runUdpServer();
				
				String[] ips = getIpAddress();
				for (final String ip : ips) {
					try {
						Thread thr = new Thread(new Runnable() {
							public void run() {
								try {
									SocketServer ssr = new SocketServer();
									ssr.init(ip);
									if ( ssr.getServerIP()== null ) {
										while (ssr.getServerIP() == null) {
											Thread.sleep(50);
										}
									}
									Socket s = new Socket(ssr.getServerIP(), ssr.getServerPort(), true);
									s.setSoTimeout(TIMEOUT);
									s.setReuseAddress(true);
									s.close();
									synchronized (ss) {
										if (gen == generation) ss.add(ssr); else ssr.shutdownServer();
									}
								} catch (Throwable e) {
									e.printStackTrace();
								}
							}
						});
						thr.start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			discovery.attachWatcher();
		}
		return discovery;
	}

	/**
	 * Collects the text form of every non-loopback IPv4 address on all interfaces. If enumeration
	 * fails, the error is printed and the addresses gathered so far are returned, which may be an
	 * empty array.
	 */
	public static String[] getIpAddress() {
		ArrayList<String> vc = new ArrayList<String>();
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						vc.add(inetAddress.getHostAddress().toString());
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return vc.toArray(new String[vc.size()]);
	}

	public boolean isAlreadyFound(String uid) {
		return setUidAndIp.containsKey(uid);
	}
	
	public String getIPByDeviceID(String uid) {
		return setUidAndIp.get(uid);
	}
	
	/**
	 * Names are keys, so when two peers share a name only the uid recorded last is kept.
	 */
	public String getDeviceIDByName(String name) {
		return discovery.setNameAndUid.get(name);
	}
	
	public  boolean isDeviceListEmpty() {
		return discovery.setNameAndUid.isEmpty();
	}
	
	/**
	 * Skips this device's own uid and any uid already recorded, so each peer is reported at most
	 * once per discovery round. The address is stored as "ip=port".
	 */
	public void onFound(String uid, String name, int iconset, String ServerIP, int  port) {
		if (!uid.equals(getUid()) && !setUidAndIp.containsKey(uid)) {
			setUidAndIp.put(uid, ServerIP + "=" + port);
			setNameAndUid.put(name , uid);
			setUidAndIcon.put(uid, iconset);
			if (listener != null)
				listener.onFound(uid, name, ServerIP, port);
		}
	}

	public void setBacklogListener(BacklogListener l) {
		listener = l;
	}

	public void removeBacklogListener() {
		listener = null;
	}

	public BacklogListener getBacklogListener() {
		return listener;
	}
	
	public void setVisible() {
		_visible = true;
	}
	public void setInvisible() {
		_visible = false;
	}
	public boolean getVisible() {
		return _visible;
	}
	
	public void hideDialogIfNeed() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	/**
	 * Clears earlier results, sends one query, and after TIMEOUT (5000 ms) calls onFinish once
	 * from a timer thread. If no query can be built because there are no local servers, onFinish
	 * is called at once.
	 */
	public void startDiscovery(SPDialog dialog) {
		this.dialog = dialog;
		setUidAndIp.clear();
		setNameAndUid.clear();
		setUidAndIcon.clear();
		if ( preparateQuery() != null ) {
			new UDPClient().UdpSend(preparateQuery());
			final Timer u1 = new Timer();	u1.schedule(new TimerTask() {
				public void run() {
					u1.cancel();
					if (listener != null) {
						listener.onFinish();
					}
				}
			}, TIMEOUT );
	    } else { 
			if (listener != null) { listener.onFinish();}
	    }
	}
	
	/**
	 * The lines are, in order: RESPONSE, stickyID, the asking peer's uid, this device's uid, the
	 * device name, "Android", then one "ip=port" per local server. Returns null when ss is empty
	 * or encoding fails.
	 */
	public byte[] preparateResponse(String uuidOut) {
		if ( !ss.isEmpty() ) {
			try {
				String uuid = getUid();
				StringBuffer sb = new StringBuffer();
				sb.append(RESPONSE+"\n");
				sb.append(stickyID()+"\n");
				sb.append(uuidOut+"\n");
				sb.append(uuid + "\n");
				sb.append(deviceName() + "\n");
				sb.append("Android"+"\n");
				for (SocketServer ssr : ss) {
					String ip =ssr.getServerIP() + "="+ssr.getServerPort();
					sb.append(ip+"\n");
				}
				sb.append("");
				MiscMethods.log(sb.toString());
				return sb.toString().getBytes("UTF-8");
			} catch (Throwable e1) {
				e1.printStackTrace();
				logging(e1);
			}
		}
		return null;
	}
	
	/**
	 * Uses the response layout without the asker's uid: REQUEST, stickyID, own uid, name,
	 * "Android", then the "ip=port" lines.
	 */
	public byte[] preparateQuery() {
		if ( !ss.isEmpty() ) {
			try {
				String uuid = getUid();
				StringBuffer sb = new StringBuffer();
				sb.append(REQUEST+"\n");
				sb.append(stickyID()+"\n");
				sb.append(uuid + "\n");
				sb.append(deviceName() + "\n");
				sb.append("Android"+"\n");
				for (SocketServer ssr : ss) {
					String ip =ssr.getServerIP() + "="+ssr.getServerPort();
					sb.append(ip+"\n");
				}
				sb.append("");
				MiscMethods.log(sb.toString());
				return sb.toString().getBytes("UTF-8");
			} catch (Throwable e1) {
				e1.printStackTrace();
				logging(e1);
			}
		}
		return null;
	}

	public boolean parseQuery(byte[] data) {
		try {
			String	query = new String(data, "UTF-8");
			MiscMethods.log(query);
			// Splitting on runs of newlines drops blank lines, so the positions follow the
			// preparateQuery layout. A message with too few lines throws and yields false.
			String[] list = query.split("\\n+");
			for (int i = 0; i < list.length; i++) {
				list[i] = list[i].trim();
			}
			int position = 0;
			String request = list[position++];
			if (!request.equals(REQUEST)) {
				return false;
			}
			String stickiD = list[position++];
			if (!stickiD.equals(stickyID())){
				return false;
			}
			String uid = list[position++];
			String name = list[position++];
			String s = list[position++];
			// Each "ip=port" line gets its own TCP reply, so a peer with two interfaces is
			// answered on both. A malformed port skips only that line.
			for (int i = position; i < list.length; i++) {
				try {
					String ip= list[i];
					if (ip.contains("=")) {
						MiscMethods.log("Query from: " + name + " " + ip);
						String[] ipoport = ip.split("=");
						// Queries from this device are ignored. With no local servers
						// preparateResponse is null, and nothing is sent.
						if (!uid.equals(getUid()) && preparateResponse(uid) != null) {
							SocketClient client = new SocketClient();
							client.send(uid, name, ipoport[0].trim(), Integer.parseInt(ipoport[1].trim()), preparateResponse(uid));
						}
					}
				} catch (Exception e) {
					
				}
			}
			return true;
		} catch (Throwable e1) {
			e1.printStackTrace();
			logging(e1);
		}
		return false;
	}
	
	public boolean parseResponse(byte[] data) {
		try {
			String query = new String(data, "UTF-8");
			MiscMethods.log(query);
			String[] list = query.split("\\n+");
			for (int i = 0; i < list.length; i++) {
				list[i] = list[i].trim();
			}
			int position = 0;
			String response = list[position++];
			if (!response.equals(RESPONSE)) {
				return false;
			}
			String stickiD = list[position++];
			if (!stickiD.equals(stickyID())) {
				return false;
			}
			// The third line must be this device's uid, which rejects responses addressed to
			// another asker.
			String myuid = list[position++];
			if ( !myuid.equals(getUid()))
				return false;
			String remoteuid = list[position++];
			String name = list[position++];
			String osType = list[position++];
			for (int i = position; i < list.length; i++) {
				try {
					String ip = list[i];
					if (ip.contains("=")) {
						MiscMethods.log("Response from: " + name + " " + ip);
						String[] ipoport = ip.split("=");
						// The same peer may list several addresses that are probed in parallel.
						// onFound checks again, so only the first reachable address is recorded.
						if (!remoteuid.equals(getUid()) && !isAlreadyFound(remoteuid)) {
							SocketClient client = new SocketClient();
							// An OS name missing from iconset gives null, and unboxing it to int
							// throws, which skips that line.
							client.checkConnection(remoteuid, name, iconset.get(osType.toLowerCase(Locale.getDefault())), ipoport[0].trim(), Integer.parseInt(ipoport[1].trim()));
						}
					}
				} catch (Exception e) {
					
				}
			}
			return true;
		} catch (Throwable e1) {
			e1.printStackTrace();
			logging(e1);
		}
		return false;
	}

	/**
	 * On first use each getter loads all three values through readData. A value whose call did not
	 * return SPC_RET_OK stays null, so readData runs again on the next call.
	 */
	public String getUid() {
		if (_uid !=null ) return _uid; else  { readData(); return _uid; }
	}
	public String deviceName() {
		if (_name !=null ) return _name; else  { readData(); return _name; }
	}
	public String stickyID() {
		if (_stickyid !=null ) return _stickyid; else  { readData(); return _stickyid; }
	}
	
	private void readData() {
		CallbackResponse obj = new CallbackResponse();
		MySPCManager agent = new MySPCManager(CyvaTroApp.getAppContext().getApplicationContext());
		agent.OnGetDeviceID(obj);
		if (obj.getResult() == SPC_RETVAL.SPC_RET_OK.ordinal()) {
			_uid = obj.getMess();
		}
		CallbackResponse obj2 = new CallbackResponse();
		agent.OnGetDeviceName(obj2);
		if (obj2.getResult() == SPC_RETVAL.SPC_RET_OK.ordinal()) {
			_name = obj2.getMess();
		}
		CallbackResponse obj3 = new CallbackResponse();
		agent.GetAuthCredentials(obj3);
		if (obj3.getResult() == SPC_RETVAL.SPC_RET_OK.ordinal()) {
			// the account is identified by the MD5 hex of its credentials
			_stickyid = md5(obj3.getMess());
		}
	}
	
	/**
	 * Hex-encodes the digest and pads each byte to two digits (0x0A becomes "0a"), giving 32
	 * characters. Returns null if hashing fails.
	 */
	private String md5(String s) {
		String stickyid = null;
		try {
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes("UTF-8"));
			byte messageDigest[] = digest.digest();

			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				String h = Integer.toHexString(0xFF & aMessageDigest);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			stickyid = hexString.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return stickyid;
	}
	
	/**
	 * Reverses the four bytes of i: 0x11223344 becomes 0x44332211.
	 */
	public static int little2big(int i) {
		return (((i >> 0) & 0xff) << 24) | (((i >> 8) & 0xff) << 16) | (((i >> 16) & 0xff) << 8) | (((i >> 24) & 0xff) << 0);
	}

	/**
	 * Performs the same byte reversal as little2big; SocketClient uses it for length prefixes.
	 */
	public static int big2little(int i) {
		return (((i >> 24) & 0xff) << 0) | (((i >> 16) & 0xff) << 8) | (((i >> 8) & 0xff) << 16) | (((i >> 0) & 0xff) << 24);
	}

	/**
	 * Rejects null arguments, then registers a receiver for connectivity broadcasts. The receiver
	 * calls ConnectionSwitched only when the reported NetworkInfo text differs from the last one
	 * stored, so repeated broadcasts for an unchanged network do nothing.
	 */
	public void startWatch(final Context context, final ConnectionWatcherListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("Listener cannot be null");
		}

		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null");
		}

		receiverTypeConnection = new BroadcastReceiver() {

			@Override
			public void onReceive(Context ctx, Intent intent) {
				try {
					if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
						// networkInfo is null when no network was active at attach time, and that
						// counts as a change.
						if ( networkInfo == null || !((NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO)).toString().equals(networkInfo.toString())) {
							networkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
							listener.ConnectionSwitched();
						}
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
		};

		context.registerReceiver(receiverTypeConnection, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
	}

	/**
	 * Clearing the field makes a second call do nothing.
	 */
	public void stopWatch(Context context) {
		if ( receiverTypeConnection != null) {
			context.unregisterReceiver(receiverTypeConnection);
			receiverTypeConnection = null;
		}
	}
}
