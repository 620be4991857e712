/*
 * Callback pair: report a failure, or withdraw a failure already shown.
 */
package com.peldelio.framework;

public interface ExceptionHandler {
	public void onException(Throwable exception);

	public void onClearException();
}
