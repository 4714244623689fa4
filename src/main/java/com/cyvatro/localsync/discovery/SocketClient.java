/*
 * Opens short-lived TCP connections to discovered peers, each on a new thread so the caller never
 * blocks. send writes a four-byte length and then the payload in a single write. checkConnection
 * only opens and closes a socket and, if that succeeds, reports the peer to Discovery.onFound.
 * Failures on either path are printed and otherwise dropped, so the caller gets no result.
 */
package com.cyvatro.localsync.discovery;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SocketClient {

	public SocketClient() {
	}
	
	public void send(final String uid, final String name, final String SERVERIP, final int SERVERPORT, final byte[] msg) {
		Thread thr = new Thread(new Runnable() {
			public void run() {
				try {
					Discovery.getInstance().show("Try send data via socket to: " + SERVERIP + "=" + SERVERPORT);

					Socket s = new Socket(SERVERIP, SERVERPORT, true);
					try {
					s.setSoTimeout(Discovery.TIMEOUT);
					s.setReuseAddress(true);
					OutputStream out = s.getOutputStream();
					// the payload is prefixed with its length in little-endian order
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					DataOutputStream os = new DataOutputStream(bos);
					// writeInt is big-endian, so writing the reversed length puts little-endian
					// bytes on the wire: a 16-byte payload gets the prefix 10 00 00 00.
					os.writeInt(Discovery.big2little(msg.length));
					os.write(msg);
					os.close();
					out.write(bos.toByteArray());
					out.close();
					} finally {
						s.close();
					}
					Discovery.getInstance().show("Send data via socket to: " + SERVERIP + "=" + SERVERPORT);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
		thr.start();
	}

	public void checkConnection(final String uid, final String name, final int iconset, final String SERVERIP, final int SERVERPORT) {
		Thread thr = new Thread(new Runnable() {
			public void run() {
				try {
					Discovery.getInstance().show("Try check connection to: " + SERVERIP + "=" + SERVERPORT);

					Socket s = new Socket(SERVERIP, SERVERPORT, true);
					s.setSoTimeout(Discovery.TIMEOUT);
					s.setReuseAddress(true);
					s.close();
					Discovery.getInstance().show("Connection to valid: " + SERVERIP + "=" + SERVERPORT);
					// Reached only if the connect succeeded.
					Discovery.getInstance().onFound(uid, name, iconset, SERVERIP, SERVERPORT);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
		thr.start();
	}
}
