/*
 * Declares every common config key in one static block: a builder is passed to the Common
 * constructor, which defines each value under the general section, and only then is the builder
 * turned into SPEC. Other code reads settings through COMMON's public value fields with get(), as
 * ConfigMigration does with configVersion, and can set them and save through SPEC. Keys are
 * matched by their string names in the file, so renaming one leaves any value stored under the old
 * name unread and the new key at its default.
 */
package com.example.teammanagement.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Common configuration.
 */
public final class TeamConfig {
  /**
   * COMMON's values hold file data only once Forge has loaded SPEC, which is why ConfigMigration
   * reads configVersion from the load event rather than earlier.
   */
  public static final ForgeConfigSpec SPEC;
  public static final Common COMMON;

  static {
    // Order matters: Common must define all its values and pop its section before build, because
    // the spec covers only the values defined on this builder up to that call.
    ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
    COMMON = new Common(b);
    SPEC = b.build();
  }

  public static final class Common {
    public final ForgeConfigSpec.ConfigValue<String> configVersion;
    public final ForgeConfigSpec.IntValue maxTeamsPerCommand;
    public final ForgeConfigSpec.IntValue maxTeamSize;
    public final ForgeConfigSpec.IntValue edgeCapPerTeam;
    public final ForgeConfigSpec.BooleanValue persistViaNbt;
    public final ForgeConfigSpec.BooleanValue debug;
    public final ForgeConfigSpec.BooleanValue allowFriendlyFire;

    // Coverage Goal config
    public final ForgeConfigSpec.BooleanValue enableCoverageGoal;

    // Auto assignment config
    public final ForgeConfigSpec.BooleanValue autoAssignLeaderAndEdge;

    // Scoreboard integration config
    public final ForgeConfigSpec.BooleanValue useScoreboardGlowColor;

    // Real Leader Mode config
    public final ForgeConfigSpec.BooleanValue realLeaderMode;
    public final ForgeConfigSpec.BooleanValue edgeReportEnabled;
    public final ForgeConfigSpec.IntValue edgeReportCooldownTicks;
    public final ForgeConfigSpec.DoubleValue edgeReportMinDistance;
    public final ForgeConfigSpec.DoubleValue edgeReportArrivalRadius;
    public final ForgeConfigSpec.BooleanValue edgeScoutToSound;

    public final ForgeConfigSpec.BooleanValue allianceFriendlyFire;

    public final ForgeConfigSpec.IntValue alliancePrestigeToJoin;
    public final ForgeConfigSpec.IntValue alliancePrestigeToDetect;

    // Orders / Formations
    public final ForgeConfigSpec.BooleanValue ordersEnabled;
    public final ForgeConfigSpec.BooleanValue ordersHudEnabled;
    public final ForgeConfigSpec.IntValue orderContactTtlTicks;
    public final ForgeConfigSpec.DoubleValue fleeCoverSearchRadius;
    public final ForgeConfigSpec.IntValue fleeCoverMinBlockingHeight;
    public final ForgeConfigSpec.IntValue fleeCoverMaxSamples;

    public final ForgeConfigSpec.DoubleValue ambushCoverSearchRadius;
    public final ForgeConfigSpec.IntValue lookoutScanDurationTicks;
    public final ForgeConfigSpec.DoubleValue retreatMinimumPerimeter;

    // Flee behavior config
    public final ForgeConfigSpec.DoubleValue fleeSeekTeammateRadius;
    public final ForgeConfigSpec.BooleanValue fleeSeekTeammatePriority;

    // Ambush behavior config
    public final ForgeConfigSpec.IntValue ambushCoverQualityThreshold;
    public final ForgeConfigSpec.BooleanValue ambushMultiAngleCheck;
    public final ForgeConfigSpec.BooleanValue ambushPreferEnclosed;
    public final ForgeConfigSpec.BooleanValue ambushHoldPosition;
    public final ForgeConfigSpec.IntValue ambushReevaluateInterval;

    // Lookout behavior config
    public final ForgeConfigSpec.BooleanValue lookoutVisualEnabled;
    public final ForgeConfigSpec.IntValue lookoutParticleInterval;
    public final ForgeConfigSpec.IntValue lookoutUnreachableTimeout;

    // March order config
    public final ForgeConfigSpec.BooleanValue marchEnabled;
    public final ForgeConfigSpec.DoubleValue marchFollowRadius;
    public final ForgeConfigSpec.DoubleValue marchEngageRadius;
    public final ForgeConfigSpec.IntValue marchUpdateInterval;

    // Team Info Overlay config
    public final ForgeConfigSpec.ConfigValue<String> teamInfoOverlayMode;
    public final ForgeConfigSpec.DoubleValue teamInfoOverlayRange;
    
    // HUD Position config
    public final ForgeConfigSpec.ConfigValue<String> hudPosition;
    /**
     * Defaults to HOTBAR; like hud_position and team_info_overlay_mode, it is not checked against
     * the listed options.
     */
    public final ForgeConfigSpec.ConfigValue<String> hudOverlayAnchor;

    /**
     * Package-private, so only TeamConfig's static block creates the single instance; each final
     * field is assigned once below by a define or defineInRange call that also registers its key
     * with the builder.
     */
    Common(ForgeConfigSpec.Builder b) {
      // Every key below is placed in the general section; the matching pop at the end closes it.
      b.push("general");

      // The default matches ConfigMigration's CURRENT_VERSION, so a file created from scratch
      // passes the version check without migrating; the two must be changed together.
      this.configVersion =
          b.comment("Config version for migration tracking. Do not modify manually.")
              .define("config_version", "1.0.8");

      this.maxTeamsPerCommand =
          b.comment("Max sticks granted by /teamassign <num>.")
              .defineInRange("max_teams_per_command", 16, 1, 1024);

      // Numeric keys are bounded separately: max_team_size takes 0 to 10000 with default 32 and
      // edge_cap the same range with default 8, so nothing here stops edge_cap from exceeding
      // max_team_size.
      this.maxTeamSize =
          b.comment("Maximum members allowed in a team (including leader and edges). 0 = unlimited")
              .defineInRange("max_team_size", 32, 0, 10000);

      this.edgeCapPerTeam =
          b.comment("Maximum EDGE role members per team.")
              .defineInRange("edge_cap", 8, 0, 10000);

      this.persistViaNbt =
          b.comment("Persist team membership and role via entity persistent NBT. If false, only kept in runtime maps.")
              .define("persist_via_nbt", true);

      this.allowFriendlyFire =
          b.comment("Allow members of the same team to damage each other. If false, friendly fire is prevented.")
              .define("allow_friendly_fire", false);

      this.enableCoverageGoal =
          b.comment("Enable the Team Coverage AI goal for coordinated behavior (adopt targets, regroup, support/retreat). Off by default.")
              .define("enable_coverage_goal", true);

      this.autoAssignLeaderAndEdge =
          b.comment("On first assignments to a team, automatically assign a Leader and one Edge (Edge prefers mobs). True by default.")
              .define("auto_assign_leader_and_edge", true);

      this.useScoreboardGlowColor =
          b.comment("Use scoreboard team colors for the glow highlighter when holding the Team Stick. " +
                     "If false, the mod will NOT create or modify any scoreboard teams and will only apply the glowing effect. " +
                     "Default: false.")
              .define("use_scoreboard_glow_color", true);

      this.debug =
          b.comment("Enable extra debug logging.")
              .define("debug", false);

      // Real Leader Mode
      this.realLeaderMode =
          b.comment("If true, a player assigned to a team becomes its designated leader. Edge mobs can report to the player.")
              .define("real_leader_mode", true);

      this.edgeReportEnabled =
          b.comment("If true and real_leader_mode is enabled, EDGE mobs can return to the player and report threat direction via action bar.")
              .define("edge_reportc_enabled", true);

      // At 20 ticks per second, the default 200 ticks is 10 seconds, and the upper bound of 100000
      // is about 83 minutes.
      this.edgeReportCooldownTicks =
          b.comment("Cooldown between EDGE reports in ticks.")
              .defineInRange("edge_report_cooldown_ticks", 200, 0, 100000);

      // Minimum distance (0 to 512, default 16) and arrival radius (0 to 32, default 3) are
      // checked only against their own ranges, not against each other.
      this.edgeReportMinDistance =
          b.comment("Minimum distance from leader before an EDGE decides to return to report.")
              .defineInRange("edge_report_min_distance", 16.0, 0.0, 512.0);

      this.edgeReportArrivalRadius =
          b.comment("Radius around the leader within which an EDGE will deliver the report.")
              .defineInRange("edge_report_arrival_radius", 3.0, 0.0, 32.0);

      this.edgeScoutToSound =
          b.comment("If true and real_leader_mode is enabled, EDGE mobs will still scout toward sound (SA AttractionGoal) when no target, but will preempt to report when a target is found.")
              .define("edge_scout_to_sound", true);

      // Alliance
      this.allianceFriendlyFire =
          b.comment("Allow allied mobs to damage each other.")
              .define("alliance_friendly_fire", false);

      // The join and detect thresholds are independent values in 0 to 1000; the defaults put join
      // (70) above detect (50), but the spec does not require that order.
      this.alliancePrestigeToJoin =
          b.comment("Prestige required for a leader to join an alliance.")
              .defineInRange("alliance_prestige_to_join", 70, 0, 1000);

      this.alliancePrestigeToDetect =
          b.comment("Prestige required for a leader to use /betray_detected.")
              .defineInRange("alliance_prestige_to_detect", 50, 0, 1000);

      // Orders / Formations
      this.ordersEnabled =
          b.comment("Enable real leader order system (keybinds: Onslaught/Retreat/Ambush).")
              .define("orders_enabled", true);

      this.ordersHudEnabled =
          b.comment("Show HUD text for orders to player members.")
              .define("orders_hud_enabled", true);

      // The default of 300 ticks is 15 seconds; the range allows 0.
      this.orderContactTtlTicks =
          b.comment("How long a reported contact remains valid for Onslaught/Ambush.")
              .defineInRange("order_contact_ttl_ticks", 300, 0, 100000);

      // The flee and ambush cover radii share the 4 to 64 range, with defaults of 16 and 14.
      this.fleeCoverSearchRadius =
          b.comment("Radius to search for cover when fleeing unseen attackers.")
              .defineInRange("flee_cover_search_radius", 16.0, 4.0, 64.0);

      this.fleeCoverMinBlockingHeight =
          b.comment("Minimum solid height to count as cover for flee/ambush.")
              .defineInRange("flee_cover_min_blocking_height", 2, 1, 8);

      this.fleeCoverMaxSamples =
          b.comment("Max candidate samples to evaluate when searching cover.")
              .defineInRange("flee_cover_max_samples", 24, 8, 128);

      this.ambushCoverSearchRadius =
          b.comment("Radius to search for ambush cover near leader.")
              .defineInRange("ambush_cover_search_radius", 14.0, 4.0, 64.0);

      // The range of 20 to 6000 ticks spans 1 second to 5 minutes; the default 160 is 8 seconds.
      this.lookoutScanDurationTicks =
          b.comment("How long an EDGE will scan at a Lookout point before reporting clear.")
              .defineInRange("lookout_scan_duration_ticks", 160, 20, 6000);

      this.retreatMinimumPerimeter =
          b.comment("Minimum distance mobs maintain around leader during retreat to prevent crowding.")
              .defineInRange("retreat_minimum_perimeter", 4.0, 1.0, 16.0);

      // Flee behavior config
      this.fleeSeekTeammateRadius =
          b.comment("Radius to search for teammates when fleeing unseen attackers (priority over cover).")
              .defineInRange("flee_seek_teammate_radius", 12.0, 4.0, 64.0);

      this.fleeSeekTeammatePriority =
          b.comment("If true, fleeing mobs prioritize running to teammates before seeking cover.")
              .define("flee_seek_teammate_priority", true);

      // Ambush behavior config
      this.ambushCoverQualityThreshold =
          b.comment("Minimum quality score required to accept a cover position for ambush.")
              .defineInRange("ambush_cover_quality_threshold", 12, 0, 100);

      this.ambushMultiAngleCheck =
          b.comment("Check line-of-sight from multiple angles around threat for better cover evaluation.")
              .define("ambush_multi_angle_check", true);

      this.ambushPreferEnclosed =
          b.comment("Prefer cover positions with solid blocks on multiple sides (corners, alcoves).")
              .define("ambush_prefer_enclosed", true);

      this.ambushHoldPosition =
          b.comment("Mobs stay still when in good ambush cover (can still look around naturally).")
              .define("ambush_hold_position", true);

      // The default of 100 ticks is 5 seconds; the lower bound of 20 ticks is one second.
      this.ambushReevaluateInterval =
          b.comment("Ticks between re-evaluating ambush cover position quality.")
              .defineInRange("ambush_reevaluate_interval", 100, 20, 1000);

      // Lookout behavior config
      this.lookoutVisualEnabled =
          b.comment("Show particle beam at lookout positions for team members.")
              .define("lookout_visual_enabled", true);

      // The default of 10 ticks is half a second; the range of 1 to 100 spans every tick to every
      // 5 seconds.
      this.lookoutParticleInterval =
          b.comment("Ticks between particle spawns for lookout visual indicator.")
              .defineInRange("lookout_particle_interval", 10, 1, 100);

      // The default of 200 ticks is 10 seconds; the range of 40 to 1000 spans 2 to 50 seconds.
      this.lookoutUnreachableTimeout =
          b.comment("Ticks before an EDGE gives up trying to reach an unreachable lookout position.")
              .defineInRange("lookout_unreachable_timeout", 200, 40, 1000);

      // March order config
      this.marchEnabled =
          b.comment("Enable March order - mobs follow player direction while freely engaging enemies.")
              .define("march_enabled", true);

      // Follow radius (8 to 64, default 16) and engage radius (4 to 32, default 12) are bounded
      // separately, so a config may set engage larger than follow.
      this.marchFollowRadius =
          b.comment("Radius around player within which marching mobs stay.")
              .defineInRange("march_follow_radius", 16.0, 8.0, 64.0);

      this.marchEngageRadius =
          b.comment("Radius within which marching mobs can engage enemies.")
              .defineInRange("march_engage_radius", 12.0, 4.0, 32.0);

      // The default of 20 ticks is one second; the range of 5 to 100 spans a quarter second to 5
      // seconds.
      this.marchUpdateInterval =
          b.comment("Ticks between march direction updates.")
              .defineInRange("march_update_interval", 20, 5, 100);

        // Team Info Overlay config
        this.teamInfoOverlayMode =
          b.comment("Team info overlay display mode: TOGGLE (press O to toggle), ALWAYS_ON, DISABLED")
              .define("team_info_overlay_mode", "TOGGLE");

        this.teamInfoOverlayRange =
          b.comment("Maximum distance to show team info overlay above entities.")
              .defineInRange("team_info_overlay_range", 32.0, 8.0, 128.0);

        // HUD Position config
        this.hudPosition =
          b.comment("HUD panel position on screen: TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT")
              .define("hud_position", "TOP_LEFT");

        // HUD Overlay anchor config
        this.hudOverlayAnchor =
          b.comment("HUD overlay anchor point for rendering. Change if HUD conflicts with other mods. " +
                   "Options: HOTBAR, CHAT, CROSSHAIR, EXPERIENCE_BAR, FOOD_LEVEL, HEALTH, AIR_LEVEL")
              .define("hud_overlay_anchor", "HOTBAR");

      // Balances the push of general above; any key defined after this point would land outside
      // that section.
      b.pop();
    }
  }
}
