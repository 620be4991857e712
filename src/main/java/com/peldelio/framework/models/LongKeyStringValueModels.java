/*
 * Models list type for key-value entries with Long keys and String names.
 */
package com.peldelio.framework.models;

import com.peldelio.framework.Models;

public class LongKeyStringValueModels extends Models<KeyValueModel<Long, String>>
{
}
