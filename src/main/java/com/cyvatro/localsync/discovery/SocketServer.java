/*
 * Accepts TCP connections on a system-chosen port bound to the given address and handles each
 * connection on its own thread. Each connection carries one length-prefixed request, which is
 * spooled into a temp file. A request under 1024 bytes is first offered to
 * Discovery.parseResponse, and if that accepts it the connection simply ends. Otherwise the
 * request and a second temp file go to MySPCManager.LocalSyncProcessMessage with an opened
 * SPDBManager, and the filled response file is sent back behind the same kind of length prefix.
 * The accept loop in init and shutdownServer share isActive and serverSocket.
 */
package com.cyvatro.localsync.discovery;

import android.app.Activity;

import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.spc.MySPCManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketServer {

	private boolean isActive;
	ServerSocket serverSocket = null;

	public SocketServer() {
		// serverSocket is still null here, so this only clears isActive.
		shutdownServer();
	}

	/**
	 * Stays null until init's thread has bound the socket; the leading slash that
	 * InetAddress.toString adds is stripped.
	 */
	public String getServerIP() {
		if (serverSocket != null)
			return serverSocket.getInetAddress().toString().replace("/", "");
		return null;
	}

	public int getServerPort() {
		if (serverSocket != null)
			return serverSocket.getLocalPort();
		return -1;
	}

	public void shutdownServer() {

		// Closing the socket also makes a blocked accept in init throw, which ends its loop.
		isActive = false;
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public void process(final Socket client) {
		MiscMethods.log(client.getInetAddress().toString());
		new Thread(new Runnable() {

			@Override
			public void run() {
				File response = null;
				File request = null;
				try {
					Discovery discovery = Discovery.getInstance();

					// createTempFile already creates the file, so the delete and createNewFile
					// just leave an empty file at the same path.
					request = File.createTempFile("request", ".temp");
					if (request.exists())
						request.delete();
					request.createNewFile();

					response = File.createTempFile("response", ".temp");
					if (response.exists())
						response.delete();
					response.createNewFile();

					InputStream istream = client.getInputStream();
					if (istream == null) {
						if (response != null && response.exists())
							response.delete();
						if (request != null && request.exists())
							request.delete();
						client.close();
						return;
					}
					try {
						DataInputStream in = new DataInputStream(istream);

						OutputStream os = new FileOutputStream(request);
						try {
							// Frame layout is a 4-byte length passed through Discovery.little2big,
							// then that many bytes.
							int fulllength = Discovery.little2big(in.readInt());
							MiscMethods.log("Full length1: " + fulllength);
							byte[] buffer = new byte[8192];
							int counter = 0;
							int copy = 0;
							// Each read asks for at most what remains: a 10000-byte frame is read
							// as 8192 bytes, then 1808.
							while (counter < fulllength && (copy = in.read(buffer, 0, Math.min(buffer.length, fulllength - counter))) >= 0) {
								counter += copy;
								os.write(buffer, 0, copy);
							}
							// A stream that ends early lands in the catch below, which deletes the
							// request so that the zero-length check closes the connection.
							if (counter < fulllength)
								throw new EOFException();
						} finally {
							os.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
						request.delete();
					}

					try {
						// Also catches a frame whose declared length is zero.
						if (request.length() == 0) {
							if (response != null && response.exists())
								response.delete();
							if (request != null && request.exists())
								request.delete();
							client.close();
							return;
						}
						if (request.length() < 1024) {
							InputStream is = new FileInputStream(request);
							byte[] buff = new byte[(int) request.length()];
							ByteArrayOutputStream bout = new ByteArrayOutputStream();
							is.read(buff);
							bout.write(buff, 0, buff.length);
							bout.close();
							is.close();
							byte[] query = bout.toByteArray();
							// True means the bytes were a discovery reply; nothing is written
							// back.
							if (discovery.parseResponse(query)) {
								if (response != null && response.exists())
									response.delete();
								if (request != null && request.exists())
									request.delete();
								client.close();
								return;
							}

						}
						DataOutputStream out = new DataOutputStream(client.getOutputStream());
						// the merge needs the open vault
						Activity activity = ((CyvaTroApp) CyvaTroApp.getAppContext().getApplicationContext()).subscribedActivity();
						SPDBManager spdbManager = new SPDBManager(activity);
						spdbManager.open();
						// The database is closed even if the merge throws.
						try {
							MySPCManager mgr = new MySPCManager(activity, spdbManager);
							mgr.LocalSyncProcessMessage(request.getAbsolutePath(), response.getAbsolutePath());
						} finally {
							spdbManager.close();
						}

						// An empty response sends nothing; the client only sees the connection
						// close.
						if (response.length() > 0) {

							InputStream is = new FileInputStream(response);
							try {
								int fulllength = (int) response.length();
								MiscMethods.log("Full length2: " + fulllength);
								// The reply uses the same framing as the request, with the length
								// converted by Discovery.big2little.
								out.writeInt(Discovery.big2little(fulllength));

								// The buffer holds the whole file, and the loop stops once
								// fulllength bytes have been sent.
								byte[] buffer = new byte[fulllength];
								int counter = 0;
								int copy = 0;
								while ((copy = is.read(buffer)) >= 0) {
									counter += copy;
									out.write(buffer, 0, copy);
									if (counter >= fulllength) {
										break;
									}
								}
							} finally {
								is.close();
							}
							out.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					client.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
				// Runs on every path that gets here, including after a Throwable above, so the
				// temp files are removed; closing an already closed socket has no effect.
				try {
					if (response != null && response.exists())
						response.delete();
					if (request != null && request.exists())
						request.delete();
					client.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public void init(final String SERVERIP) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Port 0 lets the system pick a free port with a backlog of 50; getServerPort
					// reports it.
					serverSocket = new ServerSocket(0, 50, InetAddress.getByName(SERVERIP));
					serverSocket.setReuseAddress(true);
					MiscMethods.log("Server started on: " + SERVERIP);
					isActive = true;
					while (isActive) {
						Socket client = serverSocket.accept();

						// With no subscribed activity, connections are dropped unhandled.
						if (((CyvaTroApp) CyvaTroApp.getAppContext().getApplicationContext()).subscribedActivity() != null) {
							process(client);
						} else {
							client.close();
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
