// Stand-in for Minecraft's Monster: a hostile pathfinder mob that targets players it can see (the real game provides this class).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Monster extends PathfinderMob implements Enemy {
    public Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }
}
