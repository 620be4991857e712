/*
 * Broadcasts change events to a mixed list of DataSetObserver and RecyclerView.AdapterDataObserver
 * instances on the UI thread. Each notify method returns at once when nobody listens, reposts
 * itself through AQUtility when called from another thread, and otherwise calls each observer in
 * turn. List observers have only onChanged, so ranged events reach them as a full change, while
 * RecyclerView observers get the exact range; observers of any other type are skipped.
 */
package com.peldelio.framework;

import android.database.DataSetObserver;
import android.database.Observable;
import android.support.v7.widget.RecyclerView;

import com.androidquery.util.AQUtility;

public class ModelsAdapterObservable extends Observable<Object> {

	public boolean hasObservers() {
		// mObservers is the list kept by the platform Observable base class.
		return !mObservers.isEmpty();
	}

	public void notifyChanged() {

		if (!hasObservers())
			return;

		// Observers must be notified on the UI thread
		if (!AQUtility.isUIThread()) {

			// The posted runnable calls this same method again, now on the UI thread, so the
			// thread check passes on the second pass.
			AQUtility.post(new Runnable() {

				@Override
				public void run() {

					notifyChanged();

				}
			});

			return;

		}

		for (Object o : mObservers) {
			if (o instanceof DataSetObserver)
				((DataSetObserver) o).onChanged();
			else if (o instanceof RecyclerView.AdapterDataObserver)
				((RecyclerView.AdapterDataObserver) o).onChanged();
		}
	}

	public void notifyItemRangeInserted(int positionStart, int itemCount) {

		if (!hasObservers())
			return;

		if (!AQUtility.isUIThread()) {

			AQUtility.post(new Runnable() {
				@Override
				public void run() {
					notifyItemRangeInserted(positionStart, itemCount);
				}
			});

			return;
		}

		for (Object o : mObservers) {
			if (o instanceof DataSetObserver)
				((DataSetObserver) o).onChanged();
			else if (o instanceof RecyclerView.AdapterDataObserver)
				((RecyclerView.AdapterDataObserver) o).onItemRangeInserted(positionStart, itemCount);
		}

	}

	public void notifyItemRangeChanged(int positionStart, int itemCount) {

		if (!hasObservers())
			return;

		if (!AQUtility.isUIThread()) {

			AQUtility.post(new Runnable() {
				@Override
				public void run() {
					notifyItemRangeChanged(positionStart, itemCount);
				}
			});

			return;

		}

		for (Object o : mObservers) {
			if (o instanceof DataSetObserver)
				((DataSetObserver) o).onChanged();
			else if (o instanceof RecyclerView.AdapterDataObserver)
				((RecyclerView.AdapterDataObserver) o).onItemRangeChanged(positionStart, itemCount);
		}

	}

	public void notifyItemRangeRemoved(int positionStart, int itemCount) {

		if (!hasObservers())
			return;

		if (!AQUtility.isUIThread()) {
			AQUtility.post(new Runnable() {
				@Override
				public void run() {
					notifyItemRangeRemoved(positionStart, itemCount);
				}
			});

			return;

		}

		for (Object o : mObservers) {
			if (o instanceof DataSetObserver)
				((DataSetObserver) o).onChanged();
			else if (o instanceof RecyclerView.AdapterDataObserver)
				((RecyclerView.AdapterDataObserver) o).onItemRangeRemoved(positionStart, itemCount);
		}

	}
}
