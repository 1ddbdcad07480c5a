/*
 * Shared map from string keys to weakly held objects, so values can be handed between callers
 * without keeping them alive.
 */
package com.drabelix.reader.internal.entity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class DataHolder {
    
    Map<String, WeakReference<Object>> data;
    
    private static final DataHolder holder = new DataHolder();
    
    public DataHolder() {
        data = new HashMap<String, WeakReference<Object>>();
    }
    
    public void save(String key, Object value) {
        data.put(key, new WeakReference<Object>(value));
    }
    
    /**
     * Returns null both for an unknown key and for a value already garbage collected.
     */
    public Object retrieve(String key) {
    	WeakReference<Object> ref = data.get(key);
    	return ref != null ? ref.get() : null;
    }
    
    public static DataHolder getInstance() {
        return holder;
    }
}
