/*
 * Declares one key-up callback taking a key code and KeyEvent and returning a boolean.
 */
package com.peldelio.framework.fragments;

import android.view.KeyEvent;

public interface KeyUpHandler {
	boolean onKeyUp(int keyCode, KeyEvent event);
}
