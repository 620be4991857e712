/*
 * Jackson deserializer that reads a JSON object as a map and turns each entry into a KeyValueModel
 * with a Long id and a String name. The entries are collected into a LongKeyStringValueModels.
 */
package com.peldelio.framework.api;

import com.peldelio.framework.models.KeyValueModel;
import com.peldelio.framework.models.LongKeyStringValueModels;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MapToLongKeyStringValueModelsDeserializer extends JsonDeserializer<LongKeyStringValueModels> {


  @Override
  public LongKeyStringValueModels deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
    LongKeyStringValueModels models = new LongKeyStringValueModels();
    // Entries arrive in HashMap iteration order, not the order they had in the JSON.
    Map<Object, String> map = jp.readValueAs(new TypeReference<HashMap<Object, String>>(){});
    for (Map.Entry<Object, String> entry : map.entrySet()) {
      KeyValueModel<Long, String> model = deserializeMapEntry(entry);
      if (model != null) {
        models.add(model);
      }
    }
    return models;
  }


  /**
   * Protected so subclasses can change the mapping; a null return skips the entry.
   */
  protected KeyValueModel<Long, String> deserializeMapEntry(Map.Entry<Object, String> entry) {
    if (entry.getKey() == null) {
      return null;
    }
    KeyValueModel<Long, String> model = new KeyValueModel<>();
    // The key text must parse as a long: {"7":"Red"} yields id 7 and name Red, while a key such as
    // "abc" throws NumberFormatException and fails the whole deserialization.
    model.id = Long.parseLong(entry.getKey().toString());
    model.name = entry.getValue();
    return model;
  }


}
