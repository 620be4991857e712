/*
 * Hosts the home screen: a tab bar over a pager of five fixed child fragments, plus a search field
 * in the options menu that offers live suggestions. Each change to the text resets a 500 ms timer
 * that starts searchRunnable. The runnable loads suggestions from the API, drops answers for
 * outdated text, prepends a free-text row and hands the list to suggestionAdapter as its cursor.
 * Picking a row or submitting opens a SearchFragment or AssetFragment through the activity and
 * collapses the search item. searchString is shared by the text listener, the runnable and the row
 * binder, and the child fragments are shown, hidden and finally removed through the activity's
 * fragment manager.
 */
package com.elvivia.app.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.peldelio.framework.Fragment;
import com.peldelio.framework.Models;
import com.peldelio.framework.utilities.AndroidUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.elvivia.app.App;
import com.elvivia.app.BaseFragment;
import com.elvivia.app.R;
import com.elvivia.app.api.API;
import com.elvivia.app.api.APICall;
import com.elvivia.app.api.APIGetCall;
import com.elvivia.app.models.Suggestion;
import com.elvivia.app.models.Suggestions;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

/**
 * Registers itself as the search view's text and suggestion listener in onCreateOptionsMenu.
 */
public class RootFragment extends BaseFragment implements SearchView.OnQueryTextListener, SearchView.OnSuggestionListener {
	@Inject private API api;
	
	/**
	 * Created once in onCreate and never changed after, so getItem keeps handing back the same
	 * five child instances.
	 */
	private FragmentsAdapter	fragmentsAdapter;
	/**
	 * Built anew in each onCreateOptionsMenu; its cursor is the suggestion list, or null while the
	 * field is empty.
	 */
	private SimpleCursorAdapter	suggestionAdapter;
	/**
	 * Trimmed current query, read by the row binder, the runnable and its stale-answer check.
	 */
	private String				searchString;
	
	public RootFragment() {
		super();
		
		setLayoutId(R.layout.root);
		setTitle(App.getInstance().getString(R.string.Home_Title));
		setAddToBackStack(false);
		setOptionsMenu(R.menu.root);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The adapter's constructor reads the activity's fragment manager, so it is built here and
		// not in this fragment's constructor.
		fragmentsAdapter = new FragmentsAdapter();
	}
	
	public void setNavigationItem(int position) {
		// position is a pager index from 0 to 4, in the order the adapter adds its fragments.
		ui.<ViewPager>id(R.id.ViewPager).as(ViewPager.class).setCurrentItem(position);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		
		// Maps the four cursor columns to views of suggestions_item; the binder below handles each
		// of these columns itself and returns true for it.
		suggestionAdapter = new SimpleCursorAdapter(getActivity(), R.layout.suggestions_item, null, new String[] {"assetID", "name", "info", "thumbnail"}, new int[] {R.id.Button, R.id.Name, R.id.Info, R.id.Thumbnail}, 0);
		suggestionAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			// Every column call also sets its view's visibility, so the pinned row shows only the
			// button and every other row only name, info and thumbnail.
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// The first row is the free-text search entry
				boolean pinned = cursor.getPosition() == 0;
				
				if (StringUtils.equals(cursor.getColumnName(columnIndex), "assetID")) {
					// The button text is written only on the pinned row; other rows just hide the
					// button.
					if (pinned) {
						((TextView) view.findViewById(R.id.Button)).setText(String.format("DETAILSUCHE NACH \"%s\"", searchString));
					}
					
					view.findViewById(R.id.Button).setVisibility(pinned ? View.VISIBLE : View.GONE);
					return true;
				}
				else if (StringUtils.equals(cursor.getColumnName(columnIndex), "name")) {
					String name = cursor.getString(columnIndex);
					// Bolds the first case-insensitive match of the query in the upper-cased name:
					// for name "News Today" and query "to", index is 5 and characters 5 to 7 of
					// "NEWS TODAY" turn bold.
					SpannableStringBuilder spannable = new SpannableStringBuilder(name.toUpperCase());
					int index = StringUtils.indexOfIgnoreCase(name, searchString);
					
					// With no match, the name is shown without any bold part.
					if (index >= 0) {
						spannable.setSpan(new StyleSpan(Typeface.BOLD), index, index + searchString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					}
					
					((TextView) view.findViewById(R.id.Name)).setText(spannable);
					view.findViewById(R.id.Name).setVisibility(pinned ? View.GONE : View.VISIBLE);
					return true;
				}
				else if (StringUtils.equals(cursor.getColumnName(columnIndex), "info")) {
					((TextView) view.findViewById(R.id.Info)).setText(cursor.getString(columnIndex));
					view.findViewById(R.id.Info).setVisibility(pinned ? View.GONE : View.VISIBLE);
					return true;
				}
				else if (StringUtils.equals(cursor.getColumnName(columnIndex), "thumbnail")) {
					// SimpleDraweeView loads the image itself from this URL string.
					String thumbnailUrl = cursor.getString(columnIndex);
					
					((SimpleDraweeView) view.findViewById(R.id.Thumbnail)).setImageURI(thumbnailUrl);
					view.findViewById(R.id.Thumbnail).setVisibility(pinned ? View.GONE : View.VISIBLE);
					return true;
				}
				
				return false;
			}
		});
		
		SearchView searchView = (SearchView) menu.findItem(R.id.SearchButton).getActionView();
		// Ties the view to the activity's searchable configuration as given by SearchManager.
		searchView.setSearchableInfo(((SearchManager) getFragmentActivity().getSystemService(Context.SEARCH_SERVICE)).getSearchableInfo(getFragmentActivity().getComponentName()));
		// Keeps the field open instead of showing only an icon, and adds a submit button that
		// leads to onQueryTextSubmit.
		searchView.setIconifiedByDefault(false);
		searchView.setSubmitButtonEnabled(true);
		searchView.setSuggestionsAdapter(suggestionAdapter);
		searchView.setOnQueryTextListener(this);
		searchView.setOnSuggestionListener(this);
		
		// Both callbacks return true, which lets the item expand and collapse.
		MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.SearchButton), new MenuItemCompat.OnActionExpandListener() {
			public boolean onMenuItemActionExpand(MenuItem menuItem) {
				return true;
			}
			
			public boolean onMenuItemActionCollapse(MenuItem menuItem) {
				// After a collapse, the activity's ContentProgress view is hidden 50 ms later; a
				// suggestion click does the same.
				AQUtility.postDelayed(new Runnable() {
					public void run() {
						getFragmentActivity().ui.<View>id(R.id.ContentProgress).visible(false);
					}
				}, 50);
				return true;
			}
		});
	}
	
	@Override
	protected void onCreateView() {
		ui.<ViewPager>id(R.id.ViewPager).as(ViewPager.class).setAdapter(fragmentsAdapter);
		// A limit equal to the page count keeps all five pages alive off screen, so switching tabs
		// does not recreate them.
		ui.<ViewPager>id(R.id.ViewPager).as(ViewPager.class).setOffscreenPageLimit(fragmentsAdapter.getCount());
		ui.<TabLayout>id(R.id.Tabs).as(TabLayout.class).setupWithViewPager(ui.<ViewPager>id(R.id.ViewPager).as(ViewPager.class));
		// Each switch marks the old page not visible and hides it, then marks the new page visible
		// and shows it.
		ui.<TabLayout>id(R.id.Tabs).as(TabLayout.class).setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			public void onTabReselected(TabLayout.Tab tab) {
				
			}
			
			public void onTabUnselected(TabLayout.Tab tab) {
				Fragment fragment = fragmentsAdapter.getItem(tab.getPosition());
				fragment.setUserVisibleHint(false);
				fragment.hideView();
			}
			
			public void onTabSelected(TabLayout.Tab tab) {
				// Moving the pager here means a tap on a tab always turns to that page.
				ui.<ViewPager>id(R.id.ViewPager).as(ViewPager.class).setCurrentItem(tab.getPosition());
				
				Fragment fragment = fragmentsAdapter.getItem(tab.getPosition());
				fragment.setUserVisibleHint(true);
				fragment.showView();
			}
		});
	}
	
	@Override
	public void updateTitle() {	}
	
	@Override
	public void showView() {
		// Besides the base step, shows only the current page's child fragment; other pages keep
		// their state.
		super.showView();
		
		FragmentTransaction transaction = getFragmentActivity().getSupportFragmentManager().beginTransaction();
		transaction.show(fragmentsAdapter.getItem(ui.<ViewPager>id(R.id.ViewPager).as(ViewPager.class).getCurrentItem()));
		// commitAllowingStateLoss lets the transaction run even after the activity has saved its
		// state, at the cost of the change being absent from that saved state.
		transaction.commitAllowingStateLoss();
	}
	
	@Override
	public void hideView() {
		super.hideView();
		
		FragmentTransaction transaction = getFragmentActivity().getSupportFragmentManager().beginTransaction();
		transaction.hide(fragmentsAdapter.getItem(ui.<ViewPager>id(R.id.ViewPager).as(ViewPager.class).getCurrentItem()));
		transaction.commitAllowingStateLoss();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The children went into the activity's manager through the adapter, so all five are
		// removed from it here.
		FragmentTransaction transaction = getFragmentActivity().getSupportFragmentManager().beginTransaction();
		
		for (int i = 0; i < fragmentsAdapter.getCount(); ++i) {
			transaction.remove(fragmentsAdapter.getItem(i));
		}
		
		transaction.commitAllowingStateLoss();
	}
	
	public boolean onSuggestionSelect(int position) {
		// Returning true keeps the search view from acting on its own when a row is only selected.
		return true;
	}
	
	public boolean onSuggestionClick(int position) {
		AQUtility.postDelayed(new Runnable() {
			public void run() {
				getFragmentActivity().ui.<View>id(R.id.ContentProgress).visible(false);
			}
		}, 50);
		
		// getItem returns the cursor itself, which is the Models list, so the row is then read
		// from that list by position.
		Suggestion suggestion = (Suggestion) ((Models) suggestionAdapter.getItem(position)).get(position);
		
		// Row 0 is the pinned free-text row added in onLoaded; its name holds the query, so it
		// opens a full search.
		if (position == 0) {
			MenuItemCompat.collapseActionView(getOptionsMenu().findItem(R.id.SearchButton));
			
			SearchFragment searchFragment = getFragmentActivity().addFragment(SearchFragment.class);
			searchFragment.setSearchString(suggestion.name);
			return true;
		}

		// A row with an assetID opens that asset; an assetID of 0 falls back to a text search for
		// the row's name.
		if (suggestion.assetID != 0) {
			AssetFragment assetFragment = getFragmentActivity().addFragment(AssetFragment.class);
			assetFragment.setAsset(suggestion.assetID);
		}
		else {
			SearchFragment searchFragment = getFragmentActivity().addFragment(SearchFragment.class);
			searchFragment.setSearchString(suggestion.name);
		}
		
		MenuItemCompat.collapseActionView(getOptionsMenu().findItem(R.id.SearchButton));
		return true;
	}
	
	/**
	 * One shared instance, so removeCallbacks in onQueryTextChange can cancel a pending run before
	 * a new one is posted.
	 */
	private Runnable	searchRunnable	= new Runnable() {
											public void run() {
												// Captures the query when the run starts; both the
												// request and the stale check below use this copy.
												final String query = searchString;
												load(new ParameterizedLoaderCallback<String, Models<Suggestion>>() {
													public Models<Suggestion> onLoad(String query) throws Exception {
														APICall call = new APIGetCall();
														call.addParam("q", query);
														// Asks for 5 suggestions on smartphones and 8 on
														// other devices; the pinned row makes that 6 or 9
														// rows.
														call.addParam("limit", AndroidUtils.isSmartphone ? 5 : 8);

														return api.getEntity(Suggestions.class, call).results;
													}

													public void onLoaded(Models<Suggestion> suggestions) {
														// An answer for text that has changed since is dropped.
														if (!StringUtils.equals(query, searchString)) {
															return;
														}
														// Prepend the free-text search entry
														Suggestion suggestion = new Suggestion();
														suggestion.name = query;
														// Inserted at index 0, which the binder and
														// onSuggestionClick treat as the pinned row.
														suggestions.add(0, suggestion);

														// The list itself becomes the adapter's cursor.
														suggestionAdapter.changeCursor(suggestions);
														suggestionAdapter.notifyDataSetChanged();
													}
												}, query);
											}
										};
	
	public boolean onQueryTextChange(String newText) {
		// Any pending search is cancelled first, so typing "ne", "new", "news" less than 500 ms
		// apart sends one request, for "news".
		getView().removeCallbacks(searchRunnable);
		// Trimming makes whitespace-only input count as empty.
		searchString = StringUtils.trim(newText);
		
		if (StringUtils.isEmpty(searchString)) {
			// Empty text clears the suggestions at once, without an API call.
			suggestionAdapter.changeCursor(null);
			suggestionAdapter.notifyDataSetChanged();
		}
		else {
			getView().postDelayed(searchRunnable, 500);
		}
		
		return true;
	}
	
	public boolean onQueryTextSubmit(String query) {
		// The submitted query is passed on as typed, without trimming.
		MenuItemCompat.collapseActionView(getOptionsMenu().findItem(R.id.SearchButton));
		SearchFragment searchFragment = getFragmentActivity().addFragment(SearchFragment.class);
		searchFragment.setSearchString(query);
		return true;
	}
	
	/**
	 * Pager adapter over a fixed list of five fragments, all built in its constructor.
	 */
	public class FragmentsAdapter extends FragmentStatePagerAdapter {
		private List<Fragment> fragments = new ArrayList<>();
		
		public FragmentsAdapter() {
			super(getFragmentActivity().getSupportFragmentManager());
			
			fragments.add(new HomeFragment());
			fragments.add(new NonLinearTVFragment());
			fragments.add(new EPGFragment());
			fragments.add(new LiveFragment());
			fragments.add(new EditorialsFragment());
			
			for (int i = 0; i < fragments.size(); ++i) {
				// Only the first page, HomeFragment, starts with the user-visible hint; the tab
				// listener changes the hints after that.
				fragments.get(i).setUserVisibleHint(i == 0);
			}
		}
		
		@Override
		public int getCount() {
			return fragments.size();
		}
		
		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			Fragment fragment = fragments.get(position);
			
			// Titles are chosen by exact class, so a subclass of one of these fragments gets its
			// simple class name as title.
			if (fragment.getClass() == HomeFragment.class) {
				return getString(R.string.Navigation_Home);
			}
			if (fragment.getClass() == NonLinearTVFragment.class) {
				return getString(R.string.Navigation_NonLinearTV);
			}
			if (fragment.getClass() == EPGFragment.class) {
				return getString(R.string.Navigation_EPG);
			}
			if (fragment.getClass() == LiveFragment.class) {
				return getString(R.string.Navigation_Live);
			}
			if (fragment.getClass() == EditorialsFragment.class) {
				return getString(R.string.Navigation_Editorials);
			}
			
			return fragment.getClass().getSimpleName();
		}
	}
}
