/*
 * Declares one boolean query implementers answer to say whether to add to the back stack.
 */
package com.peldelio.framework.fragments;

public interface BackStackHandler {
	boolean getAddToBackStack();
}
