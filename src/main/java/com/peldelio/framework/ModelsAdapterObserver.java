/*
 * Common base type for adapter observers, reusing RecyclerView's ranged change callbacks.
 */
package com.peldelio.framework;

import android.support.v7.widget.RecyclerView;

public abstract class ModelsAdapterObserver extends RecyclerView.AdapterDataObserver {

}
