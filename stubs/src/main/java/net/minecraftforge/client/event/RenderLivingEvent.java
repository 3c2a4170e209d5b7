// Stand-in for Forge's RenderLivingEvent: fired around drawing a living entity in the world.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

public abstract class RenderLivingEvent<T extends LivingEntity, M> extends Event {
    private final T entity;
    private final PoseStack poseStack;
    private final MultiBufferSource multiBufferSource;

    /**
     * Forge's event also carries the renderer, the partial tick and the packed light, and bounds M
     * to an entity model. This stub has none of these.
     */
    protected RenderLivingEvent(T entity, PoseStack poseStack, MultiBufferSource multiBufferSource) {
        this.entity = entity;
        this.poseStack = poseStack;
        this.multiBufferSource = multiBufferSource;
    }

    public T getEntity() {
        return entity;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public MultiBufferSource getMultiBufferSource() {
        return multiBufferSource;
    }

    public static class Post<T extends LivingEntity, M> extends RenderLivingEvent<T, M> {
        public Post(T entity, PoseStack poseStack, MultiBufferSource multiBufferSource) {
            super(entity, poseStack, multiBufferSource);
        }
    }
}
