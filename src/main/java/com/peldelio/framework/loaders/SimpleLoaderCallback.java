/*
 * Callback for a parameterless loader: onLoad may throw, then onLoaded and onPostLoaded follow.
 */
package com.peldelio.framework.loaders;

public interface SimpleLoaderCallback extends LoaderCallback {
	void onLoad() throws Exception;
	void onLoaded();
	void onPostLoaded();
}
