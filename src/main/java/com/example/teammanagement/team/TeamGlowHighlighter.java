/*
 * Makes team-owned mobs glow while a server player holds a TeamStickItem, colouring the glow per
 * team through a scoreboard team when the config allows. At the end of each tick for such a
 * player, every team mob within 48 blocks is highlighted and its expiry pushed 30 ticks ahead; the
 * end-of-server-tick sweep restores mobs whose expiry has passed. The three static maps are keyed
 * by mob UUID and shared by both handlers: expiry time, the scoreboard team the mob had before
 * highlighting, and the team id whose glow team it joined.
 */
package com.example.teammanagement.team;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.item.TeamStickItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teammanagement", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TeamGlowHighlighter {

    private TeamGlowHighlighter() {}

    /**
     * Game time at or after which a mob's scoreboard membership is restored; refreshed on every
     * tick a nearby player holds the stick.
     */
    private static final Map<UUID, Long> expiryTicks = new HashMap<>();
    /**
     * Name of the mob's scoreboard team before its first highlight, or a null value when it had
     * none; containsKey tells the two apart.
     */
    private static final Map<UUID, String> prevScoreboardTeam = new HashMap<>();
    /**
     * Team id of the glow team a mob was last added to, so restoring can find and leave that team.
     */
    private static final Map<UUID, Integer> highlightedTeam = new HashMap<>();

    private static final ChatFormatting[] COLORS = new ChatFormatting[]{
            ChatFormatting.RED, ChatFormatting.BLUE, ChatFormatting.GREEN, ChatFormatting.GOLD,
            ChatFormatting.AQUA, ChatFormatting.LIGHT_PURPLE, ChatFormatting.DARK_RED,
            ChatFormatting.DARK_BLUE, ChatFormatting.DARK_GREEN, ChatFormatting.DARK_AQUA,
            ChatFormatting.DARK_PURPLE, ChatFormatting.YELLOW, ChatFormatting.WHITE, ChatFormatting.GRAY
    };

    /**
     * floorMod keeps the index in 0..13 even for negative ids; with 14 colours, team 1 and team 15
     * both get BLUE, and team -1 gets GRAY.
     */
    private static ChatFormatting colorForTeam(int teamId) {
        return COLORS[Math.floorMod(teamId, COLORS.length)];
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer sp)) return;
        Level level = sp.m_9236_();
        if (!(level instanceof ServerLevel serverLevel)) return;

        // Only highlight when holding TeamStickItem
        boolean holdingStick = isHoldingStick(sp);

        long now = serverLevel.m_46467_();
        if (!holdingStick) {
            // Restoration is handled by the expiry sweep in onServerTick
            return;
        }

        double scan = 48.0;
        // The player's bounding box grown by 48 on each side bounds the search, and only mobs
        // accepted by the m_6084_ filter are returned.
        AABB box = sp.m_20191_().m_82400_(scan);
        List<Mob> mobs = serverLevel.m_6443_(Mob.class, box, m -> m.m_6084_());
        for (Mob mob : mobs) {
            int tmTeamId = TeamManager.getTeamId(mob.m_20148_());
            // A mob without a team gets one more chance through onEntityJoin; if its id is still 0
            // it is skipped and never highlighted.
            if (tmTeamId == 0) {
                // try to ensure assignment
                TeamManager.onEntityJoin(mob);
                tmTeamId = TeamManager.getTeamId(mob.m_20148_());
            }
            if (tmTeamId == 0) continue;
            applyGlow(serverLevel, mob, tmTeamId);
            // Expiry is 30 ticks past now while the effect lasts 20; e.g. a last highlight at game
            // time 1000 lets the sweep restore the mob once game time reaches 1030.
            expiryTicks.put(mob.m_20148_(), now + 30L);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        long now = event.getServer().m_129783_().m_46467_();
        Iterator<Map.Entry<UUID, Long>> it = expiryTicks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> e = it.next();
            // Entries still in the future are kept; removing through the iterator lets the sweep
            // delete entries while it walks the map.
            if (e.getValue() > now) continue;
            UUID id = e.getKey();
            // The scoreboard keeps the entry by name, so a mob that died or unloaded is restored too
            restoreScoreboardTeam(event.getServer().m_129896_(), id);
            highlightedTeam.remove(id);
            it.remove();
        }
    }

    private static boolean isHoldingStick(ServerPlayer sp) {
        return sp.m_21205_().m_41720_() instanceof TeamStickItem ||
               sp.m_21206_().m_41720_() instanceof TeamStickItem;
    }

    private static void applyGlow(ServerLevel level, Mob mob, int tmTeamId) {
        // A 20-tick effect at amplifier 0, ambient, with particles and icon hidden, is re-applied
        // each tick, so it stays on while the stick is held.
        MobEffectInstance inst = new MobEffectInstance(MobEffects.f_19619_, 20, 0, true, false, false);
        mob.m_7292_(inst);

        if (!TeamConfig.COMMON.useScoreboardGlowColor.get()) return;

        Scoreboard sb = level.m_6188_();
        String glowTeamName = glowTeamName(tmTeamId);
        // The glow team is looked up by name and created on first use; its colour is set on both
        // branches, so existing teams also pick up the colour from colorForTeam.
        PlayerTeam glowTeam = sb.m_83489_(glowTeamName);
        if (glowTeam == null) {
            glowTeam = sb.m_83492_(glowTeamName);
            glowTeam.m_83351_(colorForTeam(tmTeamId));
            glowTeam.m_83362_(false);
        } else {
            glowTeam.m_83351_(colorForTeam(tmTeamId));
        }
        // The mob's scoreboard entry is its UUID string, matching the id.toString() used when
        // restoring.
        String entry = mob.m_20149_();
        PlayerTeam current = sb.m_83500_(entry);
        if (current != glowTeam) {
            // store previous
            if (!prevScoreboardTeam.containsKey(mob.m_20148_())) {
                prevScoreboardTeam.put(mob.m_20148_(), current == null ? null : current.m_5758_());
            }
            if (current != null) {
                // The entry leaves its current team before it joins the glow team.
                sb.m_6519_(entry, current);
            }
            sb.m_6546_(entry, glowTeam);
        }
        highlightedTeam.put(mob.m_20148_(), tmTeamId);
    }

    private static void restoreScoreboardTeam(Scoreboard sb, UUID id) {
        if (!TeamConfig.COMMON.useScoreboardGlowColor.get()) return;
        String entry = id.toString();
        Integer tmTeamId = highlightedTeam.get(id);
        if (tmTeamId != null) {
            PlayerTeam glowTeam = sb.m_83489_(glowTeamName(tmTeamId));
            // The mob leaves the glow team only if it is still in it, so a team change made
            // elsewhere is left alone.
            if (glowTeam != null && sb.m_83500_(entry) == glowTeam) {
                sb.m_6519_(entry, glowTeam);
            }
        }
        // The saved name is removed in every case; a mob that had no team, or whose old team no
        // longer exists, ends with no team.
        String prev = prevScoreboardTeam.remove(id);
        if (prev != null) {
            PlayerTeam prevTeam = sb.m_83489_(prev);
            if (prevTeam != null) {
                sb.m_6546_(entry, prevTeam);
            }
        }
    }

    private static String glowTeamName(int tmTeamId) {
        return "tm_glow_" + tmTeamId;
    }
}
