// Stand-in for Minecraft's DamageSource: what dealt the damage (the real game provides this class).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Entity direct, causing;

    public DamageSource(Entity direct, Entity causing) {
        this.direct = direct;
        this.causing = causing;
    }

    public Entity m_7639_() { return causing; }
    public Entity m_7640_() { return direct; }
}
