// Stand-in for Minecraft's BlockHitResult: a ray cast that hit a block face, or missed.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final boolean miss;

    // Face, block and inside are not kept: no caller asks for them.
    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
        this(false, location);
    }

    private BlockHitResult(boolean miss, Vec3 location) {
        super(location);
        this.miss = miss;
    }

    public static BlockHitResult m_82426_(Vec3 location, Direction direction, BlockPos blockPos) {
        return new BlockHitResult(true, location);
    }

    @Override
    public Type m_6662_() { return miss ? Type.MISS : Type.BLOCK; }
}
