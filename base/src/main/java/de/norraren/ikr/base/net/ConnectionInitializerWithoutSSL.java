/*
 * Supplies the cast step of the base connection setup for plain HTTP. The opened connection is
 * returned as an HttpURLConnection, and any other type, or null, ends in an IOException naming it.
 */
package de.norraren.ikr.base.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Plain HTTP connections, without TLS and certificate pinning.
 */
public class ConnectionInitializerWithoutSSL extends ConnectionInitializerImpl<HttpURLConnection> {
	@Override
	protected HttpURLConnection castToT(URLConnection conn) throws IOException {
		if (conn instanceof HttpURLConnection) {
			return (HttpURLConnection) conn;
		}
		else {
			throw new IOException("expected HttpURLConnection but got " + ( conn != null ? conn.getClass().getName() : "NULL" ) );
		}
	}
}
