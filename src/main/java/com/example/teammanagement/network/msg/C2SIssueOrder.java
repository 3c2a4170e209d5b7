/*
 * Server-side handler for a leader's order packet. It resolves which team the order is for, the
 * sender's own team or a team named in the packet that the sender may command, and turns the order
 * number into a valid Order. It then records the matching order in TeamOrders, and for Onslaught
 * and Ambush it first finds the newest known threat to aim at. When the orders HUD is enabled in
 * config, every online player on the commanded team gets a banner naming the order that was
 * finally applied, which may be Hold if no target was found.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.TeamManager;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public class C2SIssueOrder {
    /**
     * Raw index into TeamOrders.Order.values(); out-of-range values are clamped in handle, not
     * rejected here.
     */
    public final int orderOrdinal;
    /**
     * Any value of 0 or below means the sender's own team, because handle only treats values above
     * 0 as an explicit target.
     */
    public final int targetTeamId;

    public C2SIssueOrder(int orderOrdinal) {
        this.orderOrdinal = orderOrdinal;
        this.targetTeamId = 0; // 0 = use own team
    }

    public C2SIssueOrder(int orderOrdinal, int targetTeamId) {
        this.orderOrdinal = orderOrdinal;
        this.targetTeamId = targetTeamId;
    }

    /**
     * Writes the fields in the same order decode reads them; changing one side without the other
     * would swap ordinal and team id.
     */
    public static void encode(C2SIssueOrder msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.orderOrdinal);
        buf.m_130130_(msg.targetTeamId);
    }

    public static C2SIssueOrder decode(FriendlyByteBuf buf) {
        return new C2SIssueOrder(buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(C2SIssueOrder msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sender = ctx.getSender();
        // With no player behind the packet there is no leader or team to act for, so it is only
        // marked handled.
        if (sender == null) {
            ctx.setPacketHandled(true);
            return;
        }
        // The order logic runs later as queued work, so team and order state are only touched from
        // that task.
        ctx.enqueueWork(() -> {
            // Only leaders can issue orders
            if (!TeamOrders.isLeader(sender)) {
                return;
            }
            // Determine the target team
            int teamId;
            // Checking > 0 means a negative id falls through to the own-team branch instead of
            // being checked for access.
            if (msg.targetTeamId > 0) {
                // Commanding a different team - verify access
                if (!TeamOrders.canCommandTeam(sender, msg.targetTeamId)) {
                    return;
                }
                teamId = msg.targetTeamId;
            } else {
                // Commanding own team
                teamId = TeamManager.getTeamId(sender.m_20148_());
            }
            // Clamps rather than rejects, so a bad ordinal still picks an order: with N orders, -3
            // becomes index 0 and 99 becomes index N-1.
            TeamOrders.Order order = TeamOrders.Order.values()[Math.max(0, Math.min(TeamOrders.Order.values().length - 1, msg.orderOrdinal))];
            // Apply action per order
            TeamOrders.Order newOrder = TeamOrders.Order.NONE;
            switch (order) {
                case RETREAT:
                    newOrder = TeamOrders.Order.RETREAT;
                    TeamOrders.setRetreatOrder(teamId, sender.m_20148_());
                    break;
                case MARCH:
                    newOrder = TeamOrders.Order.MARCH;
                    TeamOrders.setMarchOrder(teamId, sender.m_20148_());
                    break;
                case ONSLAUGHT:
                case AMBUSH: {
                    // Priority 1: last known threat of the commanded team
                    TeamOrders.ThreatInfo t = TeamOrders.getLastThreat(teamId);
                    // Needed in both branches below: as the fallback threat source when commanding
                    // another team, and as the key for the alliance lookup.
                    int ownTeam = TeamManager.getTeamId(sender.m_20148_());

                    // Priority 2: when commanding a subordinate, also check own team's threat
                    if (msg.targetTeamId > 0) {
                        TeamOrders.ThreatInfo ownThreat = TeamOrders.getLastThreat(ownTeam);
                        // The own team's threat wins only if strictly newer; on equal times the
                        // commanded team's threat is kept.
                        if (ownThreat != null && (t == null || ownThreat.time > t.time)) {
                            t = ownThreat;
                        }
                    } else {
                        // Priority 3: scan allied teams for fresh threats
                        Set<Integer> alliedTeams = AllianceManager.getAllianceMembers(ownTeam);
                        if (alliedTeams != null && !alliedTeams.isEmpty()) {
                            for (int allyTeamId : alliedTeams) {
                                // In this branch teamId equals ownTeam, so its threat is already
                                // in t and is skipped here.
                                if (allyTeamId == ownTeam) continue; // already checked above
                                TeamOrders.ThreatInfo allyThreat = TeamOrders.getLastThreat(allyTeamId);
                                if (allyThreat != null && (t == null || allyThreat.time > t.time)) {
                                    t = allyThreat;
                                }
                            }
                        }
                    }
                    if (t != null) {
                        // Re-report the newest threat for this team and apply the order
                        long now = sender.m_9236_().m_46467_();
                        // Copies the chosen threat under the commanded team with the current game
                        // time, so a threat taken from an ally or the leader's team becomes that
                        // team's latest.
                        TeamOrders.reportThreat(teamId, t.pos, t.name, now, t.entityUuid);
                        newOrder = order; // Ambush or Onslaught
                        TeamOrders.setOrder(teamId, newOrder);
                    } else {
                        // Fallback for Ambush with no known threat: set ambush position where leader looks
                        if (order == TeamOrders.Order.AMBUSH) {
                            Vec3 from = sender.m_20299_(1.0F);
                            Vec3 look = sender.m_20154_();
                            // Ray length in blocks along the leader's look direction.
                            double reach = 48.0;
                            Vec3 to = from.m_82549_(look.m_82490_(reach));
                            BlockHitResult hit = sender.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sender));
                            // Uses the block that was hit; if the ray reaches the full 48 blocks
                            // without hitting one, its end point becomes the ambush spot.
                            Vec3 dirPos = hit != null && hit.m_6662_() == HitResult.Type.BLOCK
                                    ? hit.m_82450_() : to;
                            long now = sender.m_9236_().m_46467_();
                            // The null entity id marks this threat as a position, not a tracked
                            // entity.
                            TeamOrders.reportThreat(teamId, dirPos, "Ambush Position", now, null);
                            newOrder = TeamOrders.Order.AMBUSH;
                            TeamOrders.setOrder(teamId, newOrder);
                        } else if (order == TeamOrders.Order.ONSLAUGHT) {
                            // No target: clear and show message
                            sender.m_5661_(Component.m_237113_("§e[Team] No target found. Holding position."), true);
                            newOrder = TeamOrders.Order.NONE;
                            TeamOrders.clear(teamId);
                        } else {
                            newOrder = TeamOrders.Order.NONE;
                            TeamOrders.clear(teamId);
                        }
                    }
                    break;
                }
                default:
                    newOrder = TeamOrders.Order.NONE;
                    TeamOrders.clear(teamId);
            }
            // Send HUD confirmation to all same-team players
            if (!TeamConfig.COMMON.ordersHudEnabled.get()) return;
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                // Labels the order actually applied, so an Onslaught with no target shows Hold.
                String text = switch (newOrder) {
                    case RETREAT -> "RETREAT";
                    case MARCH -> "March!";
                    case ONSLAUGHT -> "Onslaught!";
                    case AMBUSH -> "Ambush";
                    default -> "Hold";
                };
                // Sends only to online players whose team id equals the commanded team, which may
                // differ from the sender's team.
                for (ServerPlayer sp : server.m_6846_().m_11314_()) {
                    if (TeamManager.getTeamId(sp.m_20148_()) == teamId) {
                        NetworkHandler.sendTo(sp, new S2CShowOrderHud(text));
                    }
                }
            }
        });
        // Set at once on the network thread; the queued task above still runs afterwards.
        ctx.setPacketHandled(true);
    }
}
