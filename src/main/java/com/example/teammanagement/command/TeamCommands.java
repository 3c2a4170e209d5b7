/*
 * Registers the mod's commands on Brigadier when Forge fires RegisterCommandsEvent. /teamassign
 * hands out team sticks, and /team opens the client screen or runs team maintenance in
 * TeamManager. /alliance and /betray_detected forward to AllianceManager. Each branch ends in
 * count or reply, which send the chat feedback and turn the outcome into the command's integer
 * result.
 */
package com.example.teammanagement.command;

import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.item.TeamStickItem;
import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.network.msg.S2COpenTeamScreen;
import com.example.teammanagement.team.TeamManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * With no bus given, the annotation attaches the static handlers to the Forge event bus, where
 * RegisterCommandsEvent is posted, so the mod class need not register this class.
 */
@Mod.EventBusSubscriber(modid = "teammanagement")
public final class TeamCommands {
    private TeamCommands() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // In the /team tree, only gui has no requires check; a source that fails the check on
        // purge, clear or repair gets an unknown-command error. Clear without wipeNbt calls
        // clearAllTeams(false), and repair leaders or edges without a teamId passes null instead
        // of an id.
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();

        // Brigadier rejects a count below 1 before teamAssign runs.
        d.register(Commands.m_82127_("teamassign")
                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                        .executes(ctx -> teamAssign(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "count")))));

        // Team screen (everyone) and maintenance (ops)
        d.register(Commands.m_82127_("team")
                .then(Commands.m_82127_("gui")
                        .executes(ctx -> openGui(ctx.getSource().m_81375_())))
                .then(Commands.m_82127_("purge").requires(s -> s.m_6761_(2))
                        .executes(ctx -> count(ctx.getSource(), TeamManager.purgeAllTeams(), "Purged %d stale team entries.")))
                .then(Commands.m_82127_("clear").requires(s -> s.m_6761_(2))
                        .executes(ctx -> count(ctx.getSource(), TeamManager.clearAllTeams(false), "Cleared all teams (%d entities wiped)."))
                        .then(Commands.m_82129_("wipeNbt", BoolArgumentType.bool())
                                .executes(ctx -> count(ctx.getSource(),
                                        TeamManager.clearAllTeams(BoolArgumentType.getBool(ctx, "wipeNbt")), "Cleared all teams (%d entities wiped)."))))
                .then(Commands.m_82127_("repair").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82127_("leaders")
                                .executes(ctx -> count(ctx.getSource(), TeamManager.repairLeaders(null), "Repaired %d leaders."))
                                .then(Commands.m_82129_("teamId", IntegerArgumentType.integer(1))
                                        .executes(ctx -> count(ctx.getSource(),
                                                TeamManager.repairLeaders(IntegerArgumentType.getInteger(ctx, "teamId")), "Repaired %d leaders."))))
                        .then(Commands.m_82127_("edges")
                                .executes(ctx -> count(ctx.getSource(), TeamManager.repairEdges(null), "Assigned %d edges."))
                                .then(Commands.m_82129_("teamId", IntegerArgumentType.integer(1))
                                        .executes(ctx -> count(ctx.getSource(),
                                                TeamManager.repairEdges(IntegerArgumentType.getInteger(ctx, "teamId")), "Assigned %d edges."))))));

        // Every alliance subcommand acts for the executing player, whom AllianceManager receives
        // as its first argument. Its boolean picks which of the two messages reply sends and
        // whether the result is 1 or 0.
        d.register(Commands.m_82127_("alliance")
                .then(Commands.m_82127_("invite")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> reply(ctx.getSource(),
                                        AllianceManager.invite(ctx.getSource().m_81375_(), EntityArgument.m_91474_(ctx, "player")),
                                        "Alliance invite sent.", "Could not send alliance invite."))))
                .then(Commands.m_82127_("inviteteam")
                        .then(Commands.m_82129_("teamId", IntegerArgumentType.integer(1))
                                .executes(ctx -> reply(ctx.getSource(),
                                        AllianceManager.inviteTeamId(ctx.getSource().m_81375_(), IntegerArgumentType.getInteger(ctx, "teamId")),
                                        "Alliance invite sent.", "Could not invite that team."))))
                .then(Commands.m_82127_("accept")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> reply(ctx.getSource(),
                                        AllianceManager.accept(ctx.getSource().m_81375_(), EntityArgument.m_91474_(ctx, "player")),
                                        "Alliance accepted.", "No alliance invite to accept from that player."))))
                .then(Commands.m_82127_("leave")
                        .executes(ctx -> reply(ctx.getSource(), AllianceManager.leave(ctx.getSource().m_81375_()),
                                "You left the alliance.", "Could not leave: you are not an allied team leader.")))
                .then(Commands.m_82127_("betray")
                        .executes(ctx -> reply(ctx.getSource(), AllianceManager.betray(ctx.getSource().m_81375_()),
                                "Your team is now secretly hostile to its allies.", "Could not betray: you are not an allied team leader."))));

        // A separate top-level command rather than a child of /alliance, so it is typed as
        // /betray_detected <player>.
        d.register(Commands.m_82127_("betray_detected")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> reply(ctx.getSource(),
                                AllianceManager.betrayDetected(ctx.getSource().m_81375_(), EntityArgument.m_91474_(ctx, "player")),
                                "Betrayal accusation made.", "Could not accuse that player."))));
    }

    /**
     * Gives one stick per team id from 1 up to count, capped by maxTeamsPerCommand. Asking for 10
     * with a cap of 6 gives teams 1 to 6 and reports 6.
     */
    private static int teamAssign(CommandSourceStack src, int count) throws CommandSyntaxException {
        ServerPlayer player = src.m_81375_();
        int n = Math.min(count, TeamConfig.COMMON.maxTeamsPerCommand.get());
        for (int i = 1; i <= n; i++) {
            ItemStack stack = TeamStickItem.forTeam(i);
            if (!player.m_36356_(stack)) player.m_36176_(stack, false);
        }
        // %1$d uses n in both places, so n = 3 prints "Gave 3 team sticks (teams 1-3)."; the
        // command result is n, not the requested count.
        return count(src, n, "Gave %1$d team sticks (teams 1-%1$d).");
    }

    private static int openGui(ServerPlayer player) {
        // The server only tells the client to open the screen; the opened screen then asks for the
        // team state itself.
        NetworkHandler.sendTo(player, new S2COpenTeamScreen());
        return 1;
    }

    /**
     * Returns the tally it reports, so for example a purge that removes nothing yields a command
     * result of 0.
     */
    private static int count(CommandSourceStack src, int n, String format) {
        src.m_288197_(() -> Component.m_237113_(String.format(format, n)), true);
        return n;
    }

    /**
     * Success and failure go out through different calls on the source, and the result is 1 or 0
     * accordingly.
     */
    private static int reply(CommandSourceStack src, boolean ok, String success, String failure) {
        if (ok) src.m_288197_(() -> Component.m_237113_(success), false);
        else src.m_81352_(Component.m_237113_(failure));
        return ok ? 1 : 0;
    }
}
