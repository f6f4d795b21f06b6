/*
 * A thin facade that reads a RoxStringBase as a string, boolean, int or double. It passes the
 * caller's default and context straight to the matching getter. No state is kept, and each call
 * delegates exactly once.
 */
package io.rollout.flags;

import io.rollout.context.Context;

public class DynamicFlags {

  public String dynamicVariant(RoxStringBase roxString, String defaultValue, Context context){
    return roxString.getStringValue(defaultValue, context);
  }

  public boolean dynamicIsEnabled(RoxStringBase roxFlag, boolean defaultValue, Context context) {
    return roxFlag.getBooleanValue(defaultValue, context);
  }

  public int dynamicInt(RoxStringBase roxInt, int defaultValue, Context context) {
    return roxInt.getIntValue(defaultValue, context);
  }

  public double dynamicDouble(RoxStringBase roxDouble, double defaultValue, Context context) {
    return roxDouble.getDoubleValue(defaultValue, context);
  }
}
