/*
 * Builds a JSON object holding a flag's name and default value. The flag's variations are copied
 * into an options array in their iteration order.
 */
package io.rollout.flags;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlagSerializer {

  public JSONObject serialize(RoxStringBase roxFlag){
    JSONObject serializedFlag = new JSONObject();

    serializedFlag.put("name", roxFlag.getName());
    serializedFlag.put("defaultValue", roxFlag.getDefaultValue());

    JSONArray options = new JSONArray();
    for (String option : roxFlag.getVariations()) {
      options.put(option);
    }

    serializedFlag.put("options", options);

    return serializedFlag;
  }
}
