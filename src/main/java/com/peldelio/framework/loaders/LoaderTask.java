/*
 * Base for AsyncTask loaders that hold an optional Activity or Fragment, start a progress
 * indicator before running unless silent, and record the exception that caused a cancellation.
 * Subclasses call cancel(Exception) from background work and check isUIAlive before touching the
 * UI.
 */
package com.peldelio.framework.loaders;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;

import com.peldelio.framework.Progress;

public abstract class LoaderTask<ParamType, ResultType> extends AsyncTask<ParamType, Void, ResultType> {

	protected boolean async = true;
	protected boolean silent;
	
	protected Fragment fragment;
	protected Activity activity;

	protected Exception exception;
	
	/**
	 * Returns false when the activity is finishing or, from Honeycomb on, being recreated for a
	 * configuration change, or when the fragment is not added, is being removed, or is detached;
	 * with neither set it returns true.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected boolean isUIAlive() {
		if ((activity != null) && activity.isFinishing())
			return false;

		if ((activity != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && activity.isChangingConfigurations())
			return false;

		if ((fragment != null) && (!fragment.isAdded() || fragment.isRemoving() || fragment.isDetached()))
			return false;

		return true;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	public void setAsync(boolean async) {
		this.async = async;
	}
	
	public void setSilent(boolean silent){
		this.silent = silent;
	}

	/**
	 * Stores the exception before cancelling without interrupting, so subclass onCancelled methods
	 * can read it.
	 */
	protected void cancel(Exception exception){
		this.exception = exception;
		super.cancel(false);
	}

	@Override
	protected void onCancelled() {
		if (!silent)
			Progress.stop();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		if (!silent)
			Progress.start();
	}

	public boolean isFinished(){
		return getStatus() == Status.FINISHED;
	}

}
