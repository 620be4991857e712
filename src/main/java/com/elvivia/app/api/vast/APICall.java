/*
 * Builds a GET request for a video ad feed that asks for XML. Query parameters are collected in a
 * map and only turned into a URL when getURL runs. The constructor fills the fixed and optional
 * keyword parameters, and addParam or addParams can add or overwrite entries before the request is
 * built.
 */
package com.elvivia.app.api.vast;

import com.elvivia.app.BuildConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;

import org.apache.commons.lang3.StringUtils;

public class APICall extends com.peldelio.framework.api.APICall
{
	public static String BASEURL = "https://secure.adnxs.com/ptv";

	/**
	 * Maps parameter names to string values; a later put with the same name replaces the earlier
	 * value.
	 */
	private Map<String, String>	params = new HashMap<>();

	public APICall(String scope, String title, String genre)
	{
		super("GET", null);

		getHeaders().add("Accept", "application/xml");

		addParam("id", "VAST_PLACEMENT_ID");
		// Null or empty keywords are left out entirely rather than sent as empty values.
		if (StringUtils.isNotEmpty(scope))
		addParam("kw_scope", scope);
		if (StringUtils.isNotEmpty(title))
		addParam("kw_title", title);
		if (StringUtils.isNotEmpty(genre))
		addParam("kw_genre", genre);
		addParam("kw_video_type", "feature");
		addParam("kw_test", BuildConfig.API_VAST_TEST ? "true" : "false");
		// Millisecond timestamp, so calls built at different moments produce different URLs.
		addParam("cb", System.currentTimeMillis());
	}

	public void addParams(Map<String, String> parameters)
	{
		params.putAll(parameters);
	}

	public void addParam(String name, Object value)
	{
		// String.valueOf turns a number such as 12 into "12" and a null value into the text
		// "null".
		params.put(name, String.valueOf(value));
	}

	@Override
	protected HttpUrl getURL()
	{
		HttpUrl.Builder builder = HttpUrl.parse(BASEURL).newBuilder();

		// HashMap iteration order is unspecified, so the order of parameters in the URL is not
		// fixed.
		for (Map.Entry<String, String> param : getQueryParams().entrySet())
			try
			{
				// URLEncoder already escapes both name and value (a space becomes "+"), so the
				// encoded variant stops OkHttp from escaping them a second time.
				builder.addEncodedQueryParameter(URLEncoder.encode(param.getKey(), "UTF-8"), URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			catch (UnsupportedEncodingException e)
			{
				// Every JVM must support UTF-8, so this branch only prints.
				e.printStackTrace();
			}

		return builder.build();
	}

	@Override
	protected HashMap<String, String> getQueryParams()
	{
		// Returns a copy, so changes made by the caller don't reach params.
		HashMap<String, String> parameters = new HashMap<>();
		parameters.putAll(params);
		return parameters;
	}
}
