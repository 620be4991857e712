/*
 * Runs a parameterless callback's onLoad in the background, then calls onLoaded if the owning
 * Activity or Fragment is still alive and onPostLoaded regardless. A thrown exception cancels the
 * task; onCancelled passes it to the callback unless silent, an interruption, or a
 * SilentException. Activity or Fragment callbacks are registered for the liveness check, and
 * LogSource callbacks have onLoad timed.
 */
package com.peldelio.framework.loaders;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.peldelio.framework.Log;
import com.peldelio.framework.LogSource;
import com.peldelio.framework.Progress;
import com.peldelio.framework.SilentException;

import java.io.InterruptedIOException;

public class SimpleLoaderTask extends LoaderTask<Void, Void> {

	private SimpleLoaderCallback loader;

	public static SimpleLoaderTask execute(SimpleLoaderCallback loader){
		SimpleLoaderTask loaderTask = new SimpleLoaderTask(loader);
		loaderTask.execute();

		return loaderTask;
	}

	public SimpleLoaderTask(SimpleLoaderCallback loader) {
		this.loader = loader;

		if (loader instanceof Activity)
			setActivity((Activity) loader);

		else if (loader instanceof Fragment)
			setFragment((Fragment) loader);
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The timer starts only for LogSource callbacks; a failing onLoad returns before the stop
		// call, so failed runs are not logged.
		long time = loader instanceof LogSource ? Log.startTimerSafe() : 0L;

		try {
			loader.onLoad();
		}
		catch (Exception e) {
			cancel(e);
			return null;
		}

		if (loader instanceof LogSource)
			Log.stopTimerSafe(time, (LogSource)loader, "onLoad");

		return null;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();

		// InterruptedException and InterruptedIOException are swallowed here too, while the
		// parameterized task filters only SilentException.
		if (!silent && exception != null && !(exception instanceof InterruptedException) && !(exception instanceof InterruptedIOException) && !(exception instanceof SilentException)) {
			loader.onException(exception);
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		try {
			if (isUIAlive())
				loader.onLoaded();
		} finally {
			if (!silent)
				Progress.stop();
		}

		// Outside the try, so it runs even when onLoaded was skipped for a dead UI.
		loader.onPostLoaded();
	}

}
