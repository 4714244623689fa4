/*
 * Sends one length-prefixed datagram on a background thread to Discovery.PORT, first at the
 * limited broadcast address and then at the directed broadcast address of each interface that is
 * up and not loopback. The frame is a 4-byte int from Discovery.big2little(data.length) followed
 * by the payload. A failed send to one destination is logged and the next is still tried, so a
 * host may receive the same frame more than once. The socket is closed in finally.
 */
package com.cyvatro.localsync.discovery;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class UDPClient {
	public void UdpSend(final byte[] data) {
		Discovery.getInstance().show("UdpSend()");
		new Thread(new Runnable() {
			@Override
			public void run() {
				Discovery.getInstance().show("UdpSend() task started");
				DatagramSocket ds = null;
				try {
					ds = new DatagramSocket();
					// Sending to broadcast addresses needs this option.
					ds.setBroadcast(true);

					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					DataOutputStream os = new DataOutputStream(bos);

					os.writeInt(Discovery.big2little(data.length));
					os.write(data);

					byte[] sendData = bos.toByteArray();

					// A failure here does not stop the per-interface sends below.
					try {
						DatagramPacket sendPacket;
						sendPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getByName("255.255.255.255"), Discovery.PORT);
						ds.send(sendPacket);

						Discovery.getInstance().show("Send UDP to: " + "255.255.255.255");
					} catch (Throwable e) {
						e.printStackTrace();
					}

					Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
					while (interfaces.hasMoreElements()) {
						NetworkInterface networkInterface = interfaces.nextElement();

						if (networkInterface.isLoopback() || !networkInterface.isUp()) {
							continue;
						}

						for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
							InetAddress broadcast = interfaceAddress.getBroadcast();
							// Addresses without a broadcast address, such as IPv6 ones, yield null
							// and are skipped.
							if (broadcast == null) {
								continue;
							}
							try {
								DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, broadcast, Discovery.PORT);
								ds.send(sendPacket);

								Discovery.getInstance().show("Send UDP to: " + broadcast.toString());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

				} catch (Throwable e) {

					e.printStackTrace();
					// Setup failures are also passed to Discovery.logging.
					Discovery.getInstance().logging(e);
				} finally {
					if (ds != null)
						ds.close();
				}
			}
		}).start();
	}
}
