/*
 * Factory for the HTTP sender: LOW yields NetworkSender7, and any other level, HIGH included,
 * yields NetworkSender8. ISender exposes executing a POST and shutting the client down.
 */
package com.fenvovel.tnt.sdklayer;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

public class NetworkSender {

	public static final int LOW = 0;
	public static final int HIGH = 1;

	public  static interface ISender {
		public void shutdown();
		public HttpResponse execute(HttpPost request) throws IOException;
	}
		
	static ISender create(final int level) {
		ISender sender;
		
		switch(level) {
		case LOW:
			sender = new NetworkSender7();
			break;
			
		default:
			sender = new NetworkSender8();
			break;
		}
		
		return sender;
	}
}
