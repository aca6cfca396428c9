package com.lanvotec.net;

/**
 * What came back for a request: HTTP status (0 when no answer), body bytes, or the error that stopped it.
 */
public class KTNetResponse {

	public int statusCode;
	public byte[] body;
	public String contentType;
	public Exception error;
	/** true when the body was taken from a cache rather than the network */
	public boolean fromCache;

	public String getBodyString() {
		if (body == null)
			return null;
		try {
			return new String(body, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return new String(body);
		}
	}
}
