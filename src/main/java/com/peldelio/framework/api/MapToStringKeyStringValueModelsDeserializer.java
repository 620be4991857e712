/*
 * Jackson deserializer that reads a JSON object as a map and turns each entry into a KeyValueModel
 * with String id and name. The entries are collected into a StringKeyStringValueModels.
 */
package com.peldelio.framework.api;

import com.peldelio.framework.models.KeyValueModel;
import com.peldelio.framework.models.StringKeyStringValueModels;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MapToStringKeyStringValueModelsDeserializer extends JsonDeserializer<StringKeyStringValueModels> {


  @Override
  public StringKeyStringValueModels deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
    StringKeyStringValueModels models = new StringKeyStringValueModels();
    // Entries arrive in HashMap iteration order, not the order they had in the JSON.
    Map<Object, String> map = jp.readValueAs(new TypeReference<HashMap<Object, String>>(){});
    for (Map.Entry<Object, String> entry : map.entrySet()) {
      KeyValueModel<String, String> model = deserializeMapEntry(entry);
      if (model != null) {
        models.add(model);
      }
    }
    return models;
  }


  /**
   * Protected so subclasses can change the mapping; a null return skips the entry.
   */
  protected KeyValueModel<String, String> deserializeMapEntry(Map.Entry<Object, String> entry) {
    if (entry.getKey() == null) {
      return null;
    }
    KeyValueModel<String, String> model = new KeyValueModel<>();
    // The key is kept as text without parsing: {"en":"English"} yields id "en" and name "English".
    model.id = entry.getKey().toString();
    model.name = entry.getValue();
    return model;
  }


}
