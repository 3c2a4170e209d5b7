// Stand-in for Minecraft's Registry: a plain name -> value map, falling back to its default entry when one is named.
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<ResourceLocation, T> byKey = new HashMap<>();
    private final Map<T, ResourceLocation> keys = new IdentityHashMap<>();
    private final ResourceLocation defaultKey;

    public Registry(ResourceLocation defaultKey) {
        this.defaultKey = defaultKey;
    }

    public T register(ResourceLocation key, T value) {
        T old = byKey.put(key, value);
        if (old != null) keys.remove(old);
        keys.put(value, key);
        return value;
    }

    public T m_7745_(ResourceLocation key) {
        T value = byKey.get(key);
        return value != null || defaultKey == null ? value : byKey.get(defaultKey);
    }

    public ResourceLocation m_7981_(T value) {
        return keys.get(value);
    }
}
