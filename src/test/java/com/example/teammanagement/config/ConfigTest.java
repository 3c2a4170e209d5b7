/*
 * Loads the mod's common config into a fresh temporary directory, then checks both the TOML file
 * left in config/ and the values TeamConfig.COMMON reports. One test starts with no file and
 * expects the defaults and their comments to be written; the other starts from a version 1.0.5
 * file and expects it raised to 1.0.8 with max_team_size = 7 kept.
 */
package com.example.teammanagement.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {
    @TempDir
    Path dir;

    /**
     * Returns the file as it stands after loading, so the assertions see what the loader wrote.
     */
    private String load() throws Exception {
        ConfigMigration.resetMigrationCheck();
        ModLoader.load(dir, "com.example.teammanagement");
        return Files.readString(dir.resolve("config/teammanagement-common.toml"));
    }

    @Test
    void missingFileIsWrittenWithDefaults() throws Exception {
        String toml = load();
        assertTrue(toml.contains("[general]"), toml);
        assertTrue(toml.contains("max_teams_per_command = 16"), toml);
        assertTrue(toml.contains("#Max sticks granted by /teamassign <num>."), toml);
        assertEquals(16, TeamConfig.COMMON.maxTeamsPerCommand.get());
    }

    @Test
    void oldVersionIsMigratedKeepingItsValues() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/teammanagement-common.toml"),
                "[general]\nconfig_version = \"1.0.5\"\nmax_team_size = 7\n");
        String toml = load();
        assertTrue(toml.contains("config_version = \"1.0.8\""), toml);
        assertEquals("1.0.8", TeamConfig.COMMON.configVersion.get());
        assertEquals(7, TeamConfig.COMMON.maxTeamSize.get());
    }
}
