/*
 * Callback for a loader that takes one parameter in onLoad, which may throw, and passes its result
 * to onLoaded and onPostLoaded.
 */
package com.peldelio.framework.loaders;

public interface ParameterizedLoaderCallback<ParameterType, ResultType> extends LoaderCallback {
	ResultType onLoad(ParameterType parameter)throws Exception;
	void onLoaded(ResultType result);
	void onPostLoaded(ResultType result);
}
