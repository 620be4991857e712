/*
 * Abstract activity base that ties together lifecycle logging, tracking, a tag-keyed fragment
 * stack, key handling, loader tasks and an in-layout exception panel. showFragment puts fragments
 * into a container, hides the previous top, and can add back-stack entries named by the fragment's
 * tag. getRootFragment finds the top by looking up the last entry's name as a tag, falling back to
 * "RootFragment" and then "HomeFragment". Every back-stack change refreshes the top fragment's
 * title and hides the exception panel. Errors from loaders, fragment creation or callers go to
 * onException, which reports to App and fills R.id.ContentException with back, support-mail and
 * retry actions.
 */
package com.peldelio.framework;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.peldelio.framework.api.APIException;
import com.peldelio.framework.events.ConfigurationChangedEvent;
import com.peldelio.framework.fragments.BackStackHandler;
import com.peldelio.framework.fragments.KeyDownHandler;
import com.peldelio.framework.fragments.KeyUpHandler;
import com.peldelio.framework.loaders.ParameterizedLoaderTask;
import com.peldelio.framework.loaders.SimpleLoaderCallback;
import com.peldelio.framework.loaders.SimpleLoaderTask;
import com.peldelio.framework.utilities.AndroidUtils;

import java.util.Map;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseActivity<AppType extends App> extends ActivitySuperclass implements ExceptionHandler, LogSource
{
	/**
	 * Filled in onCreate; onStart and onStop use it only for Tracking.Trackable subclasses.
	 */
	@Inject
	private Tracking tracking;
	public UiQuery ui;
	/**
	 * Holds the menu from the latest onCreateOptionsMenu; it is null before the first call.
	 */
	private Menu menu;

	/**
	 * Forwards loader errors and clears to the owning activity, so they reach its exception panel.
	 */
	protected abstract class LoaderCallback implements SimpleLoaderCallback
	{
		@Override
		public void onException(Throwable throwable)
		{
			BaseActivity.this.onException(throwable);
		}

		@Override
		public void onPostLoaded()
		{
		}

		@Override
		public void onClearException()
		{
			BaseActivity.this.onClearException();
		}
	}

	protected abstract class ParameterizedLoaderCallback<ParameterType, ResultType>
		implements com.peldelio.framework.loaders.ParameterizedLoaderCallback<ParameterType, ResultType>
	{
		@Override
		public void onException(Throwable ex)
		{
			BaseActivity.this.onException(ex);
		}

		@Override
		public void onPostLoaded(ResultType result)
		{
		}

		@Override
		public void onClearException()
		{
			BaseActivity.this.onClearException();
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        Di.inject(this);

		// Registered here and again in onStart, so App's reference follows whichever activity
		// started last.
		App.setFragmentActivity(this);

		Log.verbose(this, "create");

		ui = new UiQuery(this);

		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
		{
			public void onBackStackChanged()
			{
				// Exceptions from updateTitle or onClearException are caught and ignored here.
				android.support.v4.app.Fragment topFragment = getTopFragment();
				try
				{
					if (topFragment instanceof Fragment)
					{
						((Fragment)topFragment).updateTitle();
					}

					onClearException();
				}
				catch (Exception e)
				{
				}
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		Log.verbose(this, "destroy");

		// Cleared only if still pointing here, since a newer activity may already have replaced
		// the reference.
		if (App.getFragmentActivity() == this)
		{
			App.setFragmentActivity(null);
		}

		try
		{
			super.onDestroy();
		}
		catch (Exception e)
		{
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		App.setFragmentActivity(this);

		Log.verbose(this, "start");

		if (this instanceof Tracking.Trackable)
		{
			tracking.trackActivityStart(this);
		}
	}

	@Override
	protected void onStop()
	{
		Log.verbose(this, "stop");

		if (this instanceof Tracking.Trackable)
		{
			// The stop is tracked before super.onStop, mirroring start being tracked after
			// super.onStart.
			tracking.trackActivityStop(this);
		}

		super.onStop();
	}

	@Override
	protected void onResume()
	{
		Log.verbose(this, "resume");

		super.onResume();
	}

	@Override
	protected void onPause()
	{
		Log.verbose(this, "pause");

		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		android.support.v4.app.Fragment fragment = getTopFragment();

		// The top fragment sees the key first. If its handler returns true, the activity's default
		// handling is skipped.
		if (fragment instanceof KeyDownHandler && ((KeyDownHandler)fragment).onKeyDown(keyCode, event))
		{
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		android.support.v4.app.Fragment fragment = getTopFragment();

		if (fragment instanceof KeyUpHandler && ((KeyUpHandler)fragment).onKeyUp(keyCode, event))
		{
			return true;
		}

		Navigation navigationActivity;
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_MENU:
			{
				// The menu key toggles navigation only for Navigation implementations, but it is
				// consumed in every case.
				navigationActivity = (this instanceof Navigation ? (Navigation)this : null);
				if (navigationActivity != null)
				{
					if (navigationActivity.isNavigationOpen())
					{
						navigationActivity.closeNavigation();
					}
					else
					{
						navigationActivity.openNavigation();
					}
				}
				return true;
			}
			case KeyEvent.KEYCODE_BACK:
			{
				// Back first closes open navigation. Otherwise it pops one entry, or finishes when
				// the stack is empty. It always returns true.
				navigationActivity = (this instanceof Navigation ? (Navigation)this : null);
				if (navigationActivity != null && navigationActivity.isNavigationOpen())
				{
					navigationActivity.closeNavigation();
					return true;
				}

				if (isFragmentStackEmpty())
				{
					finish();
				}
				else
				{
					popFragmentStack();
				}
				return true;
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		// The window format is set to 32-bit RGBA once the window is attached.
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	public void setFullscreen(boolean enabled)
	{
		if (enabled)
		{
			// The flags are swapped in pairs, so only one of FULLSCREEN and FORCE_NOT_FULLSCREEN
			// is set at a time.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
	}

	@Override
	public String getLogSourceName()
	{
		return getClass().getSimpleName();
	}

	public Menu getMenu()
	{
		return menu;
	}

	public void updateMenu()
	{
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		this.menu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				// Home/Up pops one back-stack entry and does nothing when the stack is empty.
				popFragmentStack();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	public AppType getApp()
	{
		// Unchecked cast; the manifest's application class must be AppType or a subclass.
		return (AppType)getApplication();
	}

	@SuppressWarnings("unchecked")
	public <T extends android.support.v4.app.Fragment> T getFragment(Class<T> clazz, String tag)
	{
		android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
		// Returns null when no fragment has the tag, or when the one found is not of clazz.
		if (fragment == null || !clazz.isInstance(fragment))
		{
			return null;
		}
		return (T)getSupportFragmentManager().findFragmentByTag(tag);
	}

	public <T extends android.support.v4.app.Fragment> T getFragment(Class<T> clazz)
	{
		return getFragment(clazz, clazz.getSimpleName());
	}

	private <T extends android.support.v4.app.Fragment> T showFragment(Class<T> clazz, String tag, int containerId)
	{
		android.support.v4.app.Fragment topFragment = getTopFragment();

		// When the same class is already on top and duplicates are off, it is returned as is and
		// no transaction happens.
		if (topFragment != null && topFragment.getClass() == clazz && topFragment instanceof Fragment && !((Fragment)topFragment).getAllowDuplicates())
		{
			return (T)topFragment;
		}

		onClearException();

		T fragment = null;

		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragment = getFragment(clazz, tag);

		// Creates a new instance when none exists under the tag, or when duplicates are allowed.
		// newInstance needs a public no-arg constructor; on failure the error goes to onException
		// and null is returned.
		if (fragment == null || (fragment instanceof Fragment && ((Fragment)fragment).getAllowDuplicates()))
		{
			try
			{
				fragment = clazz.newInstance();
			}
			catch (Exception e)
			{
				this.onException(e);
				return null;
			}

			if (topFragment != null)
			{
				// Overlay fragments leave the previous top visible. Otherwise the current focus is
				// stored on the old top and that fragment is hidden.
				if (!(fragment instanceof Fragment) || !(((Fragment)fragment).isOverlay()))
				{
					if (topFragment instanceof Fragment)
					{
						((Fragment)topFragment).savedFocusedView = this.getCurrentFocus();
					}

					fragmentTransaction.hide(topFragment);
				}
			}
			fragmentTransaction.add(containerId, fragment, tag);
			fragmentTransaction.show(fragment);
		}
		else
		{
			// An existing fragment under this tag is shown again rather than added a second time.
			if (topFragment != null)
			{
				if (!(fragment instanceof Fragment) || !(((Fragment)fragment).isOverlay()))
				{
					if (topFragment instanceof Fragment)
					{
						((Fragment)topFragment).savedFocusedView = this.getCurrentFocus();
					}

					fragmentTransaction.hide(topFragment);
				}
			}

			fragmentTransaction.show(fragment);
		}

		// Only BackStackHandler fragments that opt in get an entry, named by the tag.
		// getRootFragment finds the top through that name, so other fragments are found only under
		// "RootFragment" or "HomeFragment".
		if (fragment instanceof BackStackHandler && (((BackStackHandler)fragment).getAddToBackStack()))
		{
			fragmentTransaction.addToBackStack(tag);
		}

		// The commit is allowed after state is saved, at the price that the change may not survive
		// a state restore.
		fragmentTransaction.commitAllowingStateLoss();

		return fragment;
	}

	public <T extends android.support.v4.app.Fragment> T addFragment(Class<T> clazz, int containerId)
	{
		return showFragment(clazz, clazz.getSimpleName(), containerId);
	}

	public <T extends android.support.v4.app.Fragment> T addFragment(Class<T> clazz)
	{
		return addFragment(clazz, R.id.Content);
	}

	public <T extends android.support.v4.app.Fragment> T replaceFragment(Class<T> clazz, int containerId)
	{
		// The stack is cleared first, so the new fragment sits directly above the root.
		clearFragmentStack();
		return showFragment(clazz, clazz.getSimpleName(), containerId);
	}

	public <T extends android.support.v4.app.Fragment> T replaceFragment(Class<T> clazz)
	{
		return replaceFragment(clazz, R.id.Content);
	}


	public void removeFragment(Fragment fragment)
	{
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.remove(fragment);
		fragmentTransaction.commitAllowingStateLoss();
	}

	public <T extends android.support.v4.app.Fragment> T setRootFragment(Class<T> clazz)
	{
		clearFragmentStack();

		T fragment;

		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

		// After the stack is cleared, this lookup yields the "RootFragment" or "HomeFragment"
		// fragment, which is removed. The new one is added as "RootFragment" with no back-stack
		// entry.
		android.support.v4.app.Fragment rootFragment = getRootFragment();
		if (rootFragment != null)
		{
			fragmentTransaction.hide(rootFragment);
			fragmentTransaction.remove(rootFragment);
		}

		try
		{
			fragment = clazz.newInstance();
		}
		catch (Exception e)
		{
			onException(e);
			return null;
		}

		fragmentTransaction.add(R.id.Content, fragment, "RootFragment");
		fragmentTransaction.show(fragment);

		fragmentTransaction.commitAllowingStateLoss();

		return fragment;
	}

	protected boolean isFragmentStackEmpty()
	{
		return getSupportFragmentManager().getBackStackEntryCount() == 0;
	}

	public void clearFragmentStack()
	{
		if (isFragmentStackEmpty())
		{
			return;
		}
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry.
		this.popFragmentStack(null);
	}

	public void popFragmentStack(String stackStateName)
	{
		if (isFragmentStackEmpty())
		{
			return;
		}
		// The pop runs synchronously, removing the named entry and everything above it, so
		// updateTopFragment sees the new state.
		getSupportFragmentManager().popBackStackImmediate(stackStateName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		updateTopFragment();
	}

	public void popFragmentStack()
	{
		if (isFragmentStackEmpty())
		{
			return;
		}
		getSupportFragmentManager().popBackStackImmediate();
		updateTopFragment();
	}

	private void updateTopFragment()
	{
		// Explicitly shows whatever is now on top, for example a fragment that a push had hidden.
		android.support.v4.app.Fragment topFragment = getTopFragment();
		if (topFragment != null)
		{
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.show(topFragment);
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

	public android.support.v4.app.Fragment getTopFragment()
	{
		// The top and the root come from the same lookup.
		return getRootFragment();
	}

	public android.support.v4.app.Fragment getRootFragment()
	{
		android.support.v4.app.Fragment topFragment = null;

		if (getSupportFragmentManager().getBackStackEntryCount() > 0)
		{
			// For example, back-stack entries [A, B] lead to a lookup of the fragment tagged "B".
			topFragment = getSupportFragmentManager().findFragmentByTag(getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName());
		}
		if (topFragment == null)
		{
			topFragment = getSupportFragmentManager().findFragmentByTag("RootFragment");
		}
		if (topFragment == null)
		{
			topFragment = getSupportFragmentManager().findFragmentByTag("HomeFragment");
		}
		return topFragment;
	}

	protected boolean isSoftInputVisible()
	{
		// The soft input counts as visible when the root view is more than 300 pixels taller than
		// the content view.
		return ((ui.id(R.id.Content).getView().getRootView().getHeight()) - (ui.id(R.id.Content).getView().getHeight())) > 300;
	}

	public void showSoftInput(final View view)
	{
		view.requestFocus();
		// A zero-delay post runs after the focus request has been handled in the view's message
		// queue.
		view.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				InputMethodManager imm = (InputMethodManager)getApp().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 0);
	}

	public void hideSoftInput()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}

	public abstract void updateTitle();

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		EventBus.getDefault().post(new ConfigurationChangedEvent(newConfig));
	}

	public SimpleLoaderTask load(SimpleLoaderCallback callback, boolean silent)
	{
		// The task gets this activity and the silent flag before it starts, and it is returned so
		// the caller can keep it.
		SimpleLoaderTask task = new SimpleLoaderTask(callback);
		task.setActivity(this);
		task.setSilent(silent);
		task.execute();
		return task;
	}

	public SimpleLoaderTask load(SimpleLoaderCallback callback)
	{
		return load(callback, false);
	}

	public <ParamType, ResultType> ParameterizedLoaderTask<ParamType, ResultType> load(ParameterizedLoaderCallback<ParamType, ResultType> callback, boolean silent,
		ParamType... parameters)
	{
		ParameterizedLoaderTask<ParamType, ResultType> task = new ParameterizedLoaderTask<ParamType, ResultType>(callback);
		task.setActivity(this);
		task.setSilent(silent);
		// The varargs parameters are passed straight to the task's execute.
		task.execute(parameters);
		return task;
	}

	public <ParamType, ResultType> ParameterizedLoaderTask<ParamType, ResultType> load(ParameterizedLoaderCallback<ParamType, ResultType> callback, ParamType... parameters)
	{
		return load(callback, false, parameters);
	}

	public String getTrackingKey()
	{
		return getClass().getSimpleName();
	}

	public Map<String, Object> getTrackingValues()
	{
		return null;
	}

	@Override
	public void onException(Throwable e)
	{
		// The order is: report through App, reset Progress, then fill and show the panel.
		getApp().onException(e);

		Progress.reset();

		final String text;
		// APIException messages are shown as is; others get the class name as a prefix, e.g.
		// "IOException: timeout".
		if (e instanceof APIException)
		{
			text = e.getMessage();
		}
		else
		{
			text = String.format("%s: %s", e.getClass().getSimpleName(), e.getMessage());
		}

		ui.id(R.id.ExceptionText).text(text);
		ui.id(R.id.ExceptionBackButton).clicked(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});
		ui.id(R.id.ExceptionSupportButton).clicked(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent mailIntent = new Intent(Intent.ACTION_SEND);
				mailIntent.setType("message/rfc822");
				mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.ExceptionDialog_SupportEMail) });
				mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Fehlerbericht");
				// The mail body is the shown text, blank lines, then App.version and the device
				// model.
				mailIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s\n\n\nVersion %s\n%s", text, App.version, Build.MODEL));
				startActivity(Intent.createChooser(mailIntent, "E-Mail"));
			}
		});
		// The support button is hidden on television devices.
		ui.id(R.id.ExceptionSupportButton).visible(!AndroidUtils.isTelevision);
		ui.id(R.id.ExceptionRetryButton).clicked(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Retry hides the panel, then recreates the activity.
				onClearException();
				recreate();
			}
		});
		ui.id(R.id.ContentException).visible();

		if (this instanceof Navigation)
		{
			final Navigation navigation = (Navigation)this;
			// When navigation is open, it is closed and the retry button gets focus after 500 ms.
			// The return skips the immediate focus below.
			if (navigation.isNavigationOpen())
			{
				navigation.closeNavigation();
				ui.id(R.id.ExceptionRetryButton).getView().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						ui.id(R.id.ExceptionRetryButton).getView().requestFocus();
					}
				}, 500);
				return;
			}
		}

		ui.id(R.id.ExceptionRetryButton).getView().requestFocus();
	}

	@Override
	public void onClearException()
	{
		getApp().onClearException();
		// Also runs on every back-stack change and before each fragment is shown, so the panel
		// disappears on navigation.
		ui.id(R.id.ContentException).gone();
	}
}
