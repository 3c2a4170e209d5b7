// Stand-in for the Sound Attract mod's SoundAttractionEvents: the noises mobs can hear (the real mod provides this class).
package com.example.soundattract;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class SoundAttractionEvents {
    /** Ticks a noise stays audible. */
    public static final int NOISE_TICKS = 200;
    /** Mobs hear nothing until the mod's start-up delay has passed. */
    public static boolean initialDelayHasPassed = true;
    private static final List<Noise> NOISES = new ArrayList<>();

    public record Noise(Level level, Vec3 pos, long time) {}

    /** Stand-in only: a noise at a point of the level, made now. */
    public static void noise(Level level, double x, double y, double z) {
        long now = level.m_46467_();
        NOISES.removeIf(n -> n.level() != level || now - n.time() > NOISE_TICKS);
        NOISES.add(new Noise(level, new Vec3(x, y, z), now));
    }

    /** The newest noise of the level made after {@code after}, still audible and within range of a point; else null. */
    public static Noise heard(Level level, Vec3 at, double range, long after) {
        if (!initialDelayHasPassed) return null;
        for (int i = NOISES.size() - 1; i >= 0; i--) {
            Noise n = NOISES.get(i);
            if (n.level() == level && n.time() > after && level.m_46467_() - n.time() <= NOISE_TICKS && n.pos().m_82554_(at) <= range) return n;
        }
        return null;
    }
}
