/*
 * Contract for a navigation panel that can be shown, hidden, opened, closed and queried.
 */
package com.peldelio.framework;

public interface Navigation {
	
	public void showNavigation();
	public boolean isNavigationOpen();
	public void hideNavigation();
	public void openNavigation();
	public void closeNavigation();
	
}
