/*
 * Base Application class. On creation it records package metadata and the device ID in static
 * fields, installs a process-wide crash handler, switches debug logging by the manifest debuggable
 * flag, and picks AQuery's image cache directory. It supplies itself, the default EventBus, its
 * Context and a Tracking instance through Feather @Provides methods. A static reference to the
 * current BaseActivity is set and cleared by that activity's lifecycle; hasUi and openInPlayStore
 * depend on it. Exceptions are logged and passed to the injected Tracking.
 */
package com.peldelio.framework;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.util.DisplayMetrics;

import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.codejargon.feather.Provides;
import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public abstract class App extends Application implements ExceptionHandler, LogSource
{
	public static final String LOG_SOURCE = "App";

	/**
	 * Starts as true and stays so if the package lookup below fails; otherwise the manifest flag
	 * replaces it.
	 */
	public static boolean isDebugable = true;
	public static String deviceID;
	public static ApplicationInfo applicationInfo;
	public static PackageInfo packageInfo;
	public static String name;
	public static String version;
	public static int versionCode;

	@Inject
	protected Tracking tracking;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Assigned before anything else, so getInstance and setLocale have a value from here on.
		instance = this;

        Di.init(this);
        Di.inject(this);

		try
		{
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);

			name = packageInfo.applicationInfo.loadLabel(getApplicationContext().getPackageManager()).toString();
			version = packageInfo.versionName;
			versionCode = packageInfo.versionCode;
			// True only when the FLAG_DEBUGGABLE bit is set in the application flags.
			isDebugable = (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;

			deviceID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// On this failure the static metadata fields keep their defaults: null, 0, and
			// isDebugable true.
			e.printStackTrace();
		}

		// Bei nicht abgefangenen Exceptions
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			public void uncaughtException(Thread thread, Throwable throwable)
			{
				// Gemeinsamer Exception-Handler
				onException(throwable);

				// After the shared handler has reported the throwable, the process ends with
				// status 1.
				System.exit(1);
			}
		});

		if (isDebugable)
		{
			// The debug tree is planted only for debuggable builds.
			Timber.plant(new Timber.DebugTree());
		}

		AQUtility.setDebug(isDebugable);
		FragmentManager.enableDebugLogging(isDebugable);
		LoaderManager.enableDebugLogging(isDebugable);

		// Builds the path external-storage-root/Android/data/<package>/cache/.
		File imageCacheDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + applicationInfo.packageName + "/cache/");
		try
		{
			// Externen Cache als Standard fuer Bilder setzen
			if (!imageCacheDir.isDirectory() && !imageCacheDir.mkdirs())
			{
				// This empty IOException only jumps to the fallback below. Any other exception
				// from the directory checks lands there too.
				throw new IOException();
			}
		}
		catch (final Exception e)
		{
			// Bei Fehler internen Cache setzen
			imageCacheDir = instance.getCacheDir();
			// The mkdirs result is not checked; AQuery gets this directory either way.
			if (!imageCacheDir.isDirectory())
			{
				imageCacheDir.mkdirs();
			}
		}

		AQUtility.setCacheDir(imageCacheDir);
	}

	@Override
	public void onClearException()
	{
	}

	@Singleton
	@Provides
	public static App getInstance()
	{
		return instance;
	}

	@Singleton
	@Provides
	public EventBus getEventBus()
	{
		return EventBus.getDefault();
	}

	@Singleton
	@Provides
	public Context getContext()
	{
		return this;
	}

	/**
	 * Prefers the app's external files directory and uses the internal one when the external call
	 * returns null.
	 */
	public File getAvailableFilesDir()
	{
		File file;
		file = this.getExternalFilesDir(null);
		if (file == null)
		{
			file = this.getFilesDir();
		}
		return file;
	}

	/**
	 * @return null, if external storage is emulated
	 */
	public File getExternalFilesDir()
	{
		File directory = null;

		// API 21 and up can test every external directory; older versions can only test primary
		// storage.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			directory = getExternalFilesDir21();
		}
		else
		{
			directory = getExternalFilesDir11();
		}

		return directory;
	}

	/**
	 * @return null, if external storage is emulated
	 */
	private File getExternalFilesDir11()
	{
		if (Environment.isExternalStorageEmulated())
		{
			return null;
		}

		return getExternalFilesDir(null);
	}

	/**
	 * @return null, if external storage is emulated
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private File getExternalFilesDir21()
	{
		// Returns the first entry that is non-null and not emulated. For example, an emulated
		// primary plus a removable card gives the card's directory. If every entry is emulated or
		// missing, it returns null.
		for (File file : getExternalFilesDirs(null))
		{
			if (file == null) continue;

			if (Environment.isExternalStorageEmulated(file)) continue;

			return file;
		}
		return null;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();

		// Drops AQuery's bitmap cache when the system reports low memory.
		BitmapAjaxCallback.clearCache();
	}

	@Provides
	@Singleton
	public static Tracking provideTracking()
	{
		return new Tracking();
	}

	/**
	 * BaseActivity sets this in onCreate and onStart. It clears it in onDestroy only while it
	 * still points to that activity.
	 */
	private static BaseActivity activity;

	public static BaseActivity getFragmentActivity()
	{
		return activity;
	}

	public static void setFragmentActivity(BaseActivity activity)
	{
		App.activity = activity;
	}

	public static boolean hasUi()
	{
		return activity != null;
	}

	private static App instance;

	/**
	 * Changes the shared Configuration's locale in place and pushes it back to the resources. This
	 * needs onCreate to have set instance.
	 */
	public static void setLocale(Locale locale)
	{
		Resources res = instance.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = locale;
		res.updateConfiguration(conf, dm);
	}

	@Override
	public void onException(Throwable throwable)
	{
		Log.exception(throwable);
		// Reached both from the uncaught-exception handler and from BaseActivity.onException.
		tracking.trackException(throwable);
	}

	@Override
	public String getLogSourceName()
	{
		return LOG_SOURCE;
	}

	public void openInPlayStore()
	{
		try
		{
			// Tries a market: URI first; when no app handles it, it falls back to the web store
			// page. A current activity must be registered.
			getFragmentActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + App.getInstance().getPackageName())));
		}
		catch (final ActivityNotFoundException anfe)
		{
			getFragmentActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + App.getInstance().getPackageName())));
		}
	}
}
