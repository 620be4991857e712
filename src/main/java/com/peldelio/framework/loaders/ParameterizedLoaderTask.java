/*
 * Runs a callback's onLoad on a background thread with the first passed parameter, then hands the
 * result to onLoaded if the owning screen is still alive and to onPostLoaded regardless. If onLoad
 * throws, the task cancels itself with that exception and onCancelled reports it to the callback
 * unless silent. An Activity or Fragment callback is registered for the liveness check; a
 * LogSource callback has onLoad timed.
 */
package com.peldelio.framework.loaders;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.peldelio.framework.Log;
import com.peldelio.framework.LogSource;
import com.peldelio.framework.Progress;
import com.peldelio.framework.SilentException;

public class ParameterizedLoaderTask<ParamType, ResultType> extends LoaderTask<ParamType, ResultType> {

	private ParameterizedLoaderCallback<ParamType, ResultType> loader;

	public static <ParamType, ResultType> ParameterizedLoaderTask<ParamType, ResultType> execute(ParameterizedLoaderCallback<ParamType, ResultType> loader, ParamType... params){
		ParameterizedLoaderTask<ParamType, ResultType> loaderTask = new ParameterizedLoaderTask<ParamType, ResultType>(loader);
		loaderTask.execute(params);

		return loaderTask;
	}

	public ParameterizedLoaderTask(ParameterizedLoaderCallback<ParamType, ResultType> loader) {
		this.loader = loader;

		if (loader instanceof Activity)
			setActivity((Activity) loader);

		else if (loader instanceof Fragment)
			setFragment((Fragment) loader);
	}

	@Override
	protected ResultType doInBackground(ParamType... params) {
		long time = loader instanceof LogSource ? Log.startTimerSafe() : 0L;

		ResultType result = null;

		try {
			// Only params[0] is used; with no parameters the index fails inside the try, so the
			// task cancels with that exception.
			result = loader.onLoad(params[0]);
		}
		catch (Exception e) {
			cancel(e);
			return null;
		}

		if (loader instanceof LogSource)
			Log.stopTimerSafe(time, (LogSource) loader, "onLoad");

		return result;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();

		// SilentException failures cancel without being reported.
		if (!silent && exception != null && !(exception instanceof SilentException)) {
			loader.onException(exception);
		}
	}

	@Override
	protected void onPostExecute(ResultType result) {
		try {
			if (isUIAlive())
				loader.onLoaded(result);
		} finally {
			if (!silent)
				Progress.stop();
		}

		// Outside the try, so it runs even when onLoaded was skipped for a dead UI.
		loader.onPostLoaded(result);
	}

}
