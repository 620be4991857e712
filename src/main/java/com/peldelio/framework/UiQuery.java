/*
 * Extends AQuery's chainable view wrapper: most methods act on the inherited view field and return
 * this for chaining. Only the constructors that take a root view remember it. The adapter helpers
 * let one ModelsAdapter be attached to, read from and refilled on list, pager and RecyclerView
 * views alike. A stored model reference supports identity checks.
 */
package com.peldelio.framework;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.androidquery.AbstractAQuery;

/**
 * AQuery with typed view access, model binding and ModelsAdapter support.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class UiQuery extends AbstractAQuery<UiQuery>
{
	private static Typeface typeface;
	private static boolean typefaceLoaded;

	// Stays null when the query is built from an Activity alone.
	private View rootView;
	private Object model;

	public UiQuery(Activity activity)
	{
		super(activity);
	}

	public UiQuery(Activity activity, View root)
	{
		super(activity, root);
		rootView = root;
	}

	public UiQuery(View root)
	{
		super(root);
		rootView = root;
	}

	/**
	 * The app's default font, loaded once; null if it cannot be loaded.
	 */
	public static Typeface getTypeface()
	{
		// The flag is set before the attempt, so a failed load is logged once and later calls
		// return null without retrying.
		if (!typefaceLoaded)
		{
			typefaceLoaded = true;
			try
			{
				typeface = Typeface.createFromAsset(App.getInstance().getAssets(), "fonts/Ubuntu-Regular.ttf");
			}
			catch (RuntimeException e)
			{
				Log.exception(e);
			}
		}
		return typeface;
	}

	public View getRootView()
	{
		return rootView;
	}

	public <V extends View> V as(Class<V> cls)
	{
		// Throws ClassCastException when the current view is not of that class; is answers the
		// same question without throwing.
		return cls.cast(view);
	}

	public boolean is(Class<?> cls)
	{
		return cls.isInstance(view);
	}

	public UiQuery visible(boolean visible)
	{
		// Hiding uses gone, so the view also gives up its layout space.
		return visible ? visible() : gone();
	}

	public UiQuery textOrGone(CharSequence text)
	{
		// Null or empty text hides the view.
		return text(text).visible(!TextUtils.isEmpty(text));
	}

	public UiQuery textColorId(int colorId)
	{
		return textColor(ContextCompat.getColor(getContext(), colorId));
	}

	/**
	 * AdapterViews and ViewPagers take the adapter itself, a RecyclerView gets it wrapped.
	 */
	public UiQuery adapter(ModelsAdapter adapter)
	{
		if (view instanceof AdapterView)
		{
			((AdapterView) view).setAdapter(adapter);
		}
		else if (view instanceof ViewPager)
		{
			((ViewPager) view).setAdapter(adapter);
		}
		else if (view instanceof RecyclerView)
		{
			((RecyclerView) view).setAdapter(new ModelsRecyclerViewAdapter(adapter));
		}
		// Any other kind of view is left unchanged.
		return this;
	}

	public ModelsAdapter adapter()
	{
		Object adapter = null;
		if (view instanceof AdapterView)
		{
			adapter = ((AdapterView) view).getAdapter();
		}
		else if (view instanceof ViewPager)
		{
			adapter = ((ViewPager) view).getAdapter();
		}
		else if (view instanceof RecyclerView)
		{
			adapter = ((RecyclerView) view).getAdapter();
		}
		// Unwraps the RecyclerView wrapper so all three view kinds yield the same ModelsAdapter;
		// any other adapter gives null.
		if (adapter instanceof ModelsRecyclerViewAdapter)
		{
			return ((ModelsRecyclerViewAdapter) adapter).getModelsAdapter();
		}
		return adapter instanceof ModelsAdapter ? (ModelsAdapter) adapter : null;
	}

	public UiQuery models(Models models)
	{
		ModelsAdapter adapter = adapter();
		if (adapter != null)
		{
			adapter.changeModels(models);
		}
		return this;
	}

	public boolean isModel(Object model)
	{
		// Compares by identity, not equals, so only the very same object matches.
		return this.model == model;
	}

	public UiQuery model(Object model)
	{
		this.model = model;
		return this;
	}

	/**
	 * Returns a new UiQuery rooted at the inflated view, also when it was attached to root.
	 */
	public UiQuery inflateUi(View convertView, int layoutId, ViewGroup root, boolean attachToRoot)
	{
		View view = inflate(convertView, layoutId, root);
		if (attachToRoot)
		{
			// root must be non-null whenever attachToRoot is true.
			root.addView(view);
		}
		return new UiQuery(view);
	}
}
