// Stand-in for Minecraft's Level: a flat stone world below y=64 plus placed blocks, its entities, ray casts and game time (the real game provides this class).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;

public abstract class Level {
    public static final ResourceKey<Level> f_46428_ = new ResourceKey<>(new ResourceLocation("minecraft", "overworld"));
    public static final int GROUND_Y = 64;

    protected final ResourceKey<Level> dimension;
    protected final Map<UUID, Entity> entities = new LinkedHashMap<>();
    protected final Map<BlockPos, BlockState> placed = new HashMap<>();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension) { this.dimension = dimension; }

    public abstract boolean m_5776_();
    public abstract Scoreboard m_6188_();
    public abstract List<? extends Player> m_6907_();

    public ResourceKey<Level> m_46472_() { return dimension; }
    public long m_46467_() { return gameTime; }
    /**
     * Fixed at -64 and 320 for every dimension, whereas the game takes these heights from the
     * dimension type.
     */
    public int m_141937_() { return -64; }
    public int m_151558_() { return 320; }

    public BlockState m_8055_(BlockPos pos) {
        BlockState s = placed.get(pos);
        if (s != null) return s;
        return (pos.m_123342_() < GROUND_Y ? Blocks.f_50069_ : Blocks.f_50016_).m_49966_();
    }

    public void setBlock(BlockPos pos, BlockState state) { placed.put(pos, state); }

    public Iterable<Entity> allEntities() { return new ArrayList<>(entities.values()); }
    public void removeEntity(Entity e) { entities.remove(e.m_20148_()); }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (type.isInstance(e) && e.m_20191_().m_82381_(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }

    /** Walks the blocks the segment crosses and returns the first solid one, else a MISS at the segment's end. */
    public BlockHitResult m_45547_(ClipContext ctx) {
        // Samples points every eighth of a block instead of stepping through each crossed block (a
        // 2-block segment gives 16 steps, 17 points), so a hit lies on a sample point, not on the
        // block face the game reports.
        Vec3 from = ctx.m_45702_(), to = ctx.m_45693_();
        Vec3 d = to.m_82546_(from);
        double len = d.m_82554_(Vec3.f_82478_);
        int steps = Math.max(1, (int) Math.ceil(len * 8));
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.m_82549_(d.m_82490_((double) i / steps));
            if (!m_8055_(BlockPos.m_274561_(p.f_82479_, p.f_82480_, p.f_82481_)).m_60795_()) return new BlockHitResult(p, false);
        }
        return new BlockHitResult(to, true);
    }
}
