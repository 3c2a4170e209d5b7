// Stand-in for Minecraft's RandomSource: random numbers backed by java.util.Random.
package net.minecraft.util;

import java.util.Random;

public class RandomSource {
    private final Random random = new Random();

    private RandomSource() {}

    public static RandomSource m_216327_() { return new RandomSource(); }

    public double m_188500_() { return random.nextDouble(); }
}
