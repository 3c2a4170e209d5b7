// Stand-in for Minecraft's AttributeInstance: an attribute's value on one entity (the real game provides this class).
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
    private double value;

    public AttributeInstance(double value) { this.value = value; }

    public double m_22135_() { return value; }
}
