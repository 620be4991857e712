/*
 * Shows asset search results for a query of at least three characters. onLoad runs the search
 * request, collects the asset ids of its results and fetches those assets in a second request,
 * keeping the result order. onUpdateView then fills the list and picks the empty-state text. The
 * query comes from setSearchString or, when the layout has a visible SearchEdit field, from that
 * field's search action, which reloads the view.
 */
package com.elvivia.app.fragments;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.peldelio.framework.Fragment;
import com.peldelio.framework.Models;
import com.peldelio.framework.Tracking;
import com.elvivia.app.BaseFragment;
import com.elvivia.app.R;
import com.elvivia.app.api.API;
import com.elvivia.app.api.APICall;
import com.elvivia.app.api.APIGetCall;
import com.elvivia.app.models.Asset;
import com.elvivia.app.models.Search;
import com.elvivia.app.models.Suggestion;
import com.elvivia.app.renderer.AssetRenderer;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class SearchFragment extends BaseFragment implements Fragment.Loadable, Tracking.Trackable {
	@Inject private API					api;
	
	private String						searchString;
	/**
	 * Null when the query is too short or nothing was found; onUpdateView then shows the matching
	 * empty text.
	 */
	private Models<Asset>				assets;
	
	public SearchFragment() {
		super();
		
		setLayoutId(R.layout.search);
		setAddToBackStack(true);
		setTitle("Suche");
	}
	
	public void setSearchString(String searchString) {
		this.searchString = searchString;
		// Only this path sets the subtitle; the edit field's search action changes searchString
		// directly.
		setSubtitle(String.format("nach \"%s\"", searchString));
	}
	
	public String getTrackingKey() {
		return "search";
	}
	
	public void onLoad() throws Exception {
		// A query under three characters, such as "ab", makes no request at all.
		if (StringUtils.isEmpty(searchString) || searchString.length() < 3) {
			assets = null;
			return;
		}
		
		APICall call = new APIGetCall();
		call.addParam("q", searchString);
		Models<Suggestion> results = api.getEntity(Search.class, call).results;
		
		if (CollectionUtils.isEmpty(results)) {
			assets = null;
			return;
		}
		
		List<Long> assetIds = new ArrayList<Long>();
		
		for (Suggestion suggestion : results) {
			assetIds.add(suggestion.assetID);
		}
		
		call = new APIGetCall();
		call.setEntity(Asset.class);
		// All ids go in one request as a comma-separated list, for example 7,3,9.
		call.addParam("asset_ids", StringUtils.join(assetIds, ","));
		Models<Asset> allAssets = api.getEntities(Asset.class, call);
		assets = new Models<Asset>();
		
		// Keep the order of the search results
		for (Suggestion suggestion : results) {
			// Ids the asset request did not return are skipped: results 7, 3, 9 with only assets 3
			// and 9 found give [3, 9].
			if (allAssets.containsId(suggestion.assetID)){
				assets.add(allAssets.getById(suggestion.assetID));
			}
		}
	}
	
	@Override
	protected void onCreateView() {
		super.onCreateView();
		
		ui.<ListView> id(R.id.List).adapter(new AssetRenderer(getActivity(), R.layout.assets_item, 0, null));
		
		if (ui.id(R.id.SearchEdit).isExist() && ui.id(R.id.SearchEdit).getView().getVisibility() == View.VISIBLE) {
			ui.<EditText> id(R.id.SearchEdit).as(EditText.class).setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						getFragmentActivity().hideSoftInput();
						// The typed text becomes the query untrimmed; refreshView then reloads
						// with it.
						searchString = ui.<EditText> id(R.id.SearchEdit).as(EditText.class).getText().toString();
						refreshView();
						return true;
					}
					
					return false;
				}
			});
			
			// Prefills the field with a query given through setSearchString.
			if (StringUtils.isNoneEmpty(searchString)) {
				ui.<EditText> id(R.id.SearchEdit).text(searchString);
			}
		}
	}
	
	@Override
	protected void onUpdateView() {
		super.onUpdateView();
		
		// While the query is shorter than three characters, the field takes focus and receives a
		// DPAD_CENTER key-up.
		if (ui.id(R.id.SearchEdit).isExist() && ui.id(R.id.SearchEdit).getView().getVisibility() == View.VISIBLE && (searchString == null || searchString.length() < 3)) {
			ui.id(R.id.SearchEdit).getView().requestFocus();
			ui.id(R.id.SearchEdit).getView().onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		}
		
		ui.<ListView> id(R.id.List).models(assets);
		
		// Same three-character rule as onLoad, so a short query shows the invalid-query text
		// instead of the empty-list text.
		if (searchString == null || searchString.length() < 3) {
			ui.<TextView> id(R.id.Empty).id(R.id.Text).text(getString(R.string.Search_Invalid_Text));
			ui.id(R.id.Empty).visible();
		}
		else if (CollectionUtils.isEmpty(assets)) {
			ui.<TextView> id(R.id.Empty).id(R.id.Text).text(getString(R.string.List_Empty_Text));
			ui.id(R.id.Empty).visible();
		}
		else {
			ui.id(R.id.Empty).gone();
		}
	}
}
