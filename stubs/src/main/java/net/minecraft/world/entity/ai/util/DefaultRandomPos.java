// Stand-in for Minecraft's DefaultRandomPos: a random standable position away from a point (the real game provides this class).
package net.minecraft.world.entity.ai.util;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {
    /** Tries ten random spots within range that lie farther from {@code avoid} than the mob is. */
    public static Vec3 m_148407_(PathfinderMob mob, int horizontal, int vertical, Vec3 avoid) {
        RandomSource random = mob.m_217043_();
        Vec3 away = mob.m_20182_().m_82546_(avoid);
        for (int i = 0; i < 10; i++) {
            double dx = (random.m_188500_() * 2 - 1) * horizontal, dz = (random.m_188500_() * 2 - 1) * horizontal;
            if (dx * away.f_82479_ + dz * away.f_82481_ < 0) continue;
            BlockPos pos = BlockPos.m_274561_(mob.m_20185_() + dx, mob.m_20186_(), mob.m_20189_() + dz);
            if (mob.m_21573_().m_7864_(pos, 0) != null) return Vec3.m_82512_(pos);
        }
        return null;
    }
}
