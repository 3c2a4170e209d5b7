// Stand-in for Minecraft's EntityType: an entity kind with its id, size, health, speed and factory (the real game provides this class).
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Monster> ZOMBIE = register("zombie", Monster::new, 0.6F, 1.95F, 20, 0.23, 35, 2);
    public static final EntityType<Monster> SKELETON = register("skeleton", Monster::new, 0.6F, 1.99F, 20, 0.25, 16, 0);
    /**
     * Follow range is 16 here; the game gives villagers a follow range of 48.
     */
    public static final EntityType<Villager> VILLAGER = register("villager", Villager::new, 0.6F, 1.95F, 20, 0.5, 16, 0);
    public static final EntityType<Player> PLAYER = register("player", null, 0.6F, 1.8F, 20, 0.1, 32, 0);

    private final ResourceLocation id;
    private final BiFunction<EntityType<T>, Level, T> factory;
    private final float width, height;
    final double maxHealth, speed, followRange;
    final int armor;

    private EntityType(ResourceLocation id, BiFunction<EntityType<T>, Level, T> factory, float width, float height,
                       double maxHealth, double speed, double followRange, int armor) {
        this.id = id; this.factory = factory; this.width = width; this.height = height;
        this.maxHealth = maxHealth; this.speed = speed; this.followRange = followRange; this.armor = armor;
    }

    private static <T extends Entity> EntityType<T> register(String name, BiFunction<EntityType<T>, Level, T> factory, float width,
                                                             float height, double health, double speed, double range, int armor) {
        EntityType<T> type = new EntityType<>(new ResourceLocation("minecraft", name), factory, width, height, health, speed, range, armor);
        BuiltInRegistries.f_256780_.register(type.id, type);
        return type;
    }

    public static EntityType<?> byName(String name) {
        return BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation(name));
    }

    /**
     * PLAYER has no factory here, so calling create on it throws NullPointerException; the game's
     * player type returns null instead.
     */
    public T create(Level level) { return factory.apply(this, level); }
    public ResourceLocation id() { return id; }
    public float width() { return width; }
    public float height() { return height; }
    public String displayName() {
        String p = id.m_135815_();
        return Character.toUpperCase(p.charAt(0)) + p.substring(1);
    }

    @Override
    public String toString() { return "entity." + id.m_135827_() + "." + id.m_135815_(); }
}
