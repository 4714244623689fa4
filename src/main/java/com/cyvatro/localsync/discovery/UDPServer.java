/*
 * Listens on Discovery.PORT on all addresses, and while Discovery is visible it copies each
 * datagram and parses it on its own thread. The first four bytes give the payload length, and that
 * many following bytes go to Discovery.parseQuery. isActive and ds are volatile because
 * stop_UDP_Server writes them from another thread.
 */
package com.cyvatro.localsync.discovery;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;

import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

public class UDPServer {
	public volatile boolean isActive = false;
	volatile DatagramSocket ds = null;

	public void process(final byte[] data) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// BigInteger reads the four bytes as a signed big-endian int before the
					// conversion.
					int len = new BigInteger(Arrays.copyOfRange(data, 0, 4)).intValue();
					len = Discovery.big2little(len);
					// A 100-byte datagram allows a length from 0 to 96; anything else is dropped.
					if (len < 0 || len > data.length - 4) {
						return;
					}
					Discovery discovery = Discovery.getInstance();
					discovery.parseQuery(Arrays.copyOfRange(data, 4, len + 4));
				} catch (Exception e) {
				}
			}
		}).start();
	}

	@SuppressLint("NewApi")
	@TargetApi(11)
	public void runUdpServer() {

		isActive = true;
		new Thread(new Runnable() {
			public void run() {
				// Datagrams longer than 4096 bytes are truncated by receive.
				byte[] msg = new byte[4096];
				DatagramPacket packet = new DatagramPacket(msg, msg.length);
				try {

					ds = new DatagramSocket(Discovery.PORT, InetAddress.getByName("0.0.0.0"));
					ds.setBroadcast(true);

					Discovery discovery = Discovery.getInstance();
					while (isActive) {
						ds.receive(packet);
						if (discovery.getVisible()) {
							discovery.show("UDP from " + packet.getAddress().toString() + "=" + packet.getPort());
							// The copy is needed because the next receive reuses the packet's
							// buffer.
							process(Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength()));
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				} finally {

					if (ds != null) {
						ds.disconnect();
						ds.close();
					}
				}
			}
		}).start();
	}

	public void stop_UDP_Server() {
		// Clearing the flag alone would not wake a blocked receive; closing the socket makes it
		// throw, which ends the loop.
		isActive = false;
		if (ds != null) {
			ds.disconnect();
			ds.close();
		}
	}
}
