package com.peldelio.framework.utilities;

import java.util.Comparator;

/**
 * Compares the values of a public field as Comparable; null values come first. Without a class
 * the field is looked up on each object's own class.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ComparableComparator<T> implements Comparator<T>
{
	private final Class<?> cls;
	private final String fieldName;

	public ComparableComparator(Class<?> cls, String fieldName)
	{
		this.cls = cls;
		this.fieldName = fieldName;
	}

	private Comparable value(T object) throws ReflectiveOperationException
	{
		return (Comparable) (cls != null ? cls : object.getClass()).getField(fieldName).get(object);
	}

	@Override
	public int compare(T a, T b)
	{
		try
		{
			Comparable x = value(a);
			Comparable y = value(b);
			if (x == null || y == null)
			{
				return x == y ? 0 : x == null ? -1 : 1;
			}
			return x.compareTo(y);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalArgumentException(e);
		}
	}
}
