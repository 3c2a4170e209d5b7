/*
 * Runs a one-time check of the stored config version when Forge loads or reloads the COMMON config
 * on the mod event bus. Both handlers call performMigration, which compares the stored version
 * with CURRENT_VERSION. When they differ, it logs through migrateFrom, writes the new version and
 * saves the spec. A static flag limits the check to once until resetMigrationCheck clears it.
 */
package com.example.teammanagement.config;

import com.example.teammanagement.TeamManagementMod;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/**
 * Handles config migration when the mod is updated.
 * Automatically updates config values and adds new config options with defaults.
 */
@Mod.EventBusSubscriber(modid = "teammanagement", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ConfigMigration {

    /**
     * Current config version for migration tracking.
     * Increment this when new config options are added or defaults changed.
     */
    private static final String CURRENT_VERSION = "1.0.8";

    private ConfigMigration() {}

    @SubscribeEvent
    public static void onConfigLoad(ModConfigEvent.Loading event) {
        if (event.getConfig().getType() == ModConfig.Type.COMMON) {
            performMigration();
        }
    }

    @SubscribeEvent
    public static void onConfigReload(ModConfigEvent.Reloading event) {
        if (event.getConfig().getType() == ModConfig.Type.COMMON) {
            performMigration();
        }
    }

    /**
     * Shared by both event handlers: once set, later Loading or Reloading events return at once,
     * so a reload does not log or save again until resetMigrationCheck is called.
     */
    private static boolean migrationChecked = false;

    private static void performMigration() {
        if (migrationChecked) return;
        migrationChecked = true;

        // Read only after the COMMON config has loaded, hence the event trigger; a freshly created
        // file gets the builder default 1.0.8, which equals CURRENT_VERSION, so it is reported up
        // to date.
        String configVersion = TeamConfig.COMMON.configVersion.get();

        if (CURRENT_VERSION.equals(configVersion)) {
            TeamManagementMod.LOGGER.info("Config version {} is up to date", configVersion);
            return;
        }

        TeamManagementMod.LOGGER.info("Migrating config from version {} to {}", configVersion, CURRENT_VERSION);

        migrateFrom(configVersion);

        // Example: a stored 1.0.5 fails the equality check, migrateFrom logs the 1.0.4/1.0.5
        // branch and its closing line, then the value becomes 1.0.8 and save writes it so the next
        // start skips migration.
        TeamConfig.COMMON.configVersion.set(CURRENT_VERSION);
        TeamConfig.SPEC.save();
        
        TeamManagementMod.LOGGER.info("Config migration complete!");
    }

    private static void migrateFrom(String oldVersion) {
        if (oldVersion == null || oldVersion.isEmpty() || "1.0.0".equals(oldVersion)) {
            TeamManagementMod.LOGGER.info("Applying migration from 1.0.0...");
        }

        if ("1.0.1".equals(oldVersion) || "1.0.2".equals(oldVersion) || "1.0.3".equals(oldVersion)) {
            TeamManagementMod.LOGGER.info("Applying migration from {}...", oldVersion);
        }

        if ("1.0.4".equals(oldVersion) || "1.0.5".equals(oldVersion)) {
            TeamManagementMod.LOGGER.info("Applying migration from {}...", oldVersion);
        }

        if ("1.0.6".equals(oldVersion) || "1.0.7".equals(oldVersion)) {
            TeamManagementMod.LOGGER.info("Applying migration from {}...", oldVersion);
        }

        TeamManagementMod.LOGGER.info("New config keys have been added with default values");
    }

    public static void resetMigrationCheck() {
        migrationChecked = false;
    }
}
