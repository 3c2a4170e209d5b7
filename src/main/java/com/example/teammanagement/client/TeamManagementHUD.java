/*
 * Draws a client-side panel listing the local player's team, or an allied team chosen through
 * TeamSelector, with each member's head or mob icon, role icon, health bar, health percentage and
 * current task. onClientTick handles the toggle keybind and, while the HUD is on, refreshes the
 * shared entityCache every 10 time units and re-checks frame rate every 40. onRenderOverlay reads
 * the config, picks the team and draws through renderTeamPanel and renderMemberEntry. Member lists
 * come from getCachedTeamMembers, which reads entityCache. Until the tick handler has filled
 * entityCache, lists are empty and no panel appears.
 */
package com.example.teammanagement.client;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Team-Management-HUD: Zeigt das Team des Spielers und alliierte Teams.
 * Standard: Eigenes Team anzeigen
 * TAB: In alliiertes Team wechseln
 */
@Mod.EventBusSubscriber(modid = "teammanagement", value = Dist.CLIENT)
public final class TeamManagementHUD {
    private TeamManagementHUD() {}

    /**
     * Starts false and changes only in toggleHUD; both event handlers check it, so nothing is
     * cached or drawn until the first toggle.
     */
    private static boolean hudEnabled = false;
    /**
     * Used as the panel width for right-anchored x positions and as the length of the top border
     * and separator lines.
     */
    private static final int PANEL_WIDTH = 120; // Compact size
    private static final int ENTRY_HEIGHT = 16; // Compact height
    private static final int PADDING = 3; // Less padding
    private static final int HEAD_SIZE = 8;
    private static final int HEALTH_BAR_WIDTH = 35; // Shorter health bar
    private static final int HEALTH_BAR_HEIGHT = 6;
    
    // Performance-Optimierung: Entity-Cache
    private static final Map<UUID, LivingEntity> entityCache = new HashMap<>();
    /**
     * A current time below this value also triggers a refresh, so a clock that moves backwards
     * does not stall the cache.
     */
    private static long lastCacheUpdate = 0;
    private static final int CACHE_UPDATE_INTERVAL = 10; // Update alle 10 Ticks
    private static int cacheUpdateOffset = 0; // Offset für gestaffelte Updates
    
    // FPS-basierte Rendering-Anpassungen
    private static boolean useSimpleRendering = false;
    /**
     * Used with a 10-FPS margin in updateRenderingMode, so switching back to normal rendering
     * needs more than 90 FPS.
     */
    private static final int FPS_THRESHOLD = 80; // Unter 80 FPS wird einfaches Rendering verwendet
    private static long lastFpsCheck = 0;
    /**
     * Counted in the same units as the time read in onClientTick, not in frames.
     */
    private static final int FPS_CHECK_INTERVAL = 40; // Prüfe alle 2 Sekunden

    // Unicode Icons für Team-Rollen
    private static final String CROWN_ICON = "\u265b"; // Für Kommandant
    private static final String EYE_ICON = "\ud80c\udc80"; // Für Lookout/Edge
    private static final String MEMBER_ICON = "\ud800\udc2a"; // Für normale Mitglieder

    public static void toggleHUD() {
        hudEnabled = !hudEnabled;
    }

    public static boolean isHUDEnabled() {
        return hudEnabled;
    }
    
    /**
     * Expects the already upper-cased config string; any unmatched value, including an empty one,
     * falls back to HOTBAR.
     */
    private static VanillaGuiOverlay getOverlayFromConfig(String config) {
        return switch (config) {
            case "CROSSHAIR" -> VanillaGuiOverlay.CROSSHAIR;
            case "CHAT" -> VanillaGuiOverlay.CHAT_PANEL;
            case "FOOD_LEVEL" -> VanillaGuiOverlay.FOOD_LEVEL;
            case "HEALTH" -> VanillaGuiOverlay.PLAYER_HEALTH;
            case "AIR_LEVEL" -> VanillaGuiOverlay.AIR_LEVEL;
            case "EXPERIENCE_BAR" -> VanillaGuiOverlay.EXPERIENCE_BAR;
            default -> VanillaGuiOverlay.HOTBAR;
        };
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Each tick fires a START and an END phase; filtering on END runs this body once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        
        // Check for keybind toggle
        if (Keybinds.TOGGLE_TEAM_HUD != null) {
            // Loops while the keybind call reports true and toggles once per report, so two
            // presses collected in the same tick cancel each other out.
            while (Keybinds.TOGGLE_TEAM_HUD.m_90859_()) {
                toggleHUD();
            }
        }
        
        if (hudEnabled) {
            Minecraft mc = Minecraft.m_91087_();
            // Both fields must be non-null before the time is read from f_91073_ and before the
            // caches are touched.
            if (mc.f_91073_ == null || mc.f_91074_ == null) return;
            
            long currentTime = mc.f_91073_.m_46467_();
            
            // Update Cache
            if (currentTime < lastCacheUpdate || currentTime - lastCacheUpdate >= CACHE_UPDATE_INTERVAL) {
                updateEntityCache(mc);
                lastCacheUpdate = currentTime;
            }
            
            // Check FPS regelmäßig
            if (currentTime < lastFpsCheck || currentTime - lastFpsCheck >= FPS_CHECK_INTERVAL) {
                updateRenderingMode(mc);
                lastFpsCheck = currentTime;
            }
        }
    }

    @SubscribeEvent
    @SuppressWarnings("null")
    public static void onRenderOverlay(RenderGuiOverlayEvent.Post event) {
        // Get anchor overlay from config
        String anchorConfig = TeamConfig.COMMON.hudOverlayAnchor.get().toUpperCase();
        VanillaGuiOverlay targetOverlay = getOverlayFromConfig(anchorConfig);
        
        // The Post event fires once for each vanilla overlay; matching only the anchor's id makes
        // the panel draw once per frame, right after that overlay.
        if (!event.getOverlay().id().equals(targetOverlay.id())) return;
        if (!hudEnabled) return;
        
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        GuiGraphics guiGraphics = event.getGuiGraphics();
        PoseStack poseStack = guiGraphics.m_280168_();
        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();
        
        String positionConfig = TeamConfig.COMMON.hudPosition.get().toUpperCase();
        int x = 0;
        int y = 10;
        
        // Unknown values fall through to top-left. A right-side panel sits flush with the screen
        // edge: on a 427-wide screen it starts at 307. The bottom y of height minus 100 is only a
        // placeholder that is replaced further down when the team has members.
        switch (positionConfig) {
            case "TOP_RIGHT" -> {
                x = screenWidth - PANEL_WIDTH;
                y = 10;
            }
            case "BOTTOM_LEFT" -> {
                x = 0;
                y = screenHeight - 100;
            }
            case "BOTTOM_RIGHT" -> {
                x = screenWidth - PANEL_WIDTH;
                y = screenHeight - 100;
            }
            default -> { // Default to top left
                x = 0;
                y = 10;
            }
        }

        int playerTeamId = TeamManager.getTeamId(mc.f_91074_.m_20148_());
        // A team id of 0 or below ends the frame here, so a player without a positive team id sees
        // no panel.
        if (playerTeamId <= 0) return;
        
        int commandingTeamId = TeamSelector.getSelectedTeamId();
        
        // Standard: Eigenes Team anzeigen
        int displayTeamId = playerTeamId;
        boolean isOwnTeam = true;
        
        // Mit TAB: Alliierte Teams wechseln erlaubt
        if (commandingTeamId > 0 && commandingTeamId != playerTeamId
                && AllianceManager.isAllied(playerTeamId, commandingTeamId)) {
            displayTeamId = commandingTeamId;
            isOwnTeam = false;
        }
        
        // Berechne Gesamthöhe für bessere Positionierung wenn unten anchored
        if (positionConfig.startsWith("BOTTOM")) {
            List<MemberEntry> previewMembers = getCachedTeamMembers(displayTeamId, mc);
            if (!previewMembers.isEmpty()) {
                int panelHeight = 22 + previewMembers.size() * ENTRY_HEIGHT;
                y = screenHeight - panelHeight - 10; // 10 Pixel von unten
            }
        }
        
        // Rendere das ausgewählte Team
        renderTeamPanel(guiGraphics, poseStack, x, y, displayTeamId, isOwnTeam, mc);
    }

    /**
     * Draws the panel from its top-left corner and returns its bottom edge, y plus panelHeight.
     * With no members it draws nothing and returns y unchanged.
     */
    private static int renderTeamPanel(GuiGraphics guiGraphics, PoseStack poseStack, int x, int y, int teamId, boolean isOwnTeam, Minecraft mc) {
        List<MemberEntry> members = getCachedTeamMembers(teamId, mc);
        if (members.isEmpty()) return y; // Kein Panel wenn keine Leute im Team sind

        // Panel-Höhe: Team header + separator + members
        int panelHeight = 22 + members.size() * ENTRY_HEIGHT;

        // Nur Umriss in den Team-Farben - sehr subtil (64 = 25% Opazität)
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        
        // Oben
        final int borderAlpha = 64; // 25% Opazität für sehr subtile Farben
        // The alpha of 64 is shifted into the top ARGB byte, giving 0x404CAF50 for the own team
        // and 0x40606060 for an allied one. The gradient call gets the same colour at both ends,
        // so the 1-px top line is solid. Blending is enabled around it so the alpha takes effect.
        final int borderColor = isOwnTeam ? (borderAlpha << 24) | 0x4CAF50 : (borderAlpha << 24) | 0x606060; // Grün oder sehr subtiles Grau
        
        guiGraphics.m_280024_(x, y, x + PANEL_WIDTH, y + 1, borderColor, borderColor);
        
        RenderSystem.disableBlend();

        // Vertical layout: header text at y+5, separator at y+19, first member row at y+21. The 22
        // in panelHeight covers this header block.
        int currentY = y + PADDING;
        
        // Rendere Team-Header innerhalb des Panels
        final String teamName = "Team " + teamId;
        final int memberCount = members.size();
        // The header reads, for example, "Team 4 [3/5]", where 5 is the configured maxTeamSize.
        // Allied teams get " [TAB]" appended.
        final int maxMembers = TeamConfig.COMMON.maxTeamSize.get();
        String headerText = teamName + " [" + memberCount + "/" + maxMembers + "]";
        if (!isOwnTeam) {
            headerText += " [TAB]";
        }
        
        // White text always for team header
        guiGraphics.m_280056_(mc.f_91062_, headerText, x + PADDING, currentY + 2, 0xFFFFFFFF, true);
        currentY += 16;
        
        // Horizontale Linie unter Header
        guiGraphics.m_280509_(x + PADDING, currentY, x + PANEL_WIDTH - PADDING, currentY + 1, 0xFF404040);
        currentY += 2;

        // Rendere Team-Mitglieder
        for (MemberEntry member : members) {
            renderMemberEntry(guiGraphics, poseStack, x + PADDING, currentY, member, mc);
            currentY += ENTRY_HEIGHT;
        }
        
        return y + panelHeight; // Rückgabe der Panel-Unterkante für Stapelung
    }

    /**
     * Lays a row out left to right: 8-px head plus a 4-px gap, a 12-px role icon, the 35-px bar
     * plus a 4-px gap, 32 px of percentage text, then the task. After the panel's 3-px padding,
     * the task text starts 98 px into the 120-px panel.
     */
    private static void renderMemberEntry(GuiGraphics guiGraphics, PoseStack poseStack, int x, int y, MemberEntry member, Minecraft mc) {
        int currentX = x;
        int centerY = y + ENTRY_HEIGHT / 2;
        
        // 1. Kopf/Icon rendern - zentriert vertikal
        renderEntityHead(guiGraphics, poseStack, currentX, y + 4, member.entity);
        currentX += HEAD_SIZE + 4;
        
        // 2. Rollen-Icon (wenn vorhanden) - zentriert
        String roleIcon = getRoleIcon(member.role);
        if (!roleIcon.isEmpty()) {
            guiGraphics.m_280056_(mc.f_91062_, roleIcon, currentX, centerY - 4, getRoleColor(member.role), true);
            currentX += 12;
        } else {
            currentX += 2;
        }
        
        // 3. Health Bar - verkürzt
        int barY = centerY - HEALTH_BAR_HEIGHT / 2;
        // Capped at 1, so health above the maximum shows a full bar and 100%. For 14 of 20: ratio
        // 0.7, green, filledWidth 24 (35 × 0.7 = 24.5, truncated) and text "70%".
        float healthPercent = Math.min(1.0f, member.health / member.maxHealth);
        int healthColor = getHealthColor(healthPercent);
        
        guiGraphics.m_280509_(currentX, barY, currentX + HEALTH_BAR_WIDTH, barY + HEALTH_BAR_HEIGHT, 0xFF202020);
        int filledWidth = (int)(HEALTH_BAR_WIDTH * healthPercent);
        guiGraphics.m_280509_(currentX + 1, barY + 1, currentX + 1 + filledWidth - 2, barY + HEALTH_BAR_HEIGHT - 1, healthColor);
        
        // Rahmen um Health Bar
        guiGraphics.m_280509_(currentX, barY, currentX + HEALTH_BAR_WIDTH, barY + 1, 0xFF606060);
        // Together with the line above, these draw the top, bottom, left and right 1-px edges
        // after the fill, so the frame covers the fill's ends.
        guiGraphics.m_280509_(currentX, barY + HEALTH_BAR_HEIGHT - 1, currentX + HEALTH_BAR_WIDTH, barY + HEALTH_BAR_HEIGHT, 0xFF606060);
        guiGraphics.m_280509_(currentX, barY, currentX + 1, barY + HEALTH_BAR_HEIGHT, 0xFF606060);
        guiGraphics.m_280509_(currentX + HEALTH_BAR_WIDTH - 1, barY, currentX + HEALTH_BAR_WIDTH, barY + HEALTH_BAR_HEIGHT, 0xFF606060);
        
        currentX += HEALTH_BAR_WIDTH + 4;
        
        // 4. Health Text (z.B. "88%") - zentriert
        String healthText = (int)(healthPercent * 100) + "%";
        // The int cast truncates, so 0.999 shows as "99%" and only a ratio of at least 1 shows
        // "100%".
        guiGraphics.m_280056_(mc.f_91062_, healthText, currentX, centerY - 4, healthColor, true);
        currentX += 32; // Mehr Platz für Task-Anzeige
        
        // 5. Task/Status - zentriert mit Team-spezifischen Farben
        String taskName = getTaskDisplayName(member.task);
        // getTaskDisplayName returns "" for a null or empty task, so no text is drawn. The colour
        // is chosen from the raw task, not from the display name.
        if (taskName != null && !taskName.isEmpty()) {
            int taskColor = getTaskColor(member.task);
            guiGraphics.m_280056_(mc.f_91062_, taskName, currentX, centerY - 4, taskColor, false);
        }
    }

    /**
     * Draws an 8x8 icon centred on (x+4, y+4). The pose is pushed and translated to that centre so
     * every branch draws from -4 to 4, and the final pop undoes the translation and any scaling. A
     * null entity returns before the push, which keeps pushes and pops paired.
     */
    private static void renderEntityHead(GuiGraphics guiGraphics, PoseStack poseStack, int x, int y, LivingEntity entity) {
        // Null-Safety-Check
        if (entity == null) return;
        
        poseStack.m_85836_();
        poseStack.m_252880_(x + HEAD_SIZE / 2, y + HEAD_SIZE / 2, 0);
        
        if (entity instanceof AbstractClientPlayer player) {
            // Für Spieler: Zeichne echten Skin-Head
            poseStack.m_85841_(1.0f, 1.0f, 1.0f);
            ResourceLocation skinLocation = player.m_108560_();
            RenderSystem.setShaderTexture(0, skinLocation);
            RenderSystem.enableBlend();
            // Head base layer (8,8 to 16,16)
            guiGraphics.m_280411_(skinLocation, -HEAD_SIZE / 2, -HEAD_SIZE / 2, HEAD_SIZE, HEAD_SIZE, 8.0f, 8.0f, 8, 8, 64, 64);
            // Head overlay layer (40,8 to 48,16)
            guiGraphics.m_280411_(skinLocation, -HEAD_SIZE / 2, -HEAD_SIZE / 2, HEAD_SIZE, HEAD_SIZE, 40.0f, 8.0f, 8, 8, 64, 64);
            RenderSystem.disableBlend();
        } else {
            // Performance-Modus: Einfaches farbiges Quadrat statt Icons
            if (useSimpleRendering) {
                int mobColor = getMobColor(entity);
                guiGraphics.m_280509_(-HEAD_SIZE / 2, -HEAD_SIZE / 2, HEAD_SIZE / 2, HEAD_SIZE / 2, mobColor);
            } else {
                // Normale Renderung mit Cache
                ItemStack iconItem = getCachedMobIcon(entity);
                if (iconItem != null && !iconItem.m_41619_()) {
                    // Skaliere das Item auf 0.5x Größe für kleinere Darstellung
                    poseStack.m_85841_(0.5f, 0.5f, 1.0f);
                    guiGraphics.m_280480_(iconItem, -HEAD_SIZE, -HEAD_SIZE);
                } else {
                    // Fallback: Farbiges Quadrat basierend auf Mob-Typ
                    int mobColor = getMobColor(entity);
                    guiGraphics.m_280509_(-HEAD_SIZE / 2, -HEAD_SIZE / 2, HEAD_SIZE / 2, HEAD_SIZE / 2, mobColor);
                }
            }
        }
        
        poseStack.m_85849_();
    }
    
    /**
     * Keyed by the entity type's toString, so it grows by one entry per distinct type drawn.
     * Fallback stacks are stored too, so failed lookups are not repeated.
     */
    private static final Map<String, ItemStack> iconCache = new HashMap<>();
    
    private static ItemStack getCachedMobIcon(LivingEntity entity) {
        String entityType = entity.m_6095_().toString();
        // getMobIcon runs only the first time a type is seen. Later entities of the same type
        // reuse the stored stack.
        return iconCache.computeIfAbsent(entityType, k -> getMobIcon(entity));
    }
    
    /**
     * Tries candidates in order: head or skull block, then spawn egg, then the stack constant from
     * step 3. The first two lookups use the registry id string in namespace:path form.
     */
    private static ItemStack getMobIcon(LivingEntity entity) {
        String entityName = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).toString();
        
        // 1. Versuche spezielle Mob-Köpfe zu finden
        Block headBlock = getMobHeadBlock(entityName);
        if (headBlock != null && headBlock != Blocks.f_50016_) {
            return new ItemStack(headBlock.m_5456_());
        }
        
        // 2. Versuche Spawn Egg zu finden
        Item spawnEgg = getSpawnEgg(entity);
        if (spawnEgg != null && spawnEgg != Items.f_41852_) {
            return new ItemStack(spawnEgg);
        }
        
        // 3. Kein Item gefunden - wird später als farbiges Quadrat gerendert
        return ItemStack.f_41583_;
    }
    
    /**
     * Looks up entityName plus "_head", then plus "_skull", in the block registry; for
     * "minecraft:creeper" the first try is "minecraft:creeper_head". An exception while building
     * an id moves on to the next suffix. The substring fallbacks return the first match, so the
     * wither_skeleton test must come before skeleton. Returns null when nothing matches.
     */
    private static Block getMobHeadBlock(String entityName) {
        // Versuche head_block oder skull Suffix zu finden
        String[] headSuffixes = {"_head", "_skull"};
        
        for (String suffix : headSuffixes) {
            try {
                ResourceLocation headId = new ResourceLocation(entityName + suffix);
                Block block = BuiltInRegistries.f_256975_.m_7745_(headId);
                if (block != null && block != Blocks.f_50016_) {
                    return block;
                }
            } catch (Exception e) {
                // Fahre mit nächstem Suffix fort
            }
        }
        
        // Vereinfachte Backup-Köpfe für allgemeine Kopftypen
        if (entityName.contains("zombie")) return Blocks.f_50314_;
        if (entityName.contains("wither_skeleton")) return Blocks.f_50312_;
        if (entityName.contains("skeleton")) return Blocks.f_50310_;
        if (entityName.contains("creeper")) return Blocks.f_50318_;
        if (entityName.contains("dragon")) return Blocks.f_50320_;
        if (entityName.contains("piglin")) return Blocks.f_260630_;
        
        return null;
    }
    
    /**
     * Builds namespace:path_spawn_egg from the entity's registry id, so minecraft:cow becomes
     * minecraft:cow_spawn_egg. Returns null when the id is null, when the lookup yields null or
     * Items.f_41852_, or when any exception is thrown.
     */
    private static Item getSpawnEgg(LivingEntity entity) {
        // Hole Spawn Egg basierend auf Entity-Typ
        try {
            ResourceLocation entityId = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
            if (entityId == null) return null;
            
            // Standard-Spawn-Egg-Pattern: namespace:entity_name_spawn_egg
            String namespace = entityId.m_135827_();
            String path = entityId.m_135815_() + "_spawn_egg";
            ResourceLocation eggId = new ResourceLocation(namespace, path);
            
            Item egg = BuiltInRegistries.f_257033_.m_7745_(eggId);
            if (egg == null || egg == Items.f_41852_) {
                return null;
            }
            return egg;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Below 80 switches to simple mode, and only above 90 switches back. Between 80 and 90 the
     * current mode stays, so 85 FPS after a drop keeps simple rendering. Each branch requires the
     * opposite current mode, so a log line is written only on an actual change.
     */
    private static void updateRenderingMode(Minecraft mc) {
        int currentFps = mc.m_260875_();
        
        if (currentFps < FPS_THRESHOLD && !useSimpleRendering) {
            useSimpleRendering = true;
            // Log für Debugging
            TeamManagementMod.LOGGER.info("[HUD] FPS below {}. Switching to simple rendering mode.", FPS_THRESHOLD);
        } else if (currentFps > FPS_THRESHOLD + 10 && useSimpleRendering) {
            // Hysteresis: Erst über 90 FPS zurück wechseln
            useSimpleRendering = false;
            TeamManagementMod.LOGGER.info("[HUD] FPS recovered. Switching to normal rendering mode.");
        }
    }
    
    /**
     * The first substring match wins, so order matters: a type name containing both "zombie" and
     * "villager" gets zombie green. Anything unmatched is drawn grey.
     */
    private static int getMobColor(LivingEntity entity) {
        // Bestimme Farbe basierend auf Mob-Typ (nur belebte Entitäten)
        String entityName = entity.m_6095_().toString().toLowerCase();
        
        if (entityName.contains("zombie")) return 0xFF00AA00; // Grün für Zombie
        if (entityName.contains("skeleton")) return 0xFFCCCCCC; // Grau für Skelett
        if (entityName.contains("spider")) return 0xFF8B0000; // Dunkelrot für Spinne
        if (entityName.contains("creeper")) return 0xFF00FF00; // Hellgrün für Creeper
        if (entityName.contains("enderman")) return 0xFF800080; // Lila für Enderman
        if (entityName.contains("villager")) return 0xFF8B4513; // Braun für Villager
        if (entityName.contains("piglin")) return 0xFFFFAA88; // Hellorange für Piglin
        if (entityName.contains("blaze")) return 0xFFFFAA00; // Orange für Blaze
        if (entityName.contains("witch")) return 0xFF551A8B; // Dunkelviolett für Witch
        
        // Standard-Farbe
        return 0xFF808080; // Grau
    }
    

    /**
     * First prunes null entries and entities that fail m_6084_ or pass m_213877_. Then it puts
     * each LivingEntity from the f_91073_ iteration that passes m_6084_, keyed by m_20148_,
     * replacing any older instance under the same key. Entities no longer iterated stay in the
     * cache until they fail the prune test.
     */
    private static void updateEntityCache(Minecraft mc) {
        // Entferne tote Einträge
        entityCache.entrySet().removeIf(entry -> {
            LivingEntity entity = entry.getValue();
            return entity == null || !entity.m_6084_() || entity.m_213877_();
        });
        
        // Aktualisiere gecachte Entitäten
        if (mc.f_91073_ != null) {
            for (Entity ent : mc.f_91073_.m_104735_()) {
                if (ent instanceof LivingEntity living && living.m_6084_()) {
                    entityCache.put(living.m_20148_(), living);
                }
            }
        }
    }
    
    /**
     * These hold the per-team member list and the time it was built. Both are written only in
     * getCachedTeamMembers.
     */
    private static final Map<Integer, List<MemberEntry>> teamMemberCache = new HashMap<>();
    private static final Map<Integer, Long> teamCacheTimestamp = new HashMap<>();
    private static final int TEAM_CACHE_INTERVAL = 20; // Update alle 20 Ticks
    
    /**
     * Requires f_91073_ to be non-null, which both callers check first. Teams are staggered by
     * (teamId × 7) % 20: team 3 has offset 1, so after an update at 100 it stays cached at 120 and
     * refreshes at 121. If no frame lands on such a tick, the refresh is forced once 40 have
     * passed. A first call and a clock that moved backwards always refresh.
     */
    private static List<MemberEntry> getCachedTeamMembers(int teamId, Minecraft mc) {
        long currentTime = mc.f_91073_.m_46467_();
        
        // Verschiedene Update-Zeiten für verschiedene Teams
        int teamOffset = (teamId * 7) % TEAM_CACHE_INTERVAL;
        
        Long lastUpdate = teamCacheTimestamp.get(teamId);
        long timeSinceUpdate = (lastUpdate == null) ? TEAM_CACHE_INTERVAL : currentTime - lastUpdate;
        
        // Update wenn kein Cache vorhanden, die Weltzeit zurückging, oder wenn abgelaufen und der Offset-Tick des Teams
        // erreicht ist (spätestens nach zwei Intervallen, falls kein Frame auf den Offset-Tick fällt)
        if (lastUpdate == null || timeSinceUpdate < 0 || (timeSinceUpdate >= TEAM_CACHE_INTERVAL
                && (currentTime % TEAM_CACHE_INTERVAL == teamOffset || timeSinceUpdate >= 2 * TEAM_CACHE_INTERVAL))) {
            List<MemberEntry> members = collectTeamMembers(teamId, mc);
            teamMemberCache.put(teamId, members);
            teamCacheTimestamp.put(teamId, currentTime);
            return members;
        }
        
        return teamMemberCache.getOrDefault(teamId, new ArrayList<>());
    }
    
    /**
     * Candidates are the leader's UUID plus every cached key whose team id matches; the HashSet
     * drops a duplicate leader. Only candidates present in entityCache and passing m_6084_ become
     * entries, so an uncached leader is left out. Health, maximum health and task are copied now
     * and stay until the next refresh.
     */
    private static List<MemberEntry> collectTeamMembers(int teamId, Minecraft mc) {
        List<MemberEntry> members = new ArrayList<>();
        UUID leaderUuid = TeamManager.getLeaderUUID(teamId);
        
        // 1. Finde den Kommandanten
        Set<UUID> allMembers = new HashSet<>();
        if (leaderUuid != null) {
            allMembers.add(leaderUuid);
        }
        
        // 2. Finde alle Mitglieder die diesem Team beigetreten sind
        for (Map.Entry<UUID, LivingEntity> entry : entityCache.entrySet()) {
            if (TeamManager.getTeamId(entry.getKey()) == teamId) {
                allMembers.add(entry.getKey());
            }
        }
        
        // Erstelle MemberEntry für jedes Mitglied
        for (UUID memberId : allMembers) {
            LivingEntity entity = entityCache.get(memberId);
            if (entity != null && entity.m_6084_()) {
                TeamRole role = TeamManager.getRole(memberId);
                String task = getCurrentTask(entity, teamId);
                
                members.add(new MemberEntry(entity, role, entity.m_21223_(), entity.m_21233_(), task));
            }
        }
        
        // Sortiere: Kommandant zuerst, dann nach Rolle
        members.sort((a, b) -> {
            int aPriority = getRolePriority(a.role);
            int bPriority = getRolePriority(b.role);
            return Integer.compare(aPriority, bPriority);
        });
        
        return members;
    }
    
    private static int getRolePriority(TeamRole role) {
        if (role == TeamRole.LEADER) return 0; // Sort leader first
        if (role == TeamRole.EDGE) return 1;
        return 2;
    }
    
    /**
     * The order is looked up per team, so every member of a team shows the same task. NONE becomes
     * "HOLD" and other orders give their enum name; without an order the last client command is
     * used, else "Idle".
     */
    private static String getCurrentTask(LivingEntity entity, int teamId) {
        // 1. Suche nach Team-Orders über TeamOrders-System 
        TeamOrders.Order order = TeamOrders.getOrder(teamId);
        if (order != null) {
            if (order == TeamOrders.Order.NONE) {
                return "HOLD"; // NONE bedeutet halten/warten
            }
            return order.name();
        }
        
        // 2. Keine Order: letzter Befehl vom Client Input Handler
        String lastCommand = ClientInputHandler.getLastCommand(teamId);
        if (lastCommand != null) {
            return lastCommand;
        }
        
        // Default
        return "Idle";
    }
    
    private static String getRoleIcon(TeamRole role) {
        if (role == TeamRole.LEADER) return CROWN_ICON;
        if (role == TeamRole.EDGE) return EYE_ICON;
        return MEMBER_ICON;
    }
    
    private static int getRoleColor(TeamRole role) {
        if (role == TeamRole.LEADER) return 0xFFFFD700; // Gold für Kommandant
        if (role == TeamRole.EDGE) return 0xFF00BFFF; // Blau für Lookout
        return 0xFFFFFFFF; // Weiß für normale Mitglieder
    }
    
    /**
     * Both bounds are exclusive, so exactly 0.6 shows yellow and exactly 0.3 shows red.
     */
    private static int getHealthColor(float healthPercent) {
        // Grün bei voller Gesundheit, Rot bei niedriger
        if (healthPercent > 0.6f) return 0xFF00FF00; // Erholte Gesundheit - Grün
        if (healthPercent > 0.3f) return 0xFFFFFF00; // Verletzte Gesundheit - Gelb
        return 0xFFFF0000; // Kritische Gesundheit - Rot
    }
    
    /**
     * Matches the lower-cased raw task, so "HOLD" from getCurrentTask maps to grey via "hold", and
     * enum names or client commands in any case still match. Unmatched strings get 0xFFB0B0B0.
     */
    private static int getTaskColor(String task) {
        if (task == null || task.isEmpty()) return 0xFF606060;
        
        // Team-spezifische Farben für verschiedene Tasks
        return switch (task.toLowerCase()) {
            case "march", "marching" -> 0xFF4CAF50; // Marsch - Grün
            case "onslaught", "attack", "fight", "attacking", "fighting" -> 0xFFFF5722; // Angriff - Orange-Rot
            case "retreat", "flee", "retreating", "fleeing" -> 0xFFFFC107; // Rückzug - Gelb
            case "ambush", "ambushing" -> 0xFF9C27B0; // Hinterhalt - Lila
            case "lookout", "scout", "scouting" -> 0xFF2196F3; // Aufklärung - Blau
            case "hold" -> 0xFF808080; // Halten - Grau
            case "follow", "following" -> 0xFF00BCD4; // Folgen - Türkis
            case "active" -> 0xFF90CAF9; // Aktive Bewegung - Hellblau
            case "idle" -> 0xFF606060; // Leerlauf - Sichtbareres Dunkelgrau
            default -> 0xFFB0B0B0; // Standard - Sichtbares Grau
        };
    }
    
    /**
     * Matches upper-case, so aliases collapse: ONSLAUGHT and ATTACK both show "Attack". Anything
     * else, such as a client command, is shown unchanged.
     */
    private static String getTaskDisplayName(String task) {
        if (task == null || task.isEmpty()) return "";
        
        // Konvertiere zu benutzerfreundlichem Display
        return switch (task.toUpperCase()) {
            case "MARCH" -> "March";
            case "ONSLAUGHT", "ATTACK" -> "Attack";
            case "RETREAT" -> "Retreat";
            case "AMBUSH" -> "Ambush";
            case "LOOKOUT", "SCOUT" -> "Scout";
            case "HOLD" -> "Hold";
            case "IDLE" -> "Idle";
            default -> task;
        };
    }
    
    /**
     * A snapshot of one row. health and maxHealth are copied at collection time, while entity is
     * kept so the head can be drawn.
     */
    private static class MemberEntry {
        final LivingEntity entity;
        final TeamRole role;
        final float health;
        final float maxHealth;
        final String task;
        
        MemberEntry(LivingEntity entity, TeamRole role, float health, float maxHealth, String task) {
            this.entity = entity;
            this.role = role;
            this.health = health;
            this.maxHealth = maxHealth;
            this.task = task;
        }
    }
}
