/*
 * Carries an arbitrary object supplied at construction for subclasses; JSON parsing does nothing,
 * so only the wrapped object holds data.
 */
package com.elmetia.model;

import com.elmetia.core.BaseModel;

import org.json.JSONObject;

public abstract class ModelHolder implements BaseModel{
    
    private Object model;
    
    public ModelHolder(Object model) {
        this.model = model;
    }
    
    public Object getModel() {
        return model;
    }

    public void fromJSON(JSONObject json, String jsonStr) {
    }
}
