// Stand-in for Minecraft's Entity: position, look, identity, persistent data and level membership (the real game provides this class).
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    public int f_19797_;
    protected Level level;
    protected final EntityType<?> type;
    protected UUID uuid = UUID.randomUUID();
    protected double x, y, z;
    protected float yRot, xRot;
    protected boolean removed;
    protected String customName;
    private CompoundTag persistentData = new CompoundTag();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> m_6095_() { return type; }
    public Level m_9236_() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public UUID m_20148_() { return uuid; }
    public String m_20149_() { return uuid.toString(); }
    public CompoundTag getPersistentData() { return persistentData; }

    public Component m_7755_() { return Component.m_237113_(customName != null ? customName : type.displayName()); }
    public Component m_5446_() { return m_7755_(); }
    public void setCustomName(String name) { customName = name; }

    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public Vec3 m_20182_() { return new Vec3(x, y, z); }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setRot(float yRot, float xRot) { this.yRot = yRot; this.xRot = xRot; }

    /** Turns the entity to look at a point from its eyes. */
    public void lookAt(double tx, double ty, double tz) {
        double dx = tx - x, dy = ty - (y + m_20192_()), dz = tz - z;
        double h = Math.sqrt(dx * dx + dz * dz);
        yRot = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        xRot = (float) -Math.toDegrees(Math.atan2(dy, h));
    }

    public float m_20206_() { return type.height(); }
    public float m_20192_() { return type.height() * 0.85F; }
    public AABB m_20191_() {
        double w = type.width() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + type.height(), z + w);
    }
    /**
     * partialTick is ignored here and in the next method: Minecraft interpolates eye position and
     * view direction between the previous tick and this one, while this stub always uses the
     * current values.
     */
    public Vec3 m_20299_(float partialTick) { return new Vec3(x, y + m_20192_(), z); }
    public Vec3 m_20252_(float partialTick) {
        double yaw = Math.toRadians(-yRot), pitch = Math.toRadians(-xRot);
        double c = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * c, Math.sin(pitch), Math.cos(yaw) * c);
    }
    public Vec3 m_20154_() { return m_20252_(1.0F); }

    public double m_20275_(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }
    public double m_20238_(Vec3 v) { return m_20275_(v.f_82479_, v.f_82480_, v.f_82481_); }
    public double m_20280_(Entity e) { return m_20275_(e.x, e.y, e.z); }
    public float m_20270_(Entity e) { return (float) Math.sqrt(m_20280_(e)); }

    public boolean m_6084_() { return !removed; }
    public boolean m_213877_() { return removed; }
    public void discard() {
        removed = true;
        if (level != null) level.removeEntity(this);
    }

    public MinecraftServer m_20194_() { return level instanceof ServerLevel sl ? sl.m_7654_() : null; }

    public void tick() { f_19797_++; }

    /** Saves kind, name, UUID, position and persistent data for the world file. */
    public CompoundTag saveEntity() {
        // The keys differ from Minecraft's entity save data, which stores position as a Pos list
        // of three doubles and the persistent data under ForgeData.
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("kind", type.id().toString());
        if (customName != null) tag.m_128359_("name", customName);
        tag.m_128362_("uuid", uuid);
        tag.m_128347_("x", x);
        tag.m_128347_("y", y);
        tag.m_128347_("z", z);
        tag.m_128365_("data", persistentData);
        return tag;
    }

    public void loadEntity(CompoundTag tag) {
        if (tag.m_128441_("name")) customName = tag.m_128461_("name");
        uuid = tag.m_128342_("uuid");
        setPos(tag.m_128459_("x"), tag.m_128459_("y"), tag.m_128459_("z"));
        persistentData = tag.m_128469_("data");
    }
}
