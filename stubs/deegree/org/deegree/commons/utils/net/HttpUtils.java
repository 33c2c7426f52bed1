// Stand-in for deegree's HttpUtils (org.deegree:deegree-core-commons, not served by Maven Central):
// only enableProxyUsage, which sets the client to use the proxy named by the JVM's
// http.proxyHost and http.proxyPort properties, if any.
package org.deegree.commons.utils.net;

import org.apache.commons.httpclient.HttpClient;

public class HttpUtils {

	public static HttpClient enableProxyUsage(HttpClient client, DURL url) {
		String host = System.getProperty("http.proxyHost");
		if (host != null && host.length() > 0) {
			int port = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
			client.getHostConfiguration().setProxy(host, port);
		}
		return client;
	}
}
