package com.motorola.loop.dataProviders.weather.model;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonBackedModel {

  private static final String TAG = JsonBackedModel.class.getSimpleName();

  protected JSONObject mObj;

  /**
   * default classe constructor
   */
  JsonBackedModel() {
    mObj = new JSONObject();
  }

  JsonBackedModel(String json_str) {
    try {
      mObj = new JSONObject(json_str);
    } catch (JSONException e) {
      // Wraps the checked JSONException so callers need not catch it. The message carries the
      // rejected input.
      throw new IllegalArgumentException("Encountered an invalid json string, " + json_str);
    }
  }

  /**
   * True when every field the model's readers need is present.
   */
  public abstract boolean isValid();
}
