/*
 * Main screen built on BaseActivity: it sets up the toolbar and Cast media routing, routes in-app
 * URIs to navigation tabs or detail fragments, and handles the options menu. Cast session events
 * arrive through the SessionManagerListener callbacks, and when a session starts or ends,
 * setPlayer is called on the PlayerFragment if one is open. The session listener is registered
 * from onCreate to onDestroy, while route discovery runs only between onResume and onPause. Route
 * events themselves are only logged.
 */
package com.elvivia.app;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.peldelio.framework.Dialogs;
import com.peldelio.framework.Log;
import com.peldelio.framework.utilities.AndroidUtils;
import com.elvivia.app.fragments.AssetFragment;
import com.elvivia.app.fragments.BookmarksFragment;
import com.elvivia.app.fragments.CollectionFragment;
import com.elvivia.app.fragments.InfoFragment;
import com.elvivia.app.fragments.LoginFragment;
import com.elvivia.app.fragments.PlayerFragment;
import com.elvivia.app.fragments.ProfileFragment;
import com.elvivia.app.fragments.RootFragment;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import org.apache.commons.lang3.StringUtils;

public class Activity extends BaseActivity implements SessionManagerListener {
	private SessionManager castSessionManager;

	/**
	 * Public and built in onCreate, so it is null until onCreate has run.
	 */
	public MediaRouteSelector mediaRouteSelector;
	private MediaRouter mediaRouter;
	private MediaRouterCallback mediaRouterCallback;

	@Override
	public void onCreate(Bundle state) {
		// Requested before super.onCreate, which sets the content view, so on phones the layout is
		// inflated for portrait from the start.
		if (!AndroidUtils.isTablet) { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }
		
		super.onCreate(state);
		
		// Initialize toolbar
		if (findViewById(R.id.Toolbar) != null) {
			// Runs only when the main layout contains a Toolbar view, which then becomes the
			// support action bar that the title logic relies on.
			setSupportActionBar((Toolbar) findViewById(R.id.Toolbar));
			getSupportActionBar().setShowHideAnimationEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);			
            getSupportActionBar().setLogo(R.drawable.logo_toolbar);
			
			// Passing the app name makes setActionBarTitle show the logo instead of a text title.
			setActionBarTitle(App.name);
		}
		
		// Initialize the MediaRouter + MediaRouteSelector:
		mediaRouter = MediaRouter.getInstance(getApplicationContext());
		// Only logs route events, but registering it in onResume is what requests discovery.
		mediaRouterCallback = new MediaRouterCallback();

		// Limits routing to Cast devices for the receiver id given here; this selector is the
		// filter used with the callback in onResume.
		mediaRouteSelector = new MediaRouteSelector.Builder()
			.addControlCategory(CastMediaControlIntent.categoryForCast("CC1AD845"))
			.build();

		// Added here and removed in onDestroy, so session callbacks reach this activity for its
		// whole lifetime.
		castSessionManager = CastContext.getSharedInstance(getApp()).getSessionManager();
		castSessionManager.addSessionManagerListener(this);
	}	

	@Override
	protected void onDestroy() {
		castSessionManager.removeSessionManagerListener(this);

		super.onDestroy();
	}

	@Override
	public void setActionBarTitle(CharSequence title) {
		// Null and the app name both take the else branch: the logo is shown and the text is
		// cleared. For example, a title of Settings hides the logo and shows the text, while a
		// title equal to App.name shows only the logo.
		if (!StringUtils.equals(title, App.name) && title != null) {
            getSupportActionBar().setDisplayUseLogoEnabled(false);
			super.setActionBarTitle(title);
		} else {
            getSupportActionBar().setDisplayUseLogoEnabled(true);
			super.setActionBarTitle(null);
		}
	}

	@Override
	protected void handleInternalUri(Uri uri) {
		String host = uri.getHost();
		// Runs a pending root fragment transaction (auto-login on a cold start) before the lookup.
		getSupportFragmentManager().executePendingTransactions();
		// The tab targets need the root fragment, but asset and category do not, because they push
		// their own fragment.
		RootFragment rootFragment = getFragment(RootFragment.class);

		// Hosts are matched ignoring case and map to navigation indexes 0 to 4.
		if (rootFragment != null && StringUtils.equalsIgnoreCase(host, "home")) {
			rootFragment.setNavigationItem(0);
		} else if (rootFragment != null && StringUtils.equalsIgnoreCase(host, "collection")) {
			rootFragment.setNavigationItem(1);
		} else if (rootFragment != null && StringUtils.equalsIgnoreCase(host, "channel")) {
			rootFragment.setNavigationItem(2);
		} else if (rootFragment != null && StringUtils.equalsIgnoreCase(host, "live")) {
			rootFragment.setNavigationItem(3);
		} else if (rootFragment != null && StringUtils.equalsIgnoreCase(host, "discover")) {
			rootFragment.setNavigationItem(4);
		} else if (StringUtils.equalsIgnoreCase(host, "asset") && StringUtils.isNumeric(StringUtils.substring(uri.getPath(), 1))) {
			addFragment(AssetFragment.class).setAsset(Long.parseLong(uri.getPath().substring(1)));
		} else if (StringUtils.equalsIgnoreCase(host, "category") && StringUtils.isNumeric(StringUtils.substring(uri.getPath(), 1))) {
			addFragment(CollectionFragment.class).setCollection(Long.parseLong(uri.getPath().substring(1)));
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Register the MediaRouterCallback:
		mediaRouter.addCallback(mediaRouteSelector, mediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregister the MediaRouterCallback:
		mediaRouter.removeCallback(mediaRouterCallback);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Inflate the menu and set up the cast button
		getMenuInflater().inflate(R.menu.main, menu);
		// Must run after the inflate, since it binds the Cast button to the MediaRouteButton item
		// in that menu.
		CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.MediaRouteButton);

		// Update the menu
		updateMenu();

		return true;
	}

	@Override 
	public boolean onOptionsItemSelected (MenuItem item) {
		switch (item.getItemId()) {
			case R.id.HelpButton: {
				// Opens the FAQ page outside the app with the current language as the store
				// parameter; for example, language de gives ___store=de.
				handleExternalUri(Uri.parse(String.format("%s/faq?___store=%s", "https://www.media-store.example", getApp().getLanguage())));
				return true;
			}
			case R.id.LoginButton: {
				addFragment(LoginFragment.class);
				return true;
			}
			case R.id.InfoButton: {
				addFragment(InfoFragment.class);
				return true;
			}
			case R.id.AboutButton: {
				Dialogs.show(this, getString(R.string.About_Title), String.format("Version: %s\n\nEntwicklung: Example Studio GmbH\nhttp://www.studio.example", App.version), getString(R.string.Dialog_Button_OK), null, null, null);
				return true;
			}
			// Profile and Bookmarks break instead of returning, so after their fragment is added
			// the item still goes to the superclass.
			case R.id.ProfileButton: {
				addFragment(ProfileFragment.class);
				break;
			}
			case R.id.BookmarksButton: {
				addFragment(BookmarksFragment.class);
				break;
			}
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onSessionStarting(Session session) {
		Log.debug(this, "onSessionStarting");		
	}

	@Override	
	public void onSessionStarted(Session session, String sessionId) {
		Log.debug(this, "onSessionStarted");

		// An open player gets setPlayer both when a session starts and when one ends; the other
		// session events are only logged.
		PlayerFragment playerFragment = getFragment(PlayerFragment.class);
		if (playerFragment != null) {
			playerFragment.setPlayer();
		}
	}

	@Override 
	public void onSessionStartFailed(Session session, int error) {
		Log.debug(this, "onSessionStartFailed");
	}

	@Override
	public void onSessionEnding(Session session) {
		Log.debug(this, "onSessionEnding");
	}

	@Override
	public void onSessionEnded(Session session, int error) {
		Log.debug(this, "onSessionEnded");

		PlayerFragment playerFragment = getFragment(PlayerFragment.class);
		if (playerFragment != null) {
			playerFragment.setPlayer();
		}
	}

	@Override
	public void onSessionResuming(Session session, String sessionId) {
		Log.debug(this, "onSessionResuming");
	}

	@Override
	public void onSessionResumed(Session session, boolean wasSuspended) {
		Log.debug(this, "onSessionResumed");
	}

	@Override
	public void onSessionResumeFailed(Session session, int error) {
		Log.debug(this, "onSessionResumeFailed");
	}

	@Override
	public void onSessionSuspended(Session session, int reason) {
		Log.debug(this, "onSessionSuspended");
	}

	/**
	 * Every route event calls the base method and then only writes a debug log.
	 */
	private class MediaRouterCallback extends MediaRouter.Callback {
		@Override
		public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRouteAdded(router, route);
			Log.debug(Activity.this, "onRouteAdded");
		}

		@Override
		public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRouteRemoved(router, route);
			Log.debug(Activity.this, "onRouteRemoved");
		}

		@Override
		public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRouteChanged(router, route);
			Log.debug(Activity.this, "onRouteChanged");
		}

		@Override
		public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRouteSelected(router, route);
			Log.debug(Activity.this, "onRouteSelected");
		}

		@Override
		public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRouteUnselected(router, route);
			Log.debug(Activity.this, "onRouteUnselected");
		}
	}
}
