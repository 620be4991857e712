/*
 * Presents an ordered list of ListAdapter pieces as one BaseAdapter. Counts and view-type counts
 * are sums over the pieces. Each position-based call first runs find, which maps the merged
 * position to a piece and a local position. Added views are wrapped in an internal adapter. One
 * shared observer is registered on every piece, so a change in any piece is announced again by the
 * merged adapter. find leaves its result in instance fields that the calling method reads right
 * afterwards.
 */
package com.peldelio.framework;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows several list adapters and views one after another as a single adapter.
 */
public class MergeAdapter extends BaseAdapter
{
	/**
	 * Piece holding fixed views; they are never recycled.
	 */
	private static class ViewsAdapter extends BaseAdapter
	{
		private final List<View> views;
		private final boolean enabled;

		ViewsAdapter(List<View> views, boolean enabled)
		{
			this.views = views;
			this.enabled = enabled;
		}

		@Override
		public int getCount()
		{
			return views.size();
		}

		@Override
		public Object getItem(int position)
		{
			return views.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			return views.get(position);
		}

		@Override
		public int getItemViewType(int position)
		{
			// getViewTypeCount is inherited from BaseAdapter, so each views piece still adds one
			// view type to the merged count even though its rows report this ignore type.
			return AdapterView.ITEM_VIEW_TYPE_IGNORE;
		}

		@Override
		public boolean isEnabled(int position)
		{
			return enabled;
		}
	}

	private final List<ListAdapter> pieces = new ArrayList<ListAdapter>();

	private final DataSetObserver observer = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated()
		{
			notifyDataSetInvalidated();
		}
	};

	// Set by find: the piece holding a position, the position inside it and the piece's first view type.
	private ListAdapter piece;
	private int piecePosition;
	private int typeOffset;

	public void addAdapter(ListAdapter adapter)
	{
		pieces.add(adapter);
		// From here on this piece's change and invalidation events are relayed to the merged
		// adapter's own observers.
		adapter.registerDataSetObserver(observer);
		notifyDataSetChanged();
	}

	public void addView(View view)
	{
		addView(view, false);
	}

	public void addView(View view, boolean enabled)
	{
		addViews(Collections.singletonList(view), enabled);
	}

	public void addViews(List<View> views)
	{
		addViews(views, false);
	}

	public void addViews(List<View> views, boolean enabled)
	{
		addAdapter(new ViewsAdapter(views, enabled));
	}

	protected List<ListAdapter> getPieces()
	{
		return pieces;
	}

	private boolean find(int position)
	{
		// Example: two pieces with counts 2 and 3 and view-type counts 1 and 2. Position 3 skips
		// the first piece, which makes the position 1 and the offset 1, and lands in the second
		// piece at local position 1.
		typeOffset = 0;
		for (ListAdapter current : pieces)
		{
			if (position < current.getCount())
			{
				piece = current;
				piecePosition = position;
				return true;
			}
			position -= current.getCount();
			typeOffset += current.getViewTypeCount();
		}
		// A position at or past the total count ends here, and callers answer with null, -1,
		// ITEM_VIEW_TYPE_IGNORE or false.
		return false;
	}

	@Override
	public int getCount()
	{
		int count = 0;
		for (ListAdapter current : pieces)
		{
			count += current.getCount();
		}
		return count;
	}

	@Override
	public Object getItem(int position)
	{
		return find(position) ? piece.getItem(piecePosition) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return find(position) ? piece.getItemId(piecePosition) : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return find(position) ? piece.getView(piecePosition, convertView, parent) : null;
	}

	@Override
	public int getViewTypeCount()
	{
		int count = 0;
		for (ListAdapter current : pieces)
		{
			count += current.getViewTypeCount();
		}
		// ListView needs at least one view type, so an adapter with no pieces still reports 1.
		return Math.max(count, 1);
	}

	@Override
	public int getItemViewType(int position)
	{
		if (!find(position))
		{
			return AdapterView.ITEM_VIEW_TYPE_IGNORE;
		}
		int type = piece.getItemViewType(piecePosition);
		// Negative types such as ITEM_VIEW_TYPE_IGNORE pass through unshifted. Other types are
		// offset so that pieces never share a type: type 0 of a piece that follows a piece with 2
		// types becomes 2.
		return type < 0 ? type : typeOffset + type;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		// Reported false because views pieces and any other piece may disable rows; isEnabled
		// decides per position.
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return find(position) && piece.isEnabled(piecePosition);
	}
}
