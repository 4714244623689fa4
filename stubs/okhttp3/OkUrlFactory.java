/*
 * Stand-in for the patched okhttp3.OkUrlFactory the app was built with, which no registry serves.
 * It keeps the stock class's shape (okhttp-urlconnection 3.12) and adds what the app calls:
 * setURLStreamHandlerFactory(Context), getFactory() and a public open(URL, Proxy). The connections
 * are OkHttp's own (okhttp3.internal.huc, unpacked by the pom without the stock OkUrlFactory).
 */
package okhttp3;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

import android.content.Context;

import okhttp3.internal.huc.OkHttpURLConnection;
import okhttp3.internal.huc.OkHttpsURLConnection;

public final class OkUrlFactory implements URLStreamHandlerFactory, Cloneable {
	private static OkUrlFactory factory;

	private OkHttpClient client;

	public OkUrlFactory(OkHttpClient client) {
		this.client = client;
	}

	/** Makes the process-wide factory and installs it as the URL stream handler factory. */
	public static synchronized void setURLStreamHandlerFactory(Context context) {
		if (factory != null) {
			return;
		}
		factory = new OkUrlFactory(new OkHttpClient.Builder()
				.proxyAuthenticator(new JavaNetAuthenticator())
				.build());
		try {
			URL.setURLStreamHandlerFactory(factory);
		} catch (Error e) {
			// The JVM already has a factory (set once per process): connections still open
			// through getFactory().
		}
	}

	public static OkUrlFactory getFactory() {
		return factory;
	}

	public OkHttpClient client() {
		return client;
	}

	public OkUrlFactory setClient(OkHttpClient client) {
		this.client = client;
		return this;
	}

	@Override
	public OkUrlFactory clone() {
		return new OkUrlFactory(client);
	}

	public HttpURLConnection open(URL url) {
		return open(url, client.proxy());
	}

	public HttpURLConnection open(URL url, Proxy proxy) {
		String protocol = url.getProtocol();
		OkHttpClient copy = client.newBuilder().proxy(proxy).build();
		if (protocol.equals("http")) return new OkHttpURLConnection(url, copy);
		if (protocol.equals("https")) return new OkHttpsURLConnection(url, copy);
		throw new IllegalArgumentException("Unexpected protocol: " + protocol);
	}

	@Override
	public URLStreamHandler createURLStreamHandler(final String protocol) {
		if (!protocol.equals("http") && !protocol.equals("https")) return null;

		return new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL url) {
				return open(url);
			}

			@Override
			protected URLConnection openConnection(URL url, Proxy proxy) {
				return open(url, proxy);
			}

			@Override
			protected int getDefaultPort() {
				if (protocol.equals("http")) return 80;
				if (protocol.equals("https")) return 443;
				throw new AssertionError();
			}
		};
	}
}
