/*
 * Disables caching: reads return null, writes and deletes do nothing, and no URL is ever cached or
 * fresh, nor any response valid.
 */
package com.peldelio.framework.http;

import java.io.IOException;

import okhttp3.Response;

public class NoCacheStrategy implements CacheStrategy {

	@Override
	public byte[] getCache(String url) throws IOException {
		return null;
	}

	@Override
	public void setCache(String url, Response response, byte[] data) throws IOException {
	}

	@Override
	public void deleteCache(String url) {
	}

	@Override
	public boolean isCached(String url) {
		return false;
	}

	@Override
	public boolean isValid(String url) {
		return false;
	}

	@Override
	public boolean isValidResponse(Response res) {
		return false;
	}

}
