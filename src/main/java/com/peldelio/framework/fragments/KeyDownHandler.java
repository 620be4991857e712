/*
 * Declares one key-down callback taking a key code and KeyEvent and returning a boolean.
 */
package com.peldelio.framework.fragments;

import android.view.KeyEvent;

public interface KeyDownHandler {
	boolean onKeyDown(int keyCode, KeyEvent event);
}
