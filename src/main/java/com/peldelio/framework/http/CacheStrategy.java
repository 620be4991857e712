/*
 * Defines how cached bytes for a URL are read, written, deleted and checked, with separate tests
 * for stored-entry freshness and network-response usability.
 */
package com.peldelio.framework.http;

import java.io.IOException;

import okhttp3.Response;

public interface CacheStrategy {
	
	byte[] getCache(String url) throws IOException;
	void setCache(String url, Response response, byte[] data) throws IOException;
	void deleteCache(String url);

	boolean isCached(String url);
	
	boolean isValid(String url);
	boolean isValidResponse(Response response);

}
