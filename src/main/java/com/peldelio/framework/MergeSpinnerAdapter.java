/*
 * Lets a merged set of adapters act as a spinner adapter by sending each drop-down request to the
 * piece that owns the position. Every piece must also implement SpinnerAdapter for the cast to
 * succeed. Adding plain views is refused by all four add overloads.
 */
package com.peldelio.framework;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

import java.util.List;

/**
 * MergeAdapter variant usable as a spinner adapter; adding plain views is not supported.
 */
public class MergeSpinnerAdapter extends MergeAdapter
{
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        // Walks the pieces in order, subtracting each one's count. For example, with pieces of
        // sizes 3 and 5, position 4 becomes 1 and is served by the second piece.
        for (ListAdapter piece : getPieces())
        {
            int size = piece.getCount();

            if (position < size)
            {
                return ((SpinnerAdapter) piece).getDropDownView(position, convertView, parent);
            }

            position -= size;
        }

        // Reached only when the position is at or past the total count of all pieces.
        return (null);
    }

    @Override
    public void addViews(List<View> views)
    {
        // Each add overload throws, so no view-only piece can enter the merged list.
        throw new RuntimeException("Not supported with MergeSpinnerAdapter");
    }

    @Override
    public void addViews(List<View> views, boolean horizontal)
    {
        throw new RuntimeException("Not supported with MergeSpinnerAdapter");
    }

    @Override
    public void addView(View view)
    {
        throw new RuntimeException("Not supported with MergeSpinnerAdapter");
    }

    @Override
    public void addView(View view, boolean horizontal)
    {
        throw new RuntimeException("Not supported with MergeSpinnerAdapter");
    }
}
