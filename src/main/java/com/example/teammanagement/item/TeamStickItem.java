/*
 * Binds a team stick to a team by storing the team id as an int in the stack's NBT. forTeam writes
 * the id and getTeam reads it back. On use, the server passes the player, or the entity the stick
 * is used on, to TeamManager.assignToTeam and turns the result into a message to the player.
 */
package com.example.teammanagement.item;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.team.TeamManager;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A stick bound to one team: used on a living entity it assigns that entity, used in the air it assigns the player. */
public class TeamStickItem extends Item {
    public static final String NBT_TEAM = "tm_stick_team";

    public TeamStickItem(Item.Properties props) {
        super(props);
    }

    public static ItemStack forTeam(int teamId) {
        ItemStack stack = new ItemStack(TeamManagementMod.TEAM_STICK.get());
        stack.m_41784_().m_128405_(NBT_TEAM, teamId);
        stack.m_41714_(Component.m_237113_("Team Stick (Team " + teamId + ")"));
        return stack;
    }

    /**
     * A stack with no tag yields team 0.
     */
    public static int getTeam(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? 0 : tag.m_128451_(NBT_TEAM);
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // Only the server copy assigns; the client just returns SUCCESS, so the assignment does
        // not run twice.
        if (player.m_9236_().m_5776_() || !(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
        assign(sp, target, stack);
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The stack goes back unchanged; using the stick does not consume it or its team tag.
        if (!level.m_5776_() && player instanceof ServerPlayer sp) assign(sp, sp, stack);
        return InteractionResultHolder.m_19090_(stack);
    }

    /**
     * The switch has no default, so adding an AssignResult constant breaks compilation until it
     * gets a message here.
     */
    private static void assign(ServerPlayer player, LivingEntity target, ItemStack stack) {
        int teamId = getTeam(stack);
        TeamManager.AssignResult res = TeamManager.assignToTeam(player, target, teamId, null);
        String msg = switch (res) {
            case OK -> target.m_7755_().getString() + " joined Team " + teamId;
            case MOVED_TEAM -> target.m_7755_().getString() + " moved to Team " + teamId;
            case TEAM_FULL -> "Team " + teamId + " is full";
            case INVALID -> "This stick has no team";
        };
        player.m_5661_(Component.m_237113_(msg), true);
    }
}
