/*
 * Base support-library fragment that wraps a subclass layout in a shared frame with progress and
 * exception views and drives a show, refresh, load, update cycle. showView, run from onResume or
 * on unhiding, calls refreshView while a refresh is pending. refreshView calls onRefreshView and
 * then either starts a SimpleLoaderTask for Loadable subclasses, whose onLoaded and onPostLoaded
 * lead to updateView, or calls updateView directly. updateView reveals the content, calls
 * onUpdateView and clears the pending flags. Failures go through onException, which replaces the
 * content with a panel offering back, support and retry, and tracked loader tasks are cancelled in
 * onDestroyView.
 */
package com.peldelio.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.util.AQUtility;
import com.peldelio.framework.api.APIException;
import com.peldelio.framework.fragments.BackStackHandler;
import com.peldelio.framework.loaders.LoaderTask;
import com.peldelio.framework.loaders.ParameterizedLoaderTask;
import com.peldelio.framework.loaders.SimpleLoaderCallback;
import com.peldelio.framework.loaders.SimpleLoaderTask;
import com.peldelio.framework.utilities.AndroidUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public abstract class Fragment<AppType extends App, FragmentActivityType extends BaseActivity> extends android.support.v4.app.Fragment
		implements ExceptionHandler, LogSource, BackStackHandler {

	/**
	 * Callback whose data is loaded by a {@link SimpleLoaderTask}.
	 */
	public interface Loadable extends SimpleLoaderCallback {
	}

	/**
	 * Loads additional data; on television before the view is updated, otherwise after the main load.
	 */
	public interface LoadableBehind {
		public void onLoadBehind() throws Exception;
	}

	/**
	 * Inner class, so each callback reports failures to its enclosing fragment's exception panel;
	 * onPostLoaded defaults to doing nothing, leaving subclasses only onLoad and onLoaded to
	 * write.
	 */
	public abstract class LoaderCallback implements Loadable {
		protected LoaderCallback() {
		}

		@Override
		public void onException(Throwable t) {
			Fragment.this.onException(t);
		}

		@Override
		public void onClearException() {
			Fragment.this.onClearException();
		}

		@Override
		public void onPostLoaded() {
		}
	}

	/**
	 * Parameterized counterpart of LoaderCallback, forwarding exceptions the same way, with a
	 * no-op onPostLoaded(result) by default.
	 */
	public abstract class ParameterizedLoaderCallback<ParameterType, ResultType> implements com.peldelio.framework.loaders.ParameterizedLoaderCallback<ParameterType, ResultType> {
		protected ParameterizedLoaderCallback() {
		}

		@Override
		public void onException(Throwable t) {
			Fragment.this.onException(t);
		}

		@Override
		public void onClearException() {
			Fragment.this.onClearException();
		}

		@Override
		public void onPostLoaded(ResultType result) {
		}
	}

	private int layoutId;
	private String title;
	private String subtitle;
	/**
	 * Set when a view is created or through setForceRefreshView, and cleared only by an updateView
	 * that completes; showView refreshes only while this is true.
	 */
	private boolean refreshViewNeeded;
	/**
	 * True from view creation, or from a retry, until the first updateView that completes; it
	 * makes refreshView show ContentProgress and is passed on to onRefreshView.
	 */
	private boolean initialRefreshView;
	/**
	 * Delay handed to AQUtility.postDelayed for the first refresh; it is set back to zero once
	 * that delayed refresh has run.
	 */
	private long initialRefreshViewDelay;
	private int menuResId;
	private Menu menu;
	private boolean allowDuplicates;
	private boolean addToBackStack = true;
	private View contentView;
	private boolean overlay;
	/**
	 * Guarded by synchronizing on the list itself; it holds the loads that onDestroyView may
	 * cancel.
	 */
	private List<LoaderTask> tasks = new ArrayList<LoaderTask>();
	protected UiQuery ui;

	/**
	 * Filled by Di.inject in the constructor, so Di.init must have run before any fragment is
	 * created.
	 */
	@Inject
	private Tracking tracking;

	public Fragment() {
		Di.inject(this);
	}

	protected void setLayoutId(int layoutId) {
		this.layoutId = layoutId;
	}

	protected int getLayoutId() {
		return layoutId;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	protected String getSubtitle() {
		return this.subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	protected void setOptionsMenu(int menuResId) {
		// Without setHasOptionsMenu the framework would never call onCreateOptionsMenu.
		setHasOptionsMenu(true);
		this.menuResId = menuResId;
	}

	public Menu getOptionsMenu() {
		return this.menu;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Zero, the default, means no menu resource was set.
		if (menuResId != 0) {
			inflater.inflate(menuResId, menu);
		} else {
			super.onCreateOptionsMenu(menu, inflater);
		}
		// Kept for getOptionsMenu, which returns null until the menu is first created.
		this.menu = menu;
	}

	public void setAddToBackStack(boolean addToBackStack) {
		this.addToBackStack = addToBackStack;
	}

	@Override
	public boolean getAddToBackStack() {
		return addToBackStack;
	}

	public void setAllowDuplicates(boolean allowDuplicates) {
		this.allowDuplicates = allowDuplicates;
	}

	public boolean getAllowDuplicates() {
		return allowDuplicates;
	}

	public boolean isOverlay() {
		return overlay;
	}

	protected void setOverlay(boolean overlay) {
		this.overlay = overlay;
	}

	@Override
	public void onAttach(Context context) {
		Log.verbose(this, "onAttach");
		super.onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.verbose(this, "onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		long t = Log.startTimerSafe();
		View view = null;
		// With the default layoutId of zero no view is returned, and ui is bound to the activity
		// alone.
		if (getLayoutId() > 0) {
			// The content is inflated with the frame as parent for its layout params but not
			// attached, then inserted at index 0, ahead of the frame's own children.
			view = inflater.inflate(R.layout.fragment, container, false);
			contentView = inflater.inflate(getLayoutId(), (ViewGroup) view, false);
			((ViewGroup) view).addView(contentView, 0);
			ui = new UiQuery(getActivity(), view);

			// The content stays hidden and the progress indicator shows until updateView runs.
			contentView.setVisibility(View.GONE);
			ui.id(R.id.ContentProgress).visible();
		} else {
			ui = new UiQuery(getActivity());
		}
		onCreateView();
		Log.stopTimerSafe(t, this, "onCreateView");
		// Only Tracking.Trackable subclasses report the screen, using getTrackingKey and
		// getTrackingValues.
		if (this instanceof Tracking.Trackable) {
			tracking.trackScreen(getTrackingKey(), getTrackingValues());
		}

		// Each newly created view needs its first refresh at the next showView.
		refreshViewNeeded = true;
		initialRefreshView = true;
		return view;
	}

	protected void onCreateView() {
	}

	public UiQuery getUi() {
		return ui;
	}

	public boolean isViewVisible() {
		return !isHidden() && getUserVisibleHint();
	}

	public void showView() {
		Log.verbose(this, "onShowView");
		onShowView();
		// The title and menu are updated only for a visible fragment that is not an overlay.
		if (isViewVisible() && !isOverlay()) {
			updateTitle();
		}
		if (isViewVisible() && !isOverlay()) {
			getFragmentActivity().updateMenu();
		}
		// Focus is restored in a post on the root view; the null check inside skips the request if
		// an earlier post has already used and cleared the view.
		if (savedFocusedView != null) {
			ui.getRootView().post(new Runnable() {
				@Override
				public void run() {
					if (savedFocusedView == null) {
						return;
					}
					savedFocusedView.requestFocus();
					savedFocusedView = null;
				}
			});
		}
		if (refreshViewNeeded == true) {
			// The delay applies only to the first refresh: the exception panel is cleared at once
			// and the refresh itself is posted.
			if (isInitialRefreshView() && initialRefreshViewDelay > 0) {
				onClearException();
				AQUtility.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Skipped once the view is gone or hidden, or when an earlier post has refreshed.
						if (initialRefreshViewDelay == 0 || getView() == null || !isViewVisible()) {
							return;
						}
						// Zeroing the delay makes other pending posts skip, and later showView
						// calls refresh straight away.
						Fragment.this.initialRefreshViewDelay = 0;
						refreshView();
					}
				}, initialRefreshViewDelay);
			} else {
				refreshView();
			}
		}
	}

	public void hideView() {
		Log.verbose(this, "onHideView");
		if (getFragmentActivity() != null) {
			getFragmentActivity().hideSoftInput();
		}
		onHideView();
	}

	/**
	 * Detaching and attaching again rebuilds the view through onCreateView, which arms a new
	 * initial refresh.
	 */
	public void reloadView() {
		FragmentTransaction trans = getFragmentActivity().getSupportFragmentManager().beginTransaction();
		trans.detach(this);
		trans.attach(this);
		trans.commit();
	}

	public void setInitialRefreshViewDelay(long initialRefreshViewDelay) {
		this.initialRefreshViewDelay = initialRefreshViewDelay;
	}

	/**
	 * Passing true makes the next showView refresh even after an update has completed.
	 */
	public void setForceRefreshView(boolean refresh) {
		refreshViewNeeded = refresh;
	}

	public boolean isInitialRefreshView() {
		return initialRefreshView;
	}

	/**
	 * Synchronously calls {@link onRefreshView} and if the view is {@link Loadable} asynchronously calls {@link onUpdateView} as soon as
	 * {@link Loadable.onLoad} finished.
	 */
	public void refreshView() {
		// A retry starts by removing any exception panel still showing.
		onClearException();
		Log.verbose(this, "onRefreshView");
		if (initialRefreshView) {
			ui.id(R.id.ContentProgress).visible();
		}
		onRefreshView(initialRefreshView);
		// For a Loadable the load runs asynchronously and updateView follows later through
		// onLoaded; otherwise the update runs now.
		if (this instanceof Loadable) {
			load((Loadable) this);
		} else {
			updateView();
		}
	}

	/**
	 * On television a LoadableBehind's extra load runs before updateView, so the view is updated
	 * once with all the data; in every other case updateView runs immediately.
	 */
	public void onLoaded() {
		if (this instanceof LoadableBehind && AndroidUtils.isTelevision) {
			load(new LoaderCallback() {
				@Override
				public void onLoad() throws Exception {
					((LoadableBehind) Fragment.this).onLoadBehind();
				}

				@Override
				public void onLoaded() {
					updateView();
				}
			});
		} else {
			updateView();
		}
	}

	/**
	 * Off television the extra load starts only after the main load, and updateView runs a second
	 * time when it finishes.
	 */
	public void onPostLoaded() {
		if (this instanceof LoadableBehind && !AndroidUtils.isTelevision) {
			load(new LoaderCallback() {
				@Override
				public void onLoad() throws Exception {
					((LoadableBehind) Fragment.this).onLoadBehind();
				}

				@Override
				public void onLoaded() {
					updateView();
				}
			});
		}
	}

	/**
	 * Progress.start and Progress.stop bracket the update; if onUpdateView throws, onException
	 * shows the panel and the flags stay set, so the next showView tries again.
	 */
	public void updateView() {
		Progress.start();
		try {
			long t = Log.startTimerSafe();
			if (contentView != null) {
				contentView.setVisibility(View.VISIBLE);
			}
			onUpdateView();
			// The flags are cleared only after onUpdateView has returned without throwing.
			refreshViewNeeded = false;
			initialRefreshView = false;
			Log.stopTimerSafe(t, this, "onUpdateView");
		} catch (Exception e) {
			onException(e);
		} finally {
			Progress.stop();
			ui.id(R.id.ContentProgress).gone();
		}
	}

	@Override
	public void onStart() {
		Log.verbose(this, "onStart");
		super.onStart();
	}

	@Override
	public void onResume() {
		Log.verbose(this, "onResume");
		// A hidden fragment is not shown here; onHiddenChanged shows it when it is unhidden.
		if (isHidden() == false) {
			showView();
		}
		super.onResume();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			hideView();
		} else {
			showView();
		}
	}

	View savedFocusedView;

	@Override
	public void onPause() {
		Log.verbose(this, "onPause");
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.verbose(this, "onStop");
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		Log.verbose(this, "onDestroyView");
		// Cancels each tracked task that has not finished; loads started with cancelOnDestroyView
		// false, and parameterized loads, are not in the list and go on running.
		synchronized (tasks) {
			for (LoaderTask task : tasks) {
				if (task.isFinished() == false) {
					task.cancel(true);
				}
			}
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		Log.verbose(this, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		Log.verbose(this, "onDetach");
		super.onDetach();
	}

	protected void onShowView() {
	}

	protected void onHideView() {
	}

	protected void onRefreshView(boolean initial) {
	}

	protected void onUpdateView() {
	}

	/**
	 * A fragment added without a tag counts as embedded.
	 */
	public boolean isEmbedded() {
		return getTag() == null;
	}

	@Override
	public String getLogSourceName() {
		return getClass().getSimpleName();
	}

	/**
	 * The task starts running before it is registered, and registration first drops finished tasks
	 * so the list does not grow with every load.
	 */
	protected SimpleLoaderTask load(Loadable loadable, boolean silent, boolean cancelOnDestroyView) {
		SimpleLoaderTask task = new SimpleLoaderTask(loadable);
		task.setFragment(this);
		task.setSilent(silent);
		task.execute();
		if (cancelOnDestroyView) {
			synchronized (tasks) {
				// Finished tasks are dropped, so the list holds only those a destroy may cancel.
				for (Iterator<LoaderTask> i = tasks.iterator(); i.hasNext();) {
					if (i.next().isFinished()) {
						i.remove();
					}
				}
				tasks.add(task);
			}
		}
		return task;
	}

	protected SimpleLoaderTask load(Loadable loadable) {
		return load(loadable, false, true);
	}

	/**
	 * Parameterized loads are not added to tasks, so onDestroyView never cancels them.
	 */
	public <ParamType, ResultType> ParameterizedLoaderTask<ParamType, ResultType> load(ParameterizedLoaderCallback<ParamType, ResultType> callback, boolean silent, ParamType... params) {
		ParameterizedLoaderTask<ParamType, ResultType> task = new ParameterizedLoaderTask<ParamType, ResultType>(callback);
		task.setFragment(this);
		task.setSilent(silent);
		task.execute(params);
		return task;
	}

	public <ParamType, ResultType> ParameterizedLoaderTask<ParamType, ResultType> load(ParameterizedLoaderCallback<ParamType, ResultType> callback, ParamType... params) {
		return load(callback, false, params);
	}

	protected void trackScreen() {
	}

	public String getTrackingKey() {
		return getClass().getSimpleName();
	}

	/**
	 * Should return a map containing the tracking keys and their values.
	 */
	public Map<String, Object> getTrackingValues() {
		return null;
	}

	@SuppressWarnings("unchecked")
	public AppType getApp() {
		return (AppType) App.getInstance();
	}

	@SuppressWarnings("unchecked")
	public FragmentActivityType getFragmentActivity() {
		return (FragmentActivityType) getActivity();
	}

	@Override
	public void onException(Throwable t) {
		// Returns early for a detached fragment, because the resources and the activity used below
		// need it to be attached.
		if (!isAdded()) {
			return;
		}
		// The app is told first, then the global progress is reset and the progress indicator and
		// the content are hidden so that only the panel shows.
		getApp().onException(t);
		Progress.reset();
		ui.id(R.id.ContentProgress).gone();
		if (contentView != null) {
			contentView.setVisibility(View.GONE);
		}
		final String message;
		// APIException messages are shown as they are; any other exception gets its class name in
		// front, for example "IOException: timeout".
		if (t instanceof APIException) {
			message = t.getMessage();
		} else {
			message = String.format("%s: %s", t.getClass().getSimpleName(), t.getMessage());
		}
		ui.id(R.id.ExceptionText).text(message);
		ui.id(R.id.ExceptionBackButton).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back pops the stack if this fragment was added to it; otherwise it opens a
				// closed navigation drawer when the activity offers one, and finishes the activity
				// as a last resort.
				if (getAddToBackStack()) {
					getFragmentActivity().popFragmentStack();
				} else if (getFragmentActivity() instanceof Navigation && !((Navigation) getFragmentActivity()).isNavigationOpen()) {
					((Navigation) getFragmentActivity()).openNavigation();
				} else {
					getFragmentActivity().finish();
				}
			}
		});
		ui.id(R.id.ExceptionSupportButton).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("message/rfc822");
				i.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.ExceptionDialog_SupportEMail)});
				i.putExtra(Intent.EXTRA_SUBJECT, "Fehlerbericht");
				// The body is the shown message, then two blank lines, then "Version" with
				// App.version, then the device model.
				i.putExtra(Intent.EXTRA_TEXT, String.format("%s\n\n\nVersion %s\n%s", message, App.version, Build.MODEL));
				startActivity(Intent.createChooser(i, "E-Mail"));
			}
		});
		// The support button is hidden on television.
		ui.id(R.id.ExceptionSupportButton).visible(!AndroidUtils.isTelevision);
		ui.id(R.id.ExceptionRetryButton).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-arming initialRefreshView makes the retry show the progress indicator again
				// and pass initial=true to onRefreshView.
				initialRefreshView = true;
				refreshView();
			}
		});
		ui.id(R.id.ContentException).visible();
		// An open drawer is closed so the panel can be seen, and focus moves to the retry button
		// for key or remote navigation.
		if (getFragmentActivity() instanceof Navigation && ((Navigation) getFragmentActivity()).isNavigationOpen()) {
			((Navigation) getFragmentActivity()).closeNavigation();
		}
		ui.id(R.id.ExceptionRetryButton).getView().requestFocus();
	}

	@Override
	public void onClearException() {
		if (!isAdded()) {
			return;
		}
		// Like onException, clearing is reported to the app before the panel is hidden.
		getApp().onClearException();
		ui.id(R.id.ContentException).gone();
	}

	public void updateTitle() {
	}

}
