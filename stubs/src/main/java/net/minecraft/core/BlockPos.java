// Stand-in for Minecraft's BlockPos: integer block coordinates; MutableBlockPos can be moved in place.
package net.minecraft.core;

public class BlockPos {
    protected int x, y, z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public int m_123341_() { return x; }
    public int m_123342_() { return y; }
    public int m_123343_() { return z; }

    public BlockPos m_7918_(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }
    public BlockPos m_7494_() { return m_7918_(0, 1, 0); }
    public BlockPos m_7495_() { return m_7918_(0, -1, 0); }
    public BlockPos m_121945_(Direction d) { return m_7918_(d.m_122429_(), d.m_122430_(), d.m_122431_()); }
    public BlockPos m_7949_() { return this; }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() { return (y + z * 31) * 31 + x; }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        public MutableBlockPos m_142448_(int y) {
            this.y = y;
            return this;
        }

        @Override
        public BlockPos m_7949_() { return new BlockPos(x, y, z); }
    }
}
