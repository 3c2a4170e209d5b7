// Stand-in for Minecraft's ResourceKey: the key of a registry entry such as a dimension (the real game provides this class).
package net.minecraft.resources;

public class ResourceKey<T> {
    private final ResourceLocation location;

    public ResourceKey(ResourceLocation location) { this.location = location; }

    public ResourceLocation m_135782_() { return location; }

    @Override public boolean equals(Object o) { return o instanceof ResourceKey<?> k && k.location.equals(location); }
    @Override public int hashCode() { return location.hashCode(); }
    @Override public String toString() { return location.toString(); }
}
