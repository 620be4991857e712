/*
 * Shared base for the app's activities. It sets up the Fresco image pipeline over the injected
 * OkHttp client, fonts, the event bus and a connectivity receiver, then passes itself to load as
 * the loader callback. onLoad refreshes cached assets, retries a stored login and keeps the splash
 * up for at least one second. onLoaded then picks the root fragment and dispatches the launch URI.
 * Login and logout events swap the root fragment, URIs are split between subclass handling and an
 * external view intent, and play opens the player overlay.
 */
package com.elvivia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.peldelio.framework.Log;
import com.peldelio.framework.loaders.SimpleLoaderCallback;
import com.peldelio.framework.utilities.AndroidUtils;
import com.facebook.common.internal.Supplier;
import com.facebook.common.soloader.SoLoaderShim;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.elvivia.app.api.API;
import com.elvivia.app.api.APIGetCall;
import com.elvivia.app.events.LoginEvent;
import com.elvivia.app.events.LogoutEvent;
import com.elvivia.app.events.NetworkChangeEvent;
import com.elvivia.app.fragments.BasePlayerFragment;
import com.elvivia.app.fragments.LoginFragment;
import com.elvivia.app.fragments.PlayerFragment;
import com.elvivia.app.fragments.RootFragment;
import com.elvivia.app.models.Asset;
import com.elvivia.app.models.Login;

import javax.inject.Inject;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class BaseActivity extends com.peldelio.framework.Activity<App> implements SimpleLoaderCallback {
	static {
		try {
			// Runs once, when the class is first loaded.
			SoLoaderShim.loadLibrary("webp");
		} catch (UnsatisfiedLinkError e) {
			// Continue without WebP support
		}
	}

	@Inject protected API api;
	@Inject protected Preferences preferences;
	@Inject protected OkHttpClient httpClient;

	/**
	 * Turns every connectivity broadcast into a NetworkChangeEvent on the default bus; it is
	 * registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver networkConnectionChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            EventBus.getDefault().post(new NetworkChangeEvent());
		}
	};

	@Override
	public void onTrimMemory(int level) {
	    super.onTrimMemory(level);

	    // Drops all in-memory images at every trim level, not only the severe ones.
	    Fresco.getImagePipeline().clearMemoryCaches();
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(null);

		// Fresco is process-wide, so a recreated activity reuses the first setup instead of
		// initializing it again.
		if (!Fresco.hasBeenInitialized()) {
			ImagePipelineConfig.Builder configBuilder = OkHttpImagePipelineConfigFactory.newBuilder(this, httpClient);

			// Caps the bitmap cache at 64 MiB (64 * 1024 * 1024 = 67,108,864 bytes) and leaves the
			// entry-count, eviction-queue and entry-size limits at Integer.MAX_VALUE.
			final MemoryCacheParams bitmapCacheParams = new MemoryCacheParams(64 * 1024 * 1024, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
			configBuilder.setBitmapMemoryCacheParamsSupplier(new Supplier<MemoryCacheParams>() {
				@Override
				public MemoryCacheParams get() {
					return bitmapCacheParams;
				}
			});

			Fresco.initialize(this, configBuilder.build());
		}

		// Initialize calligraphy
		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
			.setDefaultFontPath("fonts/Ubuntu-Regular.ttf")
			.setFontAttrId(R.attr.fontPath)
			.build()
		);

		setContentView(R.layout.main);
		setTitle(App.name);
		updateTitle();

		// Must happen before any LoginEvent or LogoutEvent can reach onLogin or onLogout; the
		// registration is undone in onDestroy.
		EventBus.getDefault().register(this);

		registerReceiver(networkConnectionChangedReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// Passes this activity as the SimpleLoaderCallback, whose onLoad, onPostLoaded and
		// onLoaded follow below.
		load(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unregisterReceiver(networkConnectionChangedReceiver);

		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	public Fragment getTopFragment() {
		PlayerFragment playerFragment = getFragment(PlayerFragment.class);
		// A player that is not minimized counts as the top fragment, ahead of the regular stack.
		if (playerFragment != null && !playerFragment.isMinimized()) {
			return playerFragment;
		}
		return super.getTopFragment();
	}

	@Override
	public void onLoad() throws Exception {
		long loadStartTimeUTC = System.currentTimeMillis();

		// Update assets cache
		long timestampUTC = preferences.getAssetsCacheTimestamp();

		// A zero timestamp marks the first run: nothing is fetched, and only the current time is
		// stored as the baseline.
		if (timestampUTC == 0) {
			timestampUTC = System.currentTimeMillis();
		} else {
			// Fetch assets updated since the last run
			APIGetCall getAssetsCall = new APIGetCall();
			getAssetsCall.setEntity(Asset.class);
			// The stored milliseconds are sent as whole seconds, so 90,500 ms becomes 90; each run
			// asks for at most 500 assets.
			getAssetsCall.addParam("updated_since", timestampUTC / 1000);
			getAssetsCall.addParam("limit", 500);

			// Taken before the fetch, so assets changed during it are fetched again next time. If
			// the fetch throws, the save below is skipped and the old timestamp stays.
			timestampUTC = System.currentTimeMillis();

			for (Asset asset : api.getEntities(Asset.class, getAssetsCall)) {
				api.setCache(asset);
			}
		}

		preferences.setAssetsCacheTimestamp(timestampUTC);

		// Auto login
		try {
			Login login = preferences.getLogin();
			if (login != null) {
				api.login(login);
			}
		} catch (Exception e) {
			Log.exception(this, "onLoad", e);
		}

		// Employ a splash delay
		long remainingTime = loadStartTimeUTC + 1000 - System.currentTimeMillis();
		if (remainingTime > 0) {
			Thread.sleep(remainingTime);
		}
	}

	@Override
	public void onPostLoaded() { }

	@Override
	public void onLoaded() {
		preferences.triggerAppStart();

		// Without a network, nothing is set here, so no root fragment is chosen and the launch URI
		// is not handled.
		if (AndroidUtils.isNetworkAvailable()) {
			if (!api.isLoggedIn()) {
				setRootFragment(LoginFragment.class);
			}

			handleUri(getIntent().getData());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {}

	public void handleUri(Uri uri) {
		// A null URI leaves the fragment stack alone. Any other URI clears the stack before
		// dispatch, even one that opens outside the app.
		if (uri == null) { return; }

		// Clear fragment stack
		clearFragmentStack();

		// The scheme is compared ignoring case, and every other scheme goes to an external view
		// intent.
		if (StringUtils.equalsIgnoreCase(uri.getScheme(), "fidelioapp")) {
			handleInternalUri(uri);
		} else {
			handleExternalUri(uri);
		}
	}

	protected void handleExternalUri(Uri uri) {
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	protected abstract void handleInternalUri(Uri uri);
	
	/**
	 * Runs on the main thread. Together with onLogout, it swaps the root between RootFragment and
	 * LoginFragment and refreshes the menu.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN) 
	public void onLogin(LoginEvent event) {
		showSnackbar(getString(R.string.Login_Message));
		updateMenu();
		setRootFragment(RootFragment.class);	
	}

	@Subscribe(threadMode = ThreadMode.MAIN) 
	public void onLogout(LogoutEvent event) {
		showSnackbar(getString(R.string.Logout_Message));
		updateMenu();
		setRootFragment(LoginFragment.class);	
	}

	public void showSnackbar(String message) {		
		// Anchored to the Content view with a long duration; the text view id comes from the
		// design library's snackbar layout.
		final Snackbar snackbar = Snackbar.make(ui.id(R.id.Content).getView(), message, Snackbar.LENGTH_LONG);

		TextView snackbarText = (TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
		snackbarText.setTextColor(ContextCompat.getColor(this, R.color.Elvivia_White));
		snackbar.show();
	}

	public void play(Asset asset, boolean eventIgnoreRelations) {
		// Wraps an already known asset in a load listener and delegates to the other play.
		play(new BasePlayerFragment.OnLoadListener(asset), eventIgnoreRelations);
	}

	public void play(BasePlayerFragment.OnLoadListener onAssetLoadListener, boolean eventIgnoreRelations) {
		// The player goes into ContentOverlay rather than the main content, and it gets its
		// relation flag and load listener right after it is added.
		PlayerFragment playerFragment = addFragment(PlayerFragment.class, R.id.ContentOverlay);
		playerFragment.setEventIgnoreRelations(eventIgnoreRelations);
		playerFragment.setOnLoadListener(onAssetLoadListener);
	}
}
