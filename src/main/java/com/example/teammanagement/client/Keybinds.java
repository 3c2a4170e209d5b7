/*
 * Creates eight client key bindings, each with a default key and one shared category, and hands
 * them to Forge during its key-mapping registration event. Other client code reads the public
 * static fields.
 */
package com.example.teammanagement.client;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * The MOD bus and Dist.CLIENT targets mean the static register handler runs only on a physical
 * client, during mod loading.
 */
@Mod.EventBusSubscriber(modid = "teammanagement", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class Keybinds {
  private Keybinds() {}

  /**
   * Each field stays null until register runs, so code that reads these before the event gets
   * null.
   */
  public static KeyMapping ONSLAUGHT;
  public static KeyMapping RETREAT;
  public static KeyMapping AMBUSH;
  public static KeyMapping LOOKOUT;
  public static KeyMapping MARCH;
  public static KeyMapping CYCLE_TEAM;
  public static KeyMapping TOGGLE_OVERHEAD_INFO;
  public static KeyMapping TOGGLE_TEAM_HUD;

  @SubscribeEvent
  public static void register(RegisterKeyMappingsEvent event) {
    // The first string is a translation key, and the third string is the category that all eight
    // bindings share.
    ONSLAUGHT = new KeyMapping(
        "key.teammanagement.onslaught",
        GLFW.GLFW_KEY_B,
        "key.categories.teammanagement");
    RETREAT = new KeyMapping(
        "key.teammanagement.retreat",
        GLFW.GLFW_KEY_R,
        "key.categories.teammanagement");
    AMBUSH = new KeyMapping(
        "key.teammanagement.ambush",
        GLFW.GLFW_KEY_J,
        "key.categories.teammanagement");
    LOOKOUT = new KeyMapping(
        "key.teammanagement.lookout",
        GLFW.GLFW_KEY_L,
        "key.categories.teammanagement");
    MARCH = new KeyMapping(
        "key.teammanagement.march",
        GLFW.GLFW_KEY_M,
        "key.categories.teammanagement");
    CYCLE_TEAM = new KeyMapping(
        "key.teammanagement.cycle_team",
        GLFW.GLFW_KEY_TAB,  // Tab key by default
        "key.categories.teammanagement");
    TOGGLE_OVERHEAD_INFO = new KeyMapping(
        "key.teammanagement.toggle_overhead_info",
        GLFW.GLFW_KEY_O,
        "key.categories.teammanagement");
    TOGGLE_TEAM_HUD = new KeyMapping(
        "key.teammanagement.toggle_team_hud",
        GLFW.GLFW_KEY_H,
        "key.categories.teammanagement");

    // A mapping that is built but not passed to event.register is not added to the game's key
    // options.
    event.register(ONSLAUGHT);
    event.register(RETREAT);
    event.register(AMBUSH);
    event.register(LOOKOUT);
    event.register(MARCH);
    event.register(CYCLE_TEAM);
    event.register(TOGGLE_OVERHEAD_INFO);
    event.register(TOGGLE_TEAM_HUD);
  }
}
