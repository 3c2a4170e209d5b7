// Stand-in for Minecraft's AttributeMap: the attributes one entity has (the real game provides this class).
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> values = new HashMap<>();

    public void add(Attribute attribute, double value) { values.put(attribute, new AttributeInstance(value)); }
    public boolean m_22171_(Attribute attribute) { return values.containsKey(attribute); }
    public AttributeInstance m_22146_(Attribute attribute) { return values.get(attribute); }
}
