/*
 * Sends HTTP POST requests through one DefaultHttpClient created with its timeouts in the
 * constructor. execute hands each request straight to that client, and shutdown closes the
 * client's connection manager, so shutdown belongs after the last execute.
 */
package com.fenvovel.tnt.sdklayer;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

class NetworkSender7 implements NetworkSender.ISender {

	DefaultHttpClient client;

	public NetworkSender7() {
		super();
		client = new DefaultHttpClient();
		// Connect and socket-read timeouts are both 120000 ms, as in NetworkSender8.
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 120000);
		HttpConnectionParams.setSoTimeout(client.getParams(), 120000);
	}

	@Override
	public void shutdown() {
		client.getConnectionManager().shutdown();
	}

	@Override
	public HttpResponse execute(HttpPost request) throws IOException {
		return client.execute(request);
	}
}
