// Stand-in for Minecraft's LivingEntity: health, attributes, armor, effects, hands, damage and death (the real game provides this class).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes = new AttributeMap();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final RandomSource random = RandomSource.m_216327_();
    protected ItemStack mainHand = ItemStack.f_41583_, offHand = ItemStack.f_41583_;
    private float health;
    private LivingEntity lastHurtByMob;
    private DamageSource lastDamageSource;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        attributes.add(Attributes.f_22276_, type.maxHealth);
        attributes.add(Attributes.f_22279_, type.speed);
        attributes.add(Attributes.f_22277_, type.followRange);
        attributes.add(Attributes.f_22284_, type.armor);
        health = (float) type.maxHealth;
    }

    public float m_21223_() { return health; }
    public void m_21153_(float health) { this.health = Math.max(0, Math.min(health, m_21233_())); }
    public float m_21233_() { return (float) m_21051_(Attributes.f_22276_).m_22135_(); }
    public AttributeMap m_21204_() { return attributes; }
    public AttributeInstance m_21051_(Attribute attribute) { return attributes.m_22146_(attribute); }
    public int m_21230_() { return (int) m_21051_(Attributes.f_22284_).m_22135_(); }
    public ItemStack m_21205_() { return mainHand; }
    public ItemStack m_21206_() { return offHand; }
    public RandomSource m_217043_() { return random; }
    public LivingEntity m_21188_() { return lastHurtByMob; }
    public DamageSource m_21225_() { return lastDamageSource; }
    @Override public boolean m_6084_() { return !removed && health > 0; }

    public boolean m_7292_(MobEffectInstance effect) {
        // A new effect of the same kind replaces the old one outright; the game merges them,
        // keeping the higher amplifier and the longer duration.
        effects.put(effect.m_19544_(), effect);
        return true;
    }
    public boolean m_21023_(MobEffect effect) { return effects.containsKey(effect); }
    public Map<MobEffect, MobEffectInstance> effects() { return effects; }

    /** Line of sight from eye to eye: no solid block between. */
    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != level) return false;
        Vec3 from = m_20299_(1.0F), to = other.m_20299_(1.0F);
        if (to.m_82554_(from) > 128.0) return false;
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
    }

    /** Damage as the game deals it: LivingHurtEvent first (cancelled: no damage), death at 0 health. */
    public boolean hurt(DamageSource source, float amount) {
        if (!m_6084_() || level.m_5776_()) return false;
        LivingHurtEvent event = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        lastDamageSource = source;
        if (source.m_7639_() instanceof LivingEntity attacker) lastHurtByMob = attacker;
        // Damage goes straight to health here: armor is not subtracted and there is no short
        // cooldown after a hit, unlike the game.
        health = Math.max(0, health - event.getAmount());
        if (health <= 0) die(source);
        return true;
    }

    public void die(DamageSource source) {
        health = 0;
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            health = 1;
            return;
        }
        // The entity is removed at once here; the game keeps a dead entity for a 20-tick death
        // animation before removing it.
        discard();
    }

    @Override
    public void tick() {
        super.tick();
        for (MobEffect effect : new ArrayList<>(effects.keySet())) {
            if (!effects.get(effect).tickDown()) effects.remove(effect);
        }
    }

    @Override
    public CompoundTag saveEntity() {
        CompoundTag tag = super.saveEntity();
        tag.m_128347_("health", health);
        return tag;
    }

    @Override
    public void loadEntity(CompoundTag tag) {
        super.loadEntity(tag);
        health = (float) tag.m_128459_("health");
    }
}
