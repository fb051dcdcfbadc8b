/*
 * Stores string values by key, copied from the top-level keys of a JSON object. The map is created
 * on the first put, so getValue returns null both for an unknown key and when nothing has been
 * loaded; a later key of the same name overwrites an earlier one.
 */
package com.elnerio.android.lib.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExtraValues implements Serializable {
  
  private Map values;
  
  public void loadFromJson(JSONObject json) {
    for (Iterator iter = json.keys(); iter.hasNext(); ) {
      String key = (String)iter.next();
      String value;
      try {
        value = json.getString(key);
      } catch (JSONException e) {
        // The checked JSONException leaves through sneakyThrow unwrapped, even though loadFromJson
        // declares no throws clause.
        throw sneakyThrow(e);
      }
      put(key, value);
    }
  }
  
  private void put(String key, String value) {
    if (values == null) {
      values = new HashMap();
    }
    values.put(key, value);    
  }

  public String getValue(String key) {
    if (values == null) {
      return null;
    }
    return (String) values.get(key);
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
