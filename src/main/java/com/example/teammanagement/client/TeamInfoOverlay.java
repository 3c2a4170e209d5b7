/*
 * Draws a health bar, the role name and a task label above living non-player entities on the
 * viewer's own team or an allied team. Visibility follows teamInfoOverlayMode: DISABLED hides the
 * overlay, TOGGLE depends on a flag that a key binding flips every client tick, and other values
 * show it. The viewer's team id is cached and refreshed every 20 ticks of world time rather than
 * looked up for every rendered entity. The task label comes from TeamOrders first, then falls back
 * to the last order this client sent through ClientInputHandler.
 */
package com.example.teammanagement.client;

import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "teammanagement", value = Dist.CLIENT)
public final class TeamInfoOverlay {
  private TeamInfoOverlay() {}

  /**
   * This flag is consulted only in TOGGLE mode. It starts false, so the overlay stays hidden until
   * the key is pressed once.
   */
  private static boolean overlayEnabled = false;
  /**
   * Holds -1 until the first refresh; any value of zero or below suppresses every overlay.
   */
  private static int cachedPlayerTeamId = -1;
  private static long lastPlayerTeamCheck = 0;
  private static final int PLAYER_TEAM_CHECK_INTERVAL = 20;

  /**
   * Any mode other than ALWAYS_ON or DISABLED falls back to the flag. onRenderLiving repeats its
   * own check instead of calling this, and there an unrecognised mode string renders regardless of
   * the flag.
   */
  public static boolean isOverlayEnabled() {
    String mode = TeamConfig.COMMON.teamInfoOverlayMode.get();
    if ("ALWAYS_ON".equals(mode)) return true;
    if ("DISABLED".equals(mode)) return false;
    return overlayEnabled;
  }

  /**
   * Presses outside TOGGLE mode are ignored, so the flag keeps its earlier value if the mode is
   * switched to TOGGLE later.
   */
  public static void toggleOverlay() {
    String mode = TeamConfig.COMMON.teamInfoOverlayMode.get();
    if ("TOGGLE".equals(mode)) {
      overlayEnabled = !overlayEnabled;
    }
  }

  @SubscribeEvent
  public static void onClientTick(TickEvent.ClientTickEvent event) {
    if (event.phase != TickEvent.Phase.END) return;
    if (Keybinds.TOGGLE_OVERHEAD_INFO != null) {
      while (Keybinds.TOGGLE_OVERHEAD_INFO.m_90859_()) {
        toggleOverlay();
      }
    }
  }

  @SubscribeEvent
  public static void onRenderLiving(RenderLivingEvent.Post<?, ?> event) {
    String mode = TeamConfig.COMMON.teamInfoOverlayMode.get();
    if ("DISABLED".equals(mode)) return;
    if ("TOGGLE".equals(mode) && !overlayEnabled) return;

    LivingEntity entity = event.getEntity();
    if (entity == null || !entity.m_6084_()) return;
    if (entity instanceof Player) return;

    Minecraft mc = Minecraft.m_91087_();
    if (mc.f_91074_ == null || mc.f_91073_ == null) return;

    double maxRange = TeamConfig.COMMON.teamInfoOverlayRange.get();
    double distSq = mc.f_91074_.m_20280_(entity);
    // Squared distances are compared, so a range of 16 gives a cutoff of 256.
    if (distSq > maxRange * maxRange) return;

    // Only show overlay for entities on same team or allied teams
    int entityTeamId = TeamManager.getTeamId(entity.m_20148_());
    if (entityTeamId <= 0) return; // Entity not on a team

    long currentTime = mc.f_91073_.m_46467_();
    // The first clause forces a refresh if world time moves backwards. For example, with the last
    // check at 100, time 119 reuses the cache and time 120 refreshes it.
    if (currentTime < lastPlayerTeamCheck || currentTime - lastPlayerTeamCheck >= PLAYER_TEAM_CHECK_INTERVAL) {
      cachedPlayerTeamId = TeamManager.getTeamId(mc.f_91074_.m_20148_());
      lastPlayerTeamCheck = currentTime;
    }
    int playerTeamId = cachedPlayerTeamId;
    if (playerTeamId <= 0) return;

    boolean isSameTeam = (entityTeamId == playerTeamId);
    boolean isAllied = AllianceManager.isAllied(playerTeamId, entityTeamId);

    // Hide overlay for secret hostiles
    if (isAllied && AllianceManager.isSecretHostile(playerTeamId, entityTeamId)) return;
    // Secret hostility is checked in both directions, so either team marking the other hides the
    // overlay even when they are allied.
    if (isAllied && AllianceManager.isSecretHostile(entityTeamId, playerTeamId)) return;

    // Only show if same team or allied
    if (!isSameTeam && !isAllied) return;

    TeamRole role = TeamManager.getRole(entity.m_20148_());
    String roleText = role != null ? role.name() : "NONE";
    String taskText = getCurrentTask(entity, entityTeamId);

    PoseStack poseStack = event.getPoseStack();
    MultiBufferSource bufferSource = event.getMultiBufferSource();

    // Every early return comes before this push, so it is always matched by the pop at the end.
    poseStack.m_85836_();

    float entityHeight = entity.m_20206_() + 0.8F;
    poseStack.m_252880_(0.0F, entityHeight, 0.0F);
    poseStack.m_252781_(mc.m_91290_().m_253208_());
    float scale = 0.025F;
    poseStack.m_85841_(-scale, -scale, scale);

    Font font = mc.f_91062_;
    Matrix4f matrix = poseStack.m_85850_().m_252922_();

    float health = entity.m_21223_();
    float maxHealth = entity.m_21233_();
    // Capping at 1 draws health above the maximum as a full bar. For example, 15 of 20 gives 0.75,
    // which becomes a green bar 37 pixels wide.
    float healthPercent = Math.min(1.0F, health / maxHealth);

    int yOffset = 0;
    int barWidth = 50;
    int barHeight = 4;
    // The background is 50 units wide and centred on x=0, spanning -25 to 25, in black with alpha
    // 0x80.
    fillRect(matrix, bufferSource, -barWidth / 2, yOffset, barWidth, barHeight, 0x80000000);

    int healthColor = getHealthColor(healthPercent);
    int healthBarWidth = (int)(barWidth * healthPercent);
    fillRect(matrix, bufferSource, -barWidth / 2, yOffset, healthBarWidth, barHeight, healthColor);

    yOffset += 8;
    // The formatting codes §e and §7 colour the role yellow and the task gray.
    String roleDisplay = "§e" + roleText;
    int roleWidth = font.m_92895_(roleDisplay);
    font.m_271703_(roleDisplay, -roleWidth / 2.0F, yOffset, 0xFFFFFF, false,
      matrix, bufferSource, Font.DisplayMode.NORMAL, 0, 0xF000F0);

    yOffset += 10;
    if (taskText != null && !taskText.isEmpty()) {
      String taskDisplay = "§7" + taskText;
      int taskWidth = font.m_92895_(taskDisplay);
      font.m_271703_(taskDisplay, -taskWidth / 2.0F, yOffset, 0xFFFFFF, false,
        matrix, bufferSource, Font.DisplayMode.NORMAL, 0, 0xF000F0);
    }

    poseStack.m_85849_();
  }

  private static void fillRect(Matrix4f matrix, MultiBufferSource bufferSource,
                                int x, int y, int width, int height, int color) {
    VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_285907_());
    // Unpacks ARGB into 0–1 floats; for example, 0x80000000 gives alpha 128/255 (about 0.5) with
    // black.
    float a = (color >> 24 & 0xFF) / 255.0F;
    float r = (color >> 16 & 0xFF) / 255.0F;
    float g = (color >> 8 & 0xFF) / 255.0F;
    float b = (color & 0xFF) / 255.0F;

    // The four corners are emitted in the order (x, y+h), (x+w, y+h), (x+w, y), (x, y).
    buffer.m_252986_(matrix, x, y + height, 0.0F).m_85950_(r, g, b, a).m_5752_();
    buffer.m_252986_(matrix, x + width, y + height, 0.0F).m_85950_(r, g, b, a).m_5752_();
    buffer.m_252986_(matrix, x + width, y, 0.0F).m_85950_(r, g, b, a).m_5752_();
    buffer.m_252986_(matrix, x, y, 0.0F).m_85950_(r, g, b, a).m_5752_();
  }

  private static int getHealthColor(float healthPercent) {
    // The thresholds are strict, so exactly 0.6 is yellow and exactly 0.3 is red.
    if (healthPercent > 0.6F) return 0xFF00FF00;
    if (healthPercent > 0.3F) return 0xFFFFFF00;
    return 0xFFFF0000;
  }

  /**
   * An order from TeamOrders always wins, and NONE reads as "Hold" instead of falling back to the
   * locally recorded command.
   */
  private static String getCurrentTask(LivingEntity entity, int teamId) {
    if (teamId <= 0) return "";

    TeamOrders.Order order = TeamOrders.getOrder(teamId);
    if (order != null) {
      if (order == TeamOrders.Order.NONE) return "Hold";
      return order.name();
    }

    String lastCommand = ClientInputHandler.getLastCommand(teamId);
    if (lastCommand != null) {
      return lastCommand;
    }

    // "Idle" appears only when TeamOrders has no order and this client has never commanded that
    // team.
    return "Idle";
  }
}
