// Stand-in for Minecraft's ServerLevel: the server's level with its entities, scoreboard, saved data and particles (the real game provides this class).
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dataFolder) {
        super(dimension);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder);
    }

    @Override public boolean m_5776_() { return false; }
    @Override public Scoreboard m_6188_() { return server.m_129896_(); }
    public MinecraftServer m_7654_() { return server; }
    public DimensionDataStorage m_8895_() { return dataStorage; }
    public Entity m_8791_(UUID id) { return entities.get(id); }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    /** Adds an entity as the game does: EntityJoinLevelEvent first, a cancelled event keeps it out. */
    public boolean m_7967_(Entity entity) {
        entity.setLevel(this);
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        entities.put(entity.m_20148_(), entity);
        return true;
    }

    public void tick() {
        gameTime++;
        for (Entity e : allEntities()) {
            if (!e.m_213877_() && !(e instanceof ServerPlayer)) e.tick();
        }
    }

    /**
     * Minecraft sends a particle packet only to a viewer within range (wider with longDistance)
     * and returns whether it did; this stub ignores range, count, spread and speed, logs the kind
     * and position to particlesSeen, and returns true.
     */
    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer viewer, T type, boolean longDistance, double x, double y, double z,
                                                        int count, double dx, double dy, double dz, double speed) {
        viewer.particlesSeen.add(String.format(Locale.ROOT, "%s %.1f %.1f %.1f", type, x, y, z));
        return true;
    }
}
