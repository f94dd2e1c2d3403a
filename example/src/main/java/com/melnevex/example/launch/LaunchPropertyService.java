/*
 * Keeps Mixin's global properties in a concurrent map. Keys are records of their name, so two keys
 * resolved from the same name are equal and reach the same value.
 */
package com.melnevex.example.launch;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

/** Mixin's global properties (the "blackboard" a launcher keeps), held in a map for this launcher. */
public final class LaunchPropertyService implements IGlobalPropertyService {
    /**
     * Record equality means resolveKey("x") called twice yields equal keys.
     */
    private record Key(String name) implements IPropertyKey {
    }

    private final Map<IPropertyKey, Object> values = new ConcurrentHashMap<>();

    @Override
    public IPropertyKey resolveKey(String name) {
        return new Key(name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertyKey key) {
        return (T) values.get(key);
    }

    @Override
    public void setProperty(IPropertyKey key, Object value) {
        // ConcurrentHashMap rejects null values, so setting null removes the entry instead.
        if (value == null) values.remove(key);
        else values.put(key, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertyKey key, T defaultValue) {
        // Since null is never stored, the default is returned exactly when no value was set.
        return (T) values.getOrDefault(key, defaultValue);
    }

    @Override
    public String getPropertyString(IPropertyKey key, String defaultValue) {
        Object value = values.get(key);
        // Values that are not strings are rendered through toString.
        return value != null ? value.toString() : defaultValue;
    }
}
