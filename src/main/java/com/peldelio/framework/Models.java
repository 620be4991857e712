/*
 * Keeps a list of models that also serves as an Android Cursor, so list code and cursor-based
 * adapters can read the same rows. Columns are the public fields of the model class, found by
 * reflection either eagerly through initializeColumns or lazily from the first element, and the
 * Key and Name annotations pick the columns behind _id and _name. The move methods set position
 * and the current row object, and the typed getters read that row's field at a column index. List
 * mutations report inserted, removed or changed ranges to an observable that exists only once an
 * observer registers. Sorting, lookup by key or name and writing to a storage work on the list
 * contents directly.
 */
package com.peldelio.framework;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.provider.LiveFolders;

import com.peldelio.framework.utilities.ComparableComparator;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("unchecked")
public class Models<ModelType extends Model> extends ArrayList<ModelType> implements Cursor, LogSource {
	private static final long serialVersionUID = 1L;
	
	/**
	 * -1 means before the first row. Failed moves leave position unchanged. Serialized with the
	 * list, so a copy reads from the same row.
	 */
	private int position = -1;
	/**
	 * Public fields of the model class in column order; transient, so after deserialization it is
	 * null and updateColumns rebuilds it from the first element.
	 */
	private transient Field[] objectFields;
	/**
	 * Indexes of the first fields annotated Key and Name, or -1 when no field carries that
	 * annotation.
	 */
	private int keyColumn = -1, nameColumn = -1;
	@Deprecated
	private List<String> columns;
	/**
	 * Row read by the typed getters; only moveToPosition assigns it, so it keeps the last moved-to
	 * model even after that model leaves the list.
	 */
	@Deprecated
	private ModelType object;
	
	/**
	 * Created on the first register call; while it is null, list changes notify no one. Transient,
	 * so a deserialized list starts with no observers.
	 */
	private transient ModelsAdapterObservable observable;
	
	private Class<? extends Model> modelClass;
	
	/**
	 * Finds the model class only when the runtime class directly extends Models, as with new
	 * Models<Foo>() {}: the first type argument is used, or its raw type when that argument is
	 * generic, so Models<Bar<T>> gives Bar. A plain new Models<Foo>() has ArrayList as superclass
	 * and leaves modelClass null until initializeColumns runs.
	 */
	public Models() {
		if (getClass().getSuperclass() == Models.class) {
			if (((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0] instanceof ParameterizedType)
				modelClass = (Class<? extends Model>) ((ParameterizedType) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0]).getRawType();
			else
				modelClass = (Class<? extends Model>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		}
	}

	public Models(int capacity) {
		this();
		ensureCapacity(capacity);
	}
	
	/**
	 * Sets the columns up front, so column lookups work before any element is added.
	 */
	public Models(Class<? extends Model> modelClass) {
		this();
		initializeColumns(modelClass);
	}
	
	/**
	 * Rewinds to the first row instead of releasing anything, so the list stays usable after a
	 * close; on an empty list the move fails and position is kept.
	 */
	@Override
	public void close() {
		moveToFirst();
	}

	@Override
	public boolean requery() {
		close();
		return true;
	}
	
	/**
	 * Default target for saveToStorage(); transient, so it has to be set again after
	 * deserialization.
	 */
	@Deprecated
	private transient ModelsStorage storage;

	/**
	 * Columns come lazily from the first element's runtime class. On an empty list they stay null:
	 * getColumnIndex returns -1 and getColumnIndexOrThrow throws.
	 */
	private void updateColumns() {
		if (objectFields != null)
			return;

		if (getCount() == 0)
			// object type is still unknown
			return;
		
		initializeColumns(get(0).getClass());
	}
	
	/**
	 * Resets the key and name columns before the scan so a call with another class keeps no stale
	 * indexes; getFields also returns inherited public fields.
	 */
	public void initializeColumns(Class<? extends Model> modelClass) {
		this.modelClass = modelClass;
		keyColumn = -1;
		nameColumn = -1;
		objectFields = modelClass.getFields();
		columns = new ArrayList<>(objectFields.length);
		for (Field field : objectFields) {
			columns.add(field.getName());
			if (keyColumn == -1 && field.getAnnotation(Model.Key.class) != null)
				keyColumn = columns.indexOf(field.getName());
			if (nameColumn == -1 && field.getAnnotation(Model.Name.class) != null)
				nameColumn = columns.indexOf(field.getName());
		}
	}
	
	@Override
	public int getColumnCount() {
		// Columns come from the first element when no initializeColumns or index lookup has set them.
		updateColumns();
		return columns.size();
	}

	@Override
	@Deprecated
	public int getColumnIndex(String columnName) {
		updateColumns();
		
		if (columns == null)
			return -1;

		// special column names map to the key and name columns
		if (columnName.equalsIgnoreCase("_id"))
			return keyColumn;

		if (columnName.equalsIgnoreCase("_name"))
			return nameColumn;

		if (columnName.equalsIgnoreCase(LiveFolders._ID))
			return keyColumn;
		
		if (columnName.equalsIgnoreCase(LiveFolders.NAME))
			return nameColumn;
		
		return columns.indexOf(columnName);
	}

	@Override
	@Deprecated
	public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
		updateColumns();
		
		if (columns == null)
			throw new IllegalArgumentException("Column '" + columnName + "' not found!");
		
		// special column names map to the key and name columns
		int columnIndex;
		if (columnName.equalsIgnoreCase("_id"))
			columnIndex = keyColumn;
		else if (columnName.equalsIgnoreCase("_name"))
			columnIndex = nameColumn;
		else if (columnName.equalsIgnoreCase(LiveFolders._ID))
			columnIndex = keyColumn;
		else if (columnName.equalsIgnoreCase(LiveFolders.NAME))
			columnIndex = nameColumn;
		else
			columnIndex = columns.indexOf(columnName);
		
		// Also reached when a special name maps to a missing Key or Name column, so _id throws
		// here instead of returning -1.
		if (columnIndex == -1)
			throw new IllegalArgumentException("Column '" + columnName + "' not found!");
		
		return columnIndex;
	}
	
	@Override
	@Deprecated
	public String getColumnName(int columnIndex) {
		updateColumns();
		return columns.get(columnIndex);
	}

	@Override
	public String[] getColumnNames() {
		updateColumns();
		return columns.toArray(new String[0]);
	}
	
	@Override
	public int getCount() {
		return size();
	}

	@Override
	public int getPosition() {
		return position;
	}

	@Override
	public boolean isFirst() {
		return position == 0;
	}

	@Override
	public boolean isLast() {
		// On an empty list before any move both sides are -1, so this returns true.
		return position == getCount() - 1;
	}

	@Override
	public boolean move(int offset) {
		// Relative to the current row: from the initial -1, move(1) lands on row 0 and move(0)
		// fails.
		return moveToPosition(position + offset);
	}

	@Override
	public boolean moveToFirst() {
		return moveToPosition(0);
	}

	@Override
	public boolean moveToLast() {
		return moveToPosition(getCount() - 1);
	}

	@Override
	public boolean moveToNext() {
		return moveToPosition(position + 1);
	}

	@Override
	public boolean moveToPosition(int position) {
		// Checked against the current size, so position 3 on a list of 3 fails and leaves both
		// position and object as they were.
		if (position < 0 || position >= getCount())
			return false;

		this.position = position;
		this.object = get(position);

		return true;
	}
	
	@Override
	public boolean moveToPrevious() {
		return moveToPosition(position - 1);
	}

	public Object[] getKeys() {
		List<Object> keys = new ArrayList<>();
		for (ModelType model : this) {
			keys.add(model.getKey());
		}
		return keys.toArray();
	}

	@Deprecated
	public Model getObject() {
		return object;
	}

	@Override
	@Deprecated
	public String getString(int columnIndex) {
		if (columnIndex == -1)
			return null;

		String text = null;
		try {
			text = (String) objectFields[columnIndex].get(object);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return text;
	}

	@Override
	@Deprecated
	public int getInt(int columnIndex) {
		if (columnIndex == -1)
			return 0;

		int value = 0;
		try {
			value = objectFields[columnIndex].getInt(object);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return value;
	}

	@Override
	@Deprecated
	public long getLong(int columnIndex) {
		if (columnIndex == -1)
			return 0;

		long value = 0;
		try {
			value = objectFields[columnIndex].getLong(object);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return value;
	}

	@Override
	@Deprecated
	public short getShort(int columnIndex) {
		if (columnIndex == -1)
			return 0;

		short value = 0;
		try {
			value = objectFields[columnIndex].getShort(object);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return value;
	}

	@Override
	@Deprecated
	public double getDouble(int columnIndex) {
		if (columnIndex == -1)
			return 0;

		double value = 0;
		try {
			value = objectFields[columnIndex].getDouble(object);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return value;
	}

	@Override
	@Deprecated
	public float getFloat(int columnIndex) {
		if (columnIndex == -1)
			return 0;

		float value = 0;
		try {
			value = objectFields[columnIndex].getFloat(object);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return value;
	}

	@Override
	public byte[] getBlob(int columnIndex) {
		return null;
	}

	@Override
	public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
	}

	@Override
	public int getType(int columnIndex) {
		// Every column reports FIELD_TYPE_NULL whatever its field's type.
		return FIELD_TYPE_NULL;
	}

	@Override
	public boolean getWantsAllOnMoveCalls() {
		return false;
	}
	
	/**
	 * Both edge checks return false even at position -1, so a loop over moveToNext has to rely on
	 * that method's return value.
	 */
	@Override
	public boolean isAfterLast() {
		return false;
	}

	@Override
	public boolean isBeforeFirst() {
		return false;
	}
	
	@Override
	public boolean isClosed() {
		return false;
	}

	@Override
	public boolean isNull(int columnIndex) {
		return false;
	}

	@Override
	public void registerContentObserver(ContentObserver observer) {
		/* NOP */
	}

	@Override
	public void unregisterContentObserver(ContentObserver observer) {
		/* NOP */
	}

	@Override
	public void deactivate() {
		/* NOP */
	}
	
	@Override
	public Uri getNotificationUri() {
		return null;
	}

	@Override
	public Bundle getExtras() {
		return null;
	}

	@Override
	public Bundle respond(Bundle extras) {
		return null;
	}

	@Override
	public void setNotificationUri(ContentResolver cr, Uri uri) {
		/* NOP */
	}

	@Override
	public void setExtras(Bundle extras) {
		/* NOP */
	}
	
	@Override
	public String toString() {
		return "[" + StringUtils.join(this, ", ") + "]";
	}
	
	public enum SortOrder {
		Asc,
		Desc,
	}
	
	/**
	 * Uses natural order, so the elements must be mutually Comparable or Collections.sort throws
	 * ClassCastException; Desc reverses the ascending result, so equal elements also end up
	 * reversed.
	 */
	public void sort(SortOrder order) {
		Collections.sort(this);
		if (order == SortOrder.Desc)
			Collections.reverse(this);
	}
	
	public void sortBy(String fieldName, SortOrder order) {
		// modelClass is handed to the comparator as it stands: null unless a generic subclass,
		// initializeColumns or a column lookup on a non-empty list has set it.
		Collections.sort(this, new ComparableComparator(modelClass, fieldName));
		if (order == SortOrder.Desc)
			Collections.reverse(this);
	}
	
	/**
	 * Both observer kinds go into the one observable, created here on first use.
	 */
	public void registerObserver(ModelsAdapterObserver observer) {
		if (observable == null)
			observable = new ModelsAdapterObservable();
		observable.registerObserver(observer);
	};
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		if (observable == null)
			observable = new ModelsAdapterObservable();
		observable.registerObserver(observer);
	}
	
	public void unregisterObserver(ModelsAdapterObserver observer) {
		if (observable == null)
			return;
		observable.unregisterObserver(observer);
	};
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observable == null)
			return;
		observable.unregisterObserver(observer);
	};
	
	@Override
	public boolean add(ModelType model) {
		// After appending, the new element sits at size() - 1: adding to a list of 3 reports
		// insertion at 3, count 1.
		boolean added = super.add(model);
		if (observable != null)
			observable.notifyItemRangeInserted(size() - 1, 1);
		return added;
	}
	
	@Override
	public void add(int index, ModelType model) {
		super.add(index, model);
		if (observable != null)
			observable.notifyItemRangeInserted(index, 1);
	}
	
	@Override
	public boolean addAll(Collection<? extends ModelType> collection) {
		boolean added = super.addAll(collection);
		// The appended block starts at size() - collection.size() after the add: 3 items plus 2
		// gives start 3, count 2. An empty collection still notifies, with count 0.
		if (observable != null)
			observable.notifyItemRangeInserted(size() - collection.size(), collection.size());
		return added;
	}
	
	@Override
	public boolean addAll(int index, Collection<? extends ModelType> collection) {
		boolean added = super.addAll(index, collection);
		if (observable != null)
			observable.notifyItemRangeInserted(index, collection.size());
		return added;
	}
	
	@Override
	public ModelType remove(int index) {
		ModelType removed = super.remove(index);
		if (observable != null)
			observable.notifyItemRangeRemoved(index, 1);
		return removed;
	}
	
	@Override
	public boolean remove(Object object) {
		// Taken before removal, since afterwards the element is gone or a later duplicate would be
		// found; indexOf and remove both match the first equal element.
		int index = indexOf(object);
		boolean removed = super.remove(object);
		if (observable != null && removed)
			observable.notifyItemRangeRemoved(index, 1);
		return removed;
	}

	@Override
	public void clear() {
		// clear and removeAll report a general change because the removed positions are not
		// tracked; removeAll notifies even when nothing was removed.
		super.clear();
		if (observable != null)
			observable.notifyChanged();
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		boolean removed = super.removeAll(collection);
		if (observable != null)
			observable.notifyChanged();
		return removed;
	}
	
	@Override
	protected void removeRange(int start, int end) {
		super.removeRange(start, end);
		// end is exclusive: removeRange(2, 5) drops three elements and reports start 2, count 3.
		if (observable != null)
			observable.notifyItemRangeRemoved(start, end - start);
	}
	
	@Override
	public ModelType set(int index, ModelType model) {
		ModelType set = super.set(index, model);
		if (observable != null)
			observable.notifyItemRangeChanged(index, 1);
		return set;
	}
	
	/**
	 * Linear scan for the first match; ObjectUtils.equals treats two nulls as equal, so a null key
	 * matches a model whose key is null.
	 */
	public boolean containsId(Object key) {
		for (ModelType model : this) {
			if (ObjectUtils.equals(model.getKey(), key))
				return true;
		}
		
		return false;
	}
	
	public ModelType getById(Object key) {
		for (ModelType model : this) {
			if (ObjectUtils.equals(model.getKey(), key))
				return model;
		}
		
		return null;
	}
	
	/**
	 * Returns from inside the for-each right after removing, so the loop never advances over the
	 * changed list; remove(Object) notifies the observers.
	 */
	public boolean removeById(Object key) {
		for (ModelType model : this) {
			if (ObjectUtils.equals(model.getKey(), key))
				return remove(model);
		}
		
		return false;
	}
	
	/**
	 * Names match ignoring case, and a null name matches a model whose name is null.
	 */
	public boolean containsName(String name) {
		for (ModelType model : this) {
			if (StringUtils.equalsIgnoreCase(model.getName(), name))
				return true;
		}
		
		return false;
	}
	
	public ModelType getByName(String name) {
		for (ModelType model : this) {
			if (StringUtils.equalsIgnoreCase(model.getName(), name))
				return model;
		}
		
		return null;
	}
	
	public boolean removeByName(String name) {
		for (ModelType model : this) {
			if (StringUtils.equalsIgnoreCase(model.getName(), name))
				return remove(model);
		}
		
		return false;
	}
	
	public void setStorage(ModelsStorage storage) {
		this.storage = storage;
	}

	/**
	 * Write failures are logged under this list's log source and not rethrown, so the caller gets
	 * no result to check.
	 */
	public void saveToStorage(ModelsStorage storage) {
		try {
			storage.write(this);
		} catch (Exception e) {
			Log.exception(this, "saveToStorage", e);
		}
	}
	
	/**
	 * With no storage set, the null target fails inside the try and is only logged.
	 */
	public void saveToStorage() {
		saveToStorage(storage);
	}

	@Override
	public String getLogSourceName() {
		return getClass().getSimpleName();
	}
}
