// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.ebics.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Sends one request by HTTP(S) POST. A proxy is taken from the system properties
 * de.businesslogics.ebics.client.EbicsHttpEngineImpl.proxyHost and .proxyPort (default 80); proxy
 * credentials come from the default java.net.Authenticator.
 */
public class EbicsHttpEngineImpl {
	private static final String PROPERTY = EbicsHttpEngineImpl.class.getName() + ".";
	private static SSLContext sslContext;
	private static HostnameVerifier hostnameVerifier;

	public static void setSSLContext(SSLContext context) {
		sslContext = context;
	}

	public static void setDefaultHostnameVerifier(HostnameVerifier verifier) {
		hostnameVerifier = verifier;
	}

	public byte[] post(URL url, byte[] request) throws IOException {
		String proxyHost = System.getProperty(PROPERTY + "proxyHost");
		Proxy proxy = proxyHost == null ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP,
				new InetSocketAddress(proxyHost, Integer.parseInt(System.getProperty(PROPERTY + "proxyPort", "80"))));
		HttpURLConnection c = (HttpURLConnection) url.openConnection(proxy);
		if (c instanceof HttpsURLConnection) {
			if (sslContext != null) {
				((HttpsURLConnection) c).setSSLSocketFactory(sslContext.getSocketFactory());
			}
			if (hostnameVerifier != null) {
				((HttpsURLConnection) c).setHostnameVerifier(hostnameVerifier);
			}
		}
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
		try (OutputStream out = c.getOutputStream()) {
			out.write(request);
		}
		if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + c.getResponseCode() + " from " + url);
		}
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}
}
