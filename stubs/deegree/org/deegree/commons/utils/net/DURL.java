// Stand-in for deegree's DURL (org.deegree:deegree-core-commons, not served by Maven Central):
// only the member that ClienteServicios calls, a URL built from its text.
package org.deegree.commons.utils.net;

import java.net.MalformedURLException;
import java.net.URL;

public class DURL {

	private final URL url;

	public DURL(String url) throws MalformedURLException {
		this.url = new URL(url);
	}

	public URL getURL() {
		return url;
	}
}
