/*
 * Turns client key bindings into team orders at the end of each client tick and sends them to the
 * server. The team-cycle binding runs first and advances TeamSelector. When more than one team
 * exists, it also shows a "Commanding Team" message. The order bindings then target whichever team
 * is selected after that cycling. Each order sent is recorded in lastCommandPerTeam, which
 * TeamInfoOverlay reads through getLastCommand as a fallback task label.
 */
package com.example.teammanagement.client;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.network.msg.C2SIssueOrder;
import com.example.teammanagement.network.msg.C2SLookoutOrder;
import com.example.teammanagement.orders.TeamOrders;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teammanagement", value = Dist.CLIENT)
public final class ClientInputHandler {
  private ClientInputHandler() {}

  /**
   * Maps a team id to the name of the last order this client sent for it. Entries are only ever
   * overwritten, never removed, so they last as long as the class.
   */
  private static final Map<Integer, String> lastCommandPerTeam =
      new HashMap<>();

  /**
   * Returns null for a team that this client has never sent an order to.
   */
  public static String getLastCommand(int teamId) {
    return lastCommandPerTeam.get(teamId);
  }

  @SubscribeEvent
  public static void onClientTick(TickEvent.ClientTickEvent event) {
    if (event.phase != TickEvent.Phase.END) return;

    // With orders disabled in config, every binding in this method is skipped for the tick,
    // including team cycling.
    if (!TeamConfig.COMMON.ordersEnabled.get()) return;

    // Cycle the commanded team
    if (Keybinds.CYCLE_TEAM != null) {
      // The loop runs once for each true result of m_90859_ in this tick, and each pass advances
      // the selection one step.
      while (Keybinds.CYCLE_TEAM.m_90859_()) {
        TeamSelector.cycleNext();
        // Show current team selection
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null && mc.f_91074_ != null && TeamSelector.getTeamCount() > 1) {
          // The shown index is one-based, so index 0 of 3 teams reads "(1/3)".
          int idx = TeamSelector.getCurrentIndex() + 1;
          int total = TeamSelector.getTeamCount();
          int teamId = TeamSelector.getSelectedTeamId();
          mc.f_91074_.m_5661_(
              Component.m_237113_(
                  "Commanding Team " + teamId + " (" + idx + "/" + total + ")"),
              true);
        }
      }
    }

    // This is read after cycling, so an order issued in the same tick as a cycle goes to the newly
    // selected team.
    int targetTeam = TeamSelector.getSelectedTeamId();

    if (Keybinds.ONSLAUGHT != null) {
      while (Keybinds.ONSLAUGHT.m_90859_()) {
        // The order is sent as its enum ordinal, so reordering the TeamOrders.Order constants
        // changes what an already-encoded value means on the receiving side.
        NetworkHandler.sendToServer(
            new C2SIssueOrder(TeamOrders.Order.ONSLAUGHT.ordinal(), targetTeam));
        lastCommandPerTeam.put(targetTeam, "ONSLAUGHT");
      }
    }
    if (Keybinds.RETREAT != null) {
      while (Keybinds.RETREAT.m_90859_()) {
        NetworkHandler.sendToServer(
            new C2SIssueOrder(TeamOrders.Order.RETREAT.ordinal(), targetTeam));
        lastCommandPerTeam.put(targetTeam, "RETREAT");
      }
    }
    if (Keybinds.AMBUSH != null) {
      while (Keybinds.AMBUSH.m_90859_()) {
        NetworkHandler.sendToServer(
            new C2SIssueOrder(TeamOrders.Order.AMBUSH.ordinal(), targetTeam));
        lastCommandPerTeam.put(targetTeam, "AMBUSH");
      }
    }
    if (Keybinds.MARCH != null) {
      while (Keybinds.MARCH.m_90859_()) {
        NetworkHandler.sendToServer(
            new C2SIssueOrder(TeamOrders.Order.MARCH.ordinal(), targetTeam));
        lastCommandPerTeam.put(targetTeam, "MARCH");
      }
    }

    if (Keybinds.LOOKOUT != null) {
      while (Keybinds.LOOKOUT.m_90859_()) {
        Minecraft mc = Minecraft.m_91087_();
        // A missing instance skips only this pass; the loop still goes on to any remaining true
        // results.
        if (mc == null || mc.f_91074_ == null) continue;
        // The ray ends 64 units along the look vector from the start point. For example, looking
        // straight along +X from x=10 gives an end point at x=74.
        double reach = 64.0;
        Vec3 from = mc.f_91074_.m_20299_(1.0F);
        Vec3 look = mc.f_91074_.m_20252_(1.0F);
        Vec3 to = from.m_82549_(look.m_82490_(reach));
        // Ray-trace along the view direction to find the targeted block
        ClipContext ctx =
            new ClipContext(
                from,
                to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                mc.f_91074_);
        BlockHitResult hit = mc.f_91073_.m_45547_(ctx);
        // Only a block hit sends a lookout order; a miss sends nothing and leaves the recorded
        // last command as it was.
        if (hit != null && hit.m_6662_() == HitResult.Type.BLOCK) {
          Vec3 pos = hit.m_82450_();
          NetworkHandler.sendToServer(
              new C2SLookoutOrder(
                  pos.f_82479_, pos.f_82480_, pos.f_82481_, targetTeam));
          lastCommandPerTeam.put(targetTeam, "LOOKOUT");
        }
      }
    }
  }
}
