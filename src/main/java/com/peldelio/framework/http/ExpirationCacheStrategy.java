/*
 * Caches every response body on disk by URL and treats an entry as fresh while its file's
 * last-modified time is younger than maxAge milliseconds, one day by default. Only a 200 response
 * counts as valid.
 */
package com.peldelio.framework.http;

import com.androidquery.util.AQUtility;
import com.peldelio.framework.App;

import java.io.File;
import java.io.IOException;

import okhttp3.Response;

import org.apache.commons.io.FileUtils;

public class ExpirationCacheStrategy implements CacheStrategy {
	
	/**
	 * Equals 24 × 60 × 60 × 1000 milliseconds, one day.
	 */
	public static final long DEFAULT_MAXAGE = 86400000;
	
	private long maxAge = DEFAULT_MAXAGE;
	
	public void setMaxAge(long maxAge) {
		this.maxAge = maxAge;
	}
	
	public long getMaxAge() {
		return maxAge;
	}

	@Override
	public byte[] getCache(String url) throws IOException {
		return FileUtils.readFileToByteArray(getCacheFile(url));
	}

	@Override
	public void setCache(String url, Response response, byte[] data) throws IOException {
		FileUtils.writeByteArrayToFile(getCacheFile(url), data);
	}

	@Override
	public void deleteCache(String url) {
		getCacheFile(url).delete();
	}

	@Override
	public boolean isCached(String url) {
		File cacheFile = getCacheFile(url); 
		return cacheFile != null && cacheFile.exists();
	}

	@Override
	public boolean isValid(String url) {
		// A zero or negative maxAge disables freshness, so every entry is reported stale.
		if (maxAge <= 0)
			return false;
		
		File cacheFile = getCacheFile(url); 
		// With the default maxAge, a file written 23 hours ago gives 82,800,000 < 86,400,000 and
		// is fresh; at 25 hours it is stale. A missing file has lastModified 0, so its age is huge
		// and it is stale.
		return (System.currentTimeMillis() - cacheFile.lastModified()) < maxAge;
	}

	@Override
	public boolean isValidResponse(Response response) {
		return response.code() == 200;
	}

	public File getCacheFile(String url) {
		return AQUtility.getCacheFile(AQUtility.getCacheDir(App.getInstance()), url);
	}

}
