/*
 * Abstract Jackson deserializer that reads a JSON object as a map of keys to string values. It
 * hands each entry to the subclass's deserializeMapEntry and collects the non-null results into
 * Models.
 */
package com.peldelio.framework.api;

import com.peldelio.framework.Model;
import com.peldelio.framework.Models;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class MapToModelsDeserializer <T extends Model> extends JsonDeserializer<Models<T>>{


  @Override
  public Models<T> deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
    Models<T> models = new Models<>();
    // Iteration follows HashMap order, so the resulting Models does not keep the JSON key order.
    Map<Object, String> map = jp.readValueAs(new TypeReference<HashMap<Object, String>>(){});
    for (Map.Entry<Object, String> entry : map.entrySet()) {
      T model = deserializeMapEntry(entry);
      if (model != null) {
        models.add(model);
      }
    }
    return models;
  }


  /**
   * Implementations return null to leave an entry out of the result.
   */
  protected abstract T deserializeMapEntry(Map.Entry<Object, String> entry);


}
