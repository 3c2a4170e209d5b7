// Stand-in for Minecraft's BlockHitResult: a ray cast that hit a block, or missed.
package net.minecraft.world.phys;

public class BlockHitResult extends HitResult {
    private final boolean miss;

    // Face and block are not kept: no caller asks for them.
    public BlockHitResult(Vec3 location, boolean miss) {
        super(location);
        this.miss = miss;
    }

    @Override
    public Type m_6662_() { return miss ? Type.MISS : Type.BLOCK; }
}
