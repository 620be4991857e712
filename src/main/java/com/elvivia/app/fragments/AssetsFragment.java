/*
 * Lists a set of assets supplied by the caller; nothing is fetched because onLoad is empty.
 * setAssets must be called before the view is created, when the renderer receives the models.
 */
package com.elvivia.app.fragments;

import com.peldelio.framework.Fragment;
import com.peldelio.framework.Models;
import com.elvivia.app.BaseFragment;
import com.elvivia.app.R;
import com.elvivia.app.models.Asset;
import com.elvivia.app.renderer.AssetRenderer;

public class AssetsFragment extends BaseFragment implements Fragment.Loadable
{
	protected Models<Asset>	assets;
	protected AssetRenderer	renderer;

	public AssetsFragment()
	{
		setLayoutId(R.layout.assets);
		setAddToBackStack(true);
		setAllowDuplicates(true);
	}

	public void setAssets(Models<Asset> assets)
	{
		this.assets = assets;
	}


	@Override
	public void onLoad() throws Exception
	{
	}

	@Override
	protected void onCreateView()
	{
		super.onCreateView();

		// If setAssets was never called, the renderer receives null.
		renderer = new AssetRenderer(getActivity(), R.layout.assets_item, 0, assets);
		ui.id(R.id.List).adapter(renderer);
	}
}
