/*
 * Stores response bodies on disk by URL only when the response carries a non-empty Etag header,
 * and keeps that tag in a sibling file with the same path plus ".tag". isValid always returns
 * false, so a stored entry is never fresh on its own; only a 304 response counts as valid. Both
 * files derive from getCacheFile, so deleteCache removes body and tag together.
 */
package com.peldelio.framework.http;

import com.androidquery.util.AQUtility;
import com.peldelio.framework.App;

import java.io.File;
import java.io.IOException;

import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class ETagCacheStrategy implements CacheStrategy {

	@Override
	public byte[] getCache(String url) throws IOException {
		return FileUtils.readFileToByteArray(getCacheFile(url));
	}

	@Override
	public void setCache(String url, Response response, byte[] data) throws IOException {
		String etag = response.header("Etag");
		
		// A missing or empty header skips caching, so nothing is written and any earlier entry
		// stays as it was.
		if (etag == null)
			return;
		
		if (StringUtils.isEmpty(etag))
			return;
		
		// The body is written before the tag; if the tag write throws, the body file remains
		// without a tag.
		FileUtils.writeByteArrayToFile(getCacheFile(url), data);
		setCacheTag(url, etag);
	}
	
	@Override
	public void deleteCache(String url){
		getCacheFile(url).delete();
		getCacheTagFile(url).delete();
	}

	@Override
	public boolean isCached(String url) {
		File cacheFile = getCacheFile(url); 
		return cacheFile != null && cacheFile.exists();
	}

	@Override
	public boolean isValidResponse(Response response) {
		return response.code() == 304;
	}

	@Override
	public boolean isValid(String url) {
		return false;
	}

	public File getCacheFile(String url) {
		return AQUtility.getCacheFile(AQUtility.getCacheDir(App.getInstance()), url);
	}

	private File getCacheTagFile(String url) {
		return new File(getCacheFile(url).getAbsolutePath() + ".tag");
	}
	
	private String getCacheTag(String url) {
		try {
			// Returns the first line of the tag file; an IOException on reading yields null.
			return FileUtils.readLines(getCacheTagFile(url), "ISO-8859-1").get(0);
		}
		catch (IOException e) {
			return null;
		}
	}

	private void setCacheTag(String url, String etag) throws IOException {
		FileUtils.write(getCacheTagFile(url), etag, "ISO-8859-1");
	}

}
