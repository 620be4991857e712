/*
 * Binds a Models collection to list, spinner and ViewPager widgets from one class, turning
 * positions into models and inflating and filling a row view for each. Change events from the
 * current Models reach the private observer, which passes them through the shared observable to
 * every registered DataSetObserver or ModelsAdapterObserver, so a data change reaches all attached
 * widgets. Counting follows three modes: one placeholder row when there is no data and an empty
 * layout is set, an endless mode that reports Integer.MAX_VALUE and wraps positions with modulo,
 * and a capped mode limited by maxVisible. Subclasses supply fillView, and the loader helpers run
 * background tasks tied to the context.
 */
package com.peldelio.framework;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

import com.peldelio.framework.loaders.ParameterizedLoaderTask;
import com.peldelio.framework.loaders.SimpleLoaderCallback;
import com.peldelio.framework.loaders.SimpleLoaderTask;

@SuppressWarnings("rawtypes")
public abstract class ModelsAdapter<ModelType extends Model> extends PagerAdapter implements
	AdapterView.OnItemClickListener, ListAdapter, SpinnerAdapter {

    /**
     * Text written into the R.id.Text view of the empty layout; null leaves that view's text as
     * inflated.
     */
    private String emptyText;
    /**
     * When true, getCount reports Integer.MAX_VALUE and getRealPosition wraps positions modulo
     * getRealCount, so a pager can scroll on without end; it has no effect while there is no data.
     */
    private boolean isEndless;
    protected Models<ModelType> models;
    /**
     * Upper bound on shown rows, where Long.MAX_VALUE means no cap. With 10 models and maxVisible
     * 3, getCount and getRealCount both return 3.
     */
    private long maxVisible = Long.MAX_VALUE;
    /**
     * Number of pages sharing one screen width: getPageWidth divides the default width by this, so
     * 2 gives each page half the width.
     */
    private long columns = 1;

    /**
     * Registered on the current Models by setModels; it re-broadcasts each event unchanged through
     * observable, so adapter observers hear of data changes without registering on the models
     * themselves.
     */
    private final ModelsAdapterObserver observer = new ModelsAdapterObserver() {

        @Override
        public void onChanged() {
	    observable.notifyChanged();
	}

	@Override
	public void onItemRangeInserted(int positionStart, int itemCount) {
	    observable.notifyItemRangeInserted(positionStart, itemCount);
	}

	@Override
	public void onItemRangeChanged(int positionStart, int itemCount) {
	    observable.notifyItemRangeChanged(positionStart, itemCount);
	}

	@Override
	public void onItemRangeRemoved(int positionStart, int itemCount) {
	    observable.notifyItemRangeRemoved(positionStart, itemCount);
	}
    };

    /**
     * Holds both DataSetObservers from list widgets and ModelsAdapterObservers from RecyclerView
     * wrappers in one list.
     */
    private final ModelsAdapterObservable observable = new ModelsAdapterObservable();

    private Context context;

    private LayoutInflater layoutInflater;

    /**
     * Row layout; 0 means the four-argument createView cannot inflate a row and returns null
     * unless a recycled view is passed.
     */
    private int layoutId;
    /**
     * Placeholder layout shown when there is no data; 0 means no placeholder, so an empty adapter
     * reports a count of 0.
     */
    private int emptyViewResId;

    public ModelsAdapter(Context context) {
	this(context, null);
    }

    public ModelsAdapter(Context context, Models<ModelType> models) {
	this(context, 0, 0, models);
    }

    /**
     * The inflater is looked up before setModels runs; a null models is allowed and leaves the
     * adapter empty until setModels or changeModels supplies data.
     */
    public ModelsAdapter(Context context, int layoutId, int emptyViewResId, Models<ModelType> models) {
	this.context = context;
	layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	this.layoutId = layoutId;
	this.emptyViewResId = emptyViewResId;
	setModels(models);
    }

    public Context getContext() {
	return context;
    }

    /**
     * Moves the observer from the old list to the new one so only the current list can trigger
     * notifications; it does not notify observers itself, which changeModels does.
     */
    public void setModels(Models<ModelType> models) {
	if (this.models != null)
	    this.models.unregisterObserver(observer);
	this.models = models;
	if (this.models != null)
	    this.models.registerObserver(observer);
    }

    public void changeModels(Models<ModelType> models) {
	// Passing the same instance again is a no-op, so no re-registration or redraw happens.
	if (getModels() == models)
	    return;
	setModels(models);
	notifyDataSetChanged();
    }

    public Models<ModelType> getModels() {
	return models;
    }

    @Override
    public boolean areAllItemsEnabled() {
	// Reporting false makes list widgets ask isEnabled for each row.
	return false;
    }

    /**
     * Subclass hook that writes the model's data into view; ui is the UiQuery kept in the view's
     * tag. An exception thrown here is caught by getView and instantiateItem and passed to the
     * current activity's onException.
     */
    protected abstract void fillView(int pos, ModelType model, View view, UiQuery ui);

    @Override
    public int getCount() {
	// With no data the only row is the placeholder, so the count is 1 if an empty layout is set
	// and 0 otherwise.
	if (models == null || models.size() == 0) {
	    if (emptyViewResId == 0)
		return 0;
	    return 1;
	}

	if (isEndless)
	    return Integer.MAX_VALUE;

	// The smaller of size and cap never exceeds models.size(), so the value fits back into an int.
	return (int) Math.min(models.size(), maxVisible);
    }

    /**
     * Unlike getCount, this ignores endless mode and the placeholder and counts only real model
     * rows; getRealPosition uses it as the modulo base.
     */
    public int getRealCount() {
	if (models == null)
	    return 0;
	return (int) Math.min(models.size(), maxVisible);
    }

    /**
     * Maps a widget position to a model index: -1 when there is no data, position modulo the real
     * count when endless, e.g. position 7 with 3 real rows gives 1, and the position unchanged
     * otherwise.
     */
    public int getRealPosition(int position) {
	if (models == null || models.size() == 0)
	    return -1;

	if (isEndless)
	    return position % getRealCount();

	return position;
    }

    public View createView(ViewGroup parent) {
	// Inflated without attaching to parent; the UiQuery stored in the tag is read back with getTag
	// by every binding path.
	View view = layoutInflater.inflate(layoutId, parent, false);
	view.setTag(new UiQuery(view));
	return view;
    }

    protected View createView(int pos, ModelType model, View recycled, ViewGroup parent) {
	// A recycled view is reused as it is, so it must already carry the UiQuery tag set by
	// createView(ViewGroup).
	if (recycled != null)
	    return recycled;

	if (layoutInflater == null || layoutId == 0)
	    return null;

	return createView(parent);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
	position = getRealPosition(position);

	View view = null;
	UiQuery ui;
	ModelType model = getModel(position);
	if (model != null) {

	    view = createView(position, model, null, container);

	    ui = (UiQuery) view.getTag();

	    // A failure while filling is sent to the current activity's onException instead of
	    // propagating into the pager.
	    try {
		fillView(position, model, view, ui);
		ui.model(model);
		container.addView(view, 0);
	    } catch (Exception ex) {
		App.getFragmentActivity().onException(ex);
	    }
	} else {

	    // With no model and no empty layout, the pager gets null as the page object.
	    if (emptyViewResId == 0)
		return null;

	    view = layoutInflater.inflate(emptyViewResId, container, false);

	    ui = new UiQuery(view);
	    view.setTag(ui);

	    String emptyText = getEmptyText();
	    // The empty layout's R.id.Text view receives the empty text when one is set.
	    if (emptyText != null)
		ui.id(R.id.Text).text(emptyText);

	    container.addView(view, 0);
	}

	return view;
    }

    /**
     * Binds a model into a view made by createView, passing position 0; the view's tag must be a
     * UiQuery.
     */
    public void fillView(ModelType model, View view) {

	fillView(0, model, view, (UiQuery) view.getTag());

    }

    /**
     * Same binding starting from a UiQuery, using its root view as the row view.
     */
    public void fillView(ModelType model, UiQuery ui) {

	fillView(0, model, ui.getRootView(), ui);

    }

    /**
     * The container is cast to ViewPager, so the paging side of this adapter expects to sit inside
     * a ViewPager.
     */
    @Override
    public void destroyItem(View container, int position, Object object) {

	((ViewPager) container).removeView((View) object);

    }

    @Override
    public View getView(int position, View recycled, ViewGroup parent) {
	position = getRealPosition(position);

	ModelType model = getModel(position);

	View view;
	if (model != null) {

	    view = createView(position, model, recycled, parent);
	    UiQuery ui = (UiQuery) view.getTag();
	    try {
		fillView(position, model, view, ui);
		ui.model(model);
	    } catch (Exception ex) {
		App.getFragmentActivity().onException(ex);
	    }
	} else {

	    if (emptyViewResId == 0) {

		// Without an empty layout a blank View takes the row's place, so a view is returned in
		// every case.
		view = new View(layoutInflater.getContext());

	    } else {
		view = layoutInflater.inflate(emptyViewResId, parent, false);

		UiQuery ui = new UiQuery(view);
		view.setTag(ui);

		String emptyText = getEmptyText();
		if (emptyText != null)
		    ui.id(R.id.Text).text(emptyText);
	    }

	}

	return view;
    }

    @Override
    public boolean hasStableIds() {
	// Ids come from model keys in getItemId, and the RecyclerView wrapper copies this flag.
	return true;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
	return view == object;
    }

    @Override
    public View getDropDownView(int position, View recycled, ViewGroup parent) {
	return getView(getRealPosition(position), recycled, parent);
    }

    @Override
    public Object getItem(int position) {
	return getModel(position);
    }

    @Override
    public long getItemId(int position) {
	// Long keys are used directly, Integer keys are widened, any other key uses its hashCode, and
	// a missing model or key gives 0.
	ModelType model = getModel(position);
	if (model == null)
	    return 0;
	Object key = model.getKey();
	if (key == null)
	    return 0;
	if (key instanceof Long)
	    return (Long) key;
	if (key instanceof Integer)
	    return (Integer) key;
	return key.hashCode();
    }

    /**
     * Returns null for the placeholder and for indexes past the list, which callers treat as the
     * empty case.
     */
    public ModelType getModel(int position) {
	position = getRealPosition(position);
	if (models == null || position == -1 || position >= models.size())
	    return null;
	return models.get(position);
    }

    @Override
    public int getItemViewType(int position) {

	if (getModel(getRealPosition(position)) == null)
	    return 1;
	return 0;

    }

    @Override
    public int getViewTypeCount() {
	return 2;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	// Resolves the clicked position to its model, null for the placeholder, and passes it to the
	// overridable onItemClick(ModelType).
	onItemClick(getModel(position));
    }

    /**
     * Overridable hooks with no default action; the RecyclerView wrapper calls the click,
     * long-click and focus hooks, and onItemLongClick returns whether the event was consumed.
     */
    public void onItemClick(ModelType model) {

    }

    public boolean onItemLongClick(ModelType model) {
	return false;
    }

    public void onItemFocus(ModelType model) {

    }

    public void onItemUnfocus(ModelType model) {

    }

    @Override
    public boolean isEmpty() {
	return models == null || models.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
	observable.registerObserver(observer);
    }

    public void registerObserver(ModelsAdapterObserver observer) {
	observable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
	observable.unregisterObserver(observer);
    }

    public void unregisterObserver(ModelsAdapterObserver observer) {
	observable.unregisterObserver(observer);
    }

    @Override
    public void notifyDataSetChanged() {
	// super notifies the PagerAdapter's own observers, then observable reaches the list, spinner
	// and RecyclerView observers.
	super.notifyDataSetChanged();
	observable.notifyChanged();
    }

    @Override
    public boolean isEnabled(int position) {
	// Position is not consulted: every row is enabled exactly when real data exists, which leaves
	// the placeholder disabled.
	return getRealCount() > 0;
    }

    public void setMaxVisible(long maxVisible) {
	this.maxVisible = maxVisible;
	// The visible count changes with the cap, so observers are told to redraw.
	notifyDataSetChanged();
    }

    public long getMaxVisible() {
	return this.maxVisible;
    }

    public void setEndless(boolean endless) {
	this.isEndless = endless;
    }

    public boolean isEndless() {
	return isEndless;
    }

    /**
     * Returns a second adapter over the same models that reports the real count, without endless
     * mode or placeholder, so its positions map directly to models; the endless flag is not
     * copied, observers are shared with this adapter, and filling delegates to this adapter's
     * fillView.
     */
    public ModelsAdapter<ModelType> getNormalizedAdapter() {
	return new ModelsAdapter<ModelType>(getContext(), layoutId, emptyViewResId, models) {

	    @Override
	    public int getCount() {
		return ModelsAdapter.this.getRealCount();
	    }

	    @Override
	    public void registerDataSetObserver(DataSetObserver observer) {
		ModelsAdapter.this.registerDataSetObserver(observer);
	    }

	    @Override
	    public void unregisterDataSetObserver(DataSetObserver observer) {
		ModelsAdapter.this.unregisterDataSetObserver(observer);
	    }

	    @Override
	    public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		ModelsAdapter.this.notifyDataSetChanged();
	    }

	    @Override
	    protected void fillView(int pos, ModelType model, View view, UiQuery ui) {
		ModelsAdapter.this.fillView(pos, model, view, ui);
	    }

	};
    }

    public void setEmptyView(int emptyViewId) {
	this.emptyViewResId = emptyViewId;
    }

    public void setEmptyText(String text) {
	this.emptyText = text;
    }

    public String getEmptyText() {
	return emptyText;
    }

    public void setColumns(long columns) {
	this.columns = columns;
    }

    public long getColumns() {
	return columns;
    }

    @Override
    public float getPageWidth(int position) {
	// e.g. with columns 2 each page takes half of the default width.
	return super.getPageWidth(position) / columns;
    }

    @Override
    public Parcelable saveState() {
	// No pager state is kept, and restoreState ignores what it receives.
	return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /**
     * The context must be an Activity because of the cast.
     */
    public SimpleLoaderTask load(SimpleLoaderCallback simpleLoaderCallback, boolean silent) {
	// Starts the task at once and returns it so the caller keeps a handle; silent is passed on to
	// the task.
	SimpleLoaderTask task = new SimpleLoaderTask(simpleLoaderCallback);
	task.setActivity((Activity) getContext());
	task.setSilent(silent);
	task.execute();
	return task;
    }

    public SimpleLoaderTask load(SimpleLoaderCallback simpleLoaderCallback) {
	return load(simpleLoaderCallback, false);
    }

    public <ParameterType, ResultType> ParameterizedLoaderTask<ParameterType, ResultType> load(
	    ParameterizedLoaderCallback<ParameterType, ResultType> parameterizedLoaderCallback,
	    boolean silent, ParameterType... parameters) {
	// Same as the simple load, with parameters handed to execute as given.
	ParameterizedLoaderTask<ParameterType, ResultType> task = new ParameterizedLoaderTask<ParameterType, ResultType>(
		parameterizedLoaderCallback);
	task.setActivity((Activity) getContext());
	task.setSilent(silent);
	task.execute(parameters);
	return task;
    }

    public <ParameterType, ResultType> ParameterizedLoaderTask<ParameterType, ResultType> load(
	    ParameterizedLoaderCallback<ParameterType, ResultType> parameterizedLoaderCallback,
	    ParameterType... parameters) {
	return load(parameterizedLoaderCallback, false, parameters);
    }

    /**
     * Base for parameterized loader callbacks that routes load errors and their clearing to the
     * hosting context cast to BaseActivity; onPostLoaded does nothing unless overridden.
     */
    protected abstract class ParameterizedLoaderCallback<ParameterType, ResultType> implements
	    com.peldelio.framework.loaders.ParameterizedLoaderCallback<ParameterType, ResultType> {

	@Override
	public void onException(Throwable throwable) {
	    ((BaseActivity) ModelsAdapter.this.getContext()).onException(throwable);
	}

	@Override
	public void onClearException() {
	    ((BaseActivity) ModelsAdapter.this.getContext()).onClearException();
	}

	@Override
	public void onPostLoaded(ResultType result) {
	}

    }

    /**
     * Same routing of errors to the BaseActivity context for simple loader tasks, with an empty
     * onPostLoaded to override.
     */
    public abstract class LoaderCallback implements SimpleLoaderCallback {

	@Override
	public void onException(Throwable throwable) {
	    ((BaseActivity) ModelsAdapter.this.getContext()).onException(throwable);
	}

	@Override
	public void onClearException() {
	    ((BaseActivity) ModelsAdapter.this.getContext()).onClearException();
	}

	@Override
	public void onPostLoaded() {
	}

    }

}
