// Stand-in for Minecraft's Direction: the six block faces (north is -z, east is +x).
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private static final Direction[] CLOCKWISE = {NORTH, EAST, SOUTH, WEST};
    private final int x, y, z;

    Direction(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Direction m_122424_() { return values()[ordinal() ^ 1]; }
    public Direction m_122427_() { return turn(1); }
    public Direction m_122428_() { return turn(3); }

    private Direction turn(int quarters) {
        for (int i = 0; i < 4; i++) if (CLOCKWISE[i] == this) return CLOCKWISE[(i + quarters) % 4];
        throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
    }

    public int m_122429_() { return x; }
    public int m_122430_() { return y; }
    public int m_122431_() { return z; }
}
