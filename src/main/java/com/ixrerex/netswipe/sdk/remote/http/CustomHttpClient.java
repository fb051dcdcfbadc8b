/*
 * Extends DefaultHttpClient to rewrite relative request URIs before running them, reading the
 * server setting again on each call.
 */
package com.ixrerex.netswipe.sdk.remote.http;

import java.io.IOException;
import java.net.URI;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * The HTTP client of the OCR server calls. The server addresses are not in the code, so the
 * requests carry relative addresses; the setting {@value #SERVER_PROPERTY} (a system property,
 * e.g. "http://127.0.0.1:8092/") gives the server they are resolved against. Without it a relative
 * request fails as having no target host.
 */
public class CustomHttpClient extends DefaultHttpClient {

	public static final String SERVER_PROPERTY = "netswipe.server";

	public CustomHttpClient(HttpParams params) {
		super(params);
	}

	@Override
	public CloseableHttpResponse execute(HttpUriRequest request) throws IOException {
		String server = System.getProperty(SERVER_PROPERTY);
		// Only relative requests of type HttpRequestBase are changed, since only those have a
		// settable URI, and absolute ones pass through as they are. Resolution follows URI rules:
		// a base path "/api/" with "scan" gives "/api/scan", but "/api" with "scan" gives "/scan".
		if (server != null && !request.getURI().isAbsolute() && request instanceof HttpRequestBase) {
			((HttpRequestBase) request).setURI(URI.create(server).resolve(request.getURI()));
		}
		return super.execute(request);
	}
}
