package com.elmetia.model;

import com.elmetia.core.BaseModel;

public abstract class ModelHolder implements BaseModel{
    
    private Object model;
    
    public ModelHolder(Object model) {
        this.model = model;
    }
    
    public Object getModel() {
        return model;
    }
}
