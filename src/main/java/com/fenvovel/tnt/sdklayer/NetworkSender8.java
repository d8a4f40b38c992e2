/*
 * ISender backed by an AndroidHttpClient created with user agent "android" and given 120000 ms
 * (two-minute) connect and socket timeouts. execute hands each request straight to the client, and
 * shutdown closes it.
 */
package com.fenvovel.tnt.sdklayer;

import android.net.http.AndroidHttpClient;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.HttpConnectionParams;

class NetworkSender8 implements NetworkSender.ISender {

	AndroidHttpClient client;
	
	public NetworkSender8()  {
		super();
		client = AndroidHttpClient.newInstance("android");
		// The timeouts are applied to the params of the already-created client, so they cover
		// every request it executes.
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 120000);
		HttpConnectionParams.setSoTimeout(client.getParams(), 120000);
	}
	
	@Override
	public void shutdown() {
		client.close();
	}

	@Override
	public HttpResponse execute(HttpPost request) throws IOException {		
		return client.execute(request);
	}
}
