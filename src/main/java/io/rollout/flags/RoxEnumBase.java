/*
 * Base for enum-valued flags whose name lives on a raw string flag, rawVariant, which must be
 * assigned before setName or getName runs; getValue is left to subclasses.
 */
package io.rollout.flags;

import java.util.Map;

public abstract class RoxEnumBase<T extends Enum<T>, TS extends RoxStringBase>
{
    protected T defaultValue;
    protected Map<String, T> values;
    protected TS rawVariant;

    protected RoxEnumBase() {
    }

    protected  void setName(String name){
        rawVariant.setName(name);
    }

    public abstract T getValue();

    public String getName(){
        return rawVariant.getName();
    }

    public TS getRawFlag() {
        return rawVariant;
    }
}
