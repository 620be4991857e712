/*
 * Extends BaseActivity with action-bar handling. The Up arrow follows the fragment back stack.
 * Title and subtitle are drawn in the shared UiQuery typeface when one is set. Entering fullscreen
 * also hides the action bar, and leaving it shows the bar again.
 */
package com.peldelio.framework;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableString;

import org.apache.commons.lang3.StringUtils;

public abstract class Activity<AppType extends App> extends BaseActivity<AppType>
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// This runs alongside the listener BaseActivity registers. Up is shown only while the back
		// stack is non-empty: a count of 1 shows it and 0 hides it.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
		{
			public void onBackStackChanged()
			{
				if (getSupportActionBar() != null)
				{
					getSupportActionBar().setDisplayHomeAsUpEnabled(getSupportFragmentManager().getBackStackEntryCount() > 0);
				}
			}
		});
	}

	@Override
	public void updateTitle()
	{
		if (getSupportActionBar() == null)
		{
			return;
		}

		if (getTitle() == null)
		{
			return;
		}

		setActionBarTitle(getTitle());
		// The subtitle is cleared on every title update, so a subtitle set earlier never outlives
		// a title change.
		setActionBarSubtitle(null);
	}

	public void setActionBarTitle(CharSequence title)
	{
		android.graphics.Typeface typeface = UiQuery.getTypeface();
		// Both setters dereference the action bar without a null check, so they need one to exist.
		// A null or empty title skips the span and is passed on unchanged.
		if (typeface != null && StringUtils.isNotEmpty(title))
		{
			SpannableString spanString = new SpannableString(title);
			// The span covers the whole text; EXCLUSIVE_EXCLUSIVE means text inserted at either
			// edge later is not styled.
			spanString.setSpan(new com.peldelio.framework.utilities.TypefaceSpan(this, typeface), 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			getSupportActionBar().setTitle(spanString);
		}
		else
		{
			getSupportActionBar().setTitle(title);
		}
	}

	public void setActionBarSubtitle(CharSequence subTitle)
	{
		android.graphics.Typeface typeface = UiQuery.getTypeface();
		if (typeface != null && StringUtils.isNotEmpty(subTitle))
		{
			SpannableString spanString = new SpannableString(subTitle);
			spanString.setSpan(new com.peldelio.framework.utilities.TypefaceSpan(this, typeface), 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			getSupportActionBar().setSubtitle(spanString);
		}
		else
		{
			getSupportActionBar().setSubtitle(subTitle);
		}
	}

	public void showNavigation()
	{
		if (getSupportActionBar() == null)
		{
			return;
		}

		getSupportActionBar().show();
	}

	public void hideNavigation()
	{
		if (getSupportActionBar() == null)
		{
			return;
		}

		getSupportActionBar().hide();
	}

	@Override
	public void setFullscreen(boolean enabled)
	{
		// Window flags are set in BaseActivity first, then the action bar follows the same state.
		super.setFullscreen(enabled);
		if (enabled)
		{
			hideNavigation();
		}
		else
		{
			showNavigation();
		}
	}
}
