// Stand-in for Forge's LivingChangeTargetEvent: a mob is about to change its target; cancelled, the old target stays (Forge provides this class).
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingChangeTargetEvent extends LivingEvent {
    private LivingEntity newTarget;

    public LivingChangeTargetEvent(LivingEntity entity, LivingEntity newTarget) {
        super(entity);
        this.newTarget = newTarget;
    }

    /**
     * No setNewTarget here; Forge's event lets handlers replace the target.
     */
    public LivingEntity getNewTarget() { return newTarget; }
}
