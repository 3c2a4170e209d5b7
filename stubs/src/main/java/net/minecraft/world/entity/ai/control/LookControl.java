// Stand-in for Minecraft's LookControl: turns the mob to look at a point on its next tick (the real game provides this class).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl {
    private final Mob mob;
    private Vec3 wanted;

    public LookControl(Mob mob) { this.mob = mob; }

    public void m_148051_(Entity entity) { wanted = entity.m_20299_(1.0F); }
    public void m_24946_(double x, double y, double z) { wanted = new Vec3(x, y, z); }
    public void m_24964_(Vec3 pos) { wanted = pos; }

    public void tick() {
        if (wanted == null) return;
        mob.lookAt(wanted.f_82479_, wanted.f_82480_, wanted.f_82481_);
        wanted = null;
    }
}
