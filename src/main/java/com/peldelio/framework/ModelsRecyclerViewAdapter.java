/*
 * Lets a RecyclerView show a ModelsAdapter by reusing its row inflation, binding, count and ids.
 * While attached, an internal observer registered on the wrapped adapter turns each of its change
 * events into the matching RecyclerView notify call, and detaching removes it. Row clicks, long
 * clicks and focus changes are resolved to models by adapter position and handed to the wrapped
 * adapter's hooks.
 */
package com.peldelio.framework;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class ModelsRecyclerViewAdapter extends RecyclerView.Adapter<ModelsRecyclerViewAdapter.ViewHolder> {

	/**
	 * Keeps the row view and the UiQuery from its tag, set by createView, and listens for input on
	 * the whole row.
	 */
	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnFocusChangeListener,
			View.OnLongClickListener {

		private View view;
		private UiQuery ui;

		ViewHolder(View view) {
			super(view);

			this.view = view;
			this.view.setOnClickListener(this);
			this.view.setOnLongClickListener(this);
			this.view.setOnFocusChangeListener(this);

			ui = (UiQuery) view.getTag();
		}

		@Override
		public void onClick(View v) {
			// getModel applies the endless wrap to the adapter position. A row on its way out has none.
			if (getAdapterPosition() != RecyclerView.NO_POSITION)
				modelsAdapter.onItemClick(modelsAdapter.getModel(getAdapterPosition()));
		}

		@Override
		public boolean onLongClick(View v) {
			return getAdapterPosition() != RecyclerView.NO_POSITION && modelsAdapter.onItemLongClick(modelsAdapter.getModel(getAdapterPosition()));
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus)
				modelsAdapter.onItemFocus(modelsAdapter.getModel(getAdapterPosition()));
			else
				modelsAdapter.onItemUnfocus(modelsAdapter.getModel(getAdapterPosition()));
		}
	}

	private ModelsAdapter modelsAdapter;

	private final ModelsAdapterObserver observer = new ModelsAdapterObserver() {

		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onItemRangeInserted(int positionStart, int itemCount) {
			notifyItemRangeInserted(positionStart, itemCount);
		}

		@Override
		public void onItemRangeChanged(int positionStart, int itemCount) {
			notifyItemRangeChanged(positionStart, itemCount);
		}

		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount) {
			notifyItemRangeRemoved(positionStart, itemCount);
		}
	};

	public ModelsRecyclerViewAdapter(ModelsAdapter modelsAdapter) {
		this.modelsAdapter = modelsAdapter;
		// Follows the wrapped adapter's flag so item ids come from its getItemId.
		setHasStableIds(modelsAdapter.hasStableIds());
	}

	public ModelsAdapter getModelsAdapter() {
		return modelsAdapter;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		modelsAdapter.registerObserver(observer);
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		modelsAdapter.unregisterObserver(observer);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		// viewType is not used; each row is inflated from the wrapped adapter's row layout.
		View view = modelsAdapter.createView(viewGroup);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// getModel applies the endless wrap, so a position past the list still maps to a model
		// when endless.
		Model model = modelsAdapter.getModel(position);
		modelsAdapter.fillView(position, model, holder.view, holder.ui);
		holder.ui.model(model);
	}

	@Override
	public int getItemCount() {
		// Uses getCount, so endless mode and the placeholder count carry over to the RecyclerView.
		return modelsAdapter.getCount();
	}

	@Override
	public long getItemId(int position) {
		return modelsAdapter.getItemId(position);
	}

}
