/*
 * Caches response bodies on disk by URL for a fixed hour, storing only bodies of GET requests; an
 * entry is fresh while its file is younger than MAXAGE, and a 200 response counts as valid.
 */
package com.peldelio.framework.http;

import com.androidquery.util.AQUtility;
import com.peldelio.framework.App;

import java.io.File;
import java.io.IOException;

import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class SimpleCacheStrategy implements CacheStrategy {
	
	/**
	 * 60 × 60 × 1000 = 3,600,000 milliseconds, one hour.
	 */
	public static final long MAXAGE = 60 * 60 * 1000;

	@Override
	public byte[] getCache(String url) throws IOException {
		return FileUtils.readFileToByteArray(getCacheFile(url));
	}

	@Override
	public void setCache(String url, Response response, byte[] data) throws IOException {
		// Non-GET responses return early, so a POST reply never overwrites the stored body for the
		// same URL.
		if (!StringUtils.equals(response.request().method(), "GET"))
			return;

		FileUtils.writeByteArrayToFile(getCacheFile(url), data);
	}

	@Override
	public void deleteCache(String url) {
		getCacheFile(url).delete();
	}

	@Override
	public boolean isCached(String url) {
		File cacheFile = getCacheFile(url); 
		return cacheFile!=null && cacheFile.exists();
	}

	@Override
	public boolean isValid(String url) {
		File cacheFile = getCacheFile(url); 
		// A file written 30 minutes ago gives 1,800,000 < 3,600,000 and is fresh; a missing file
		// has lastModified 0, so its age is huge and it is stale.
		return (System.currentTimeMillis() - cacheFile.lastModified()) < MAXAGE;
	}

	@Override
	public boolean isValidResponse(Response response) {
		return response.code()==200;
	}

	public File getCacheFile(String url) {
		return AQUtility.getCacheFile(AQUtility.getCacheDir(App.getInstance()), url);
	}

}
