/*
 * Generic model that pairs a key field, id, with a display name field.
 */
package com.peldelio.framework.models;

import com.peldelio.framework.Model;

public class KeyValueModel<K, V> extends Model
{
	@Key
	public K id;

	@Name
	public V name;
}
