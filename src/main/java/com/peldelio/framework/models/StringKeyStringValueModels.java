/*
 * Models list type for key-value entries with String keys and String names.
 */
package com.peldelio.framework.models;

import com.peldelio.framework.Models;

public class StringKeyStringValueModels extends Models<KeyValueModel<String, String>>
{
}
