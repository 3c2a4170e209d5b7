/*
 * Draws a particle marker over a team's lookout target, shown only to members of that team. On
 * every interval-th end-phase server tick, with the interval read from config, it walks all
 * players in all levels and looks up their team's order in LookoutManager. It then builds the
 * marker around the order position for that player alone. While the visual is disabled in config,
 * nothing is drawn and the counter does not advance.
 */
package com.example.teammanagement.orders;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.team.TeamManager;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teammanagement", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LookoutVisualizer {
    private LookoutVisualizer() {}
    
    private static int tickCounter = 0;
    
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!TeamConfig.COMMON.lookoutVisualEnabled.get()) return;
        
        tickCounter++;
        int interval = TeamConfig.COMMON.lookoutParticleInterval.get();
        // With an interval of 1 or less this passes on every tick, since the counter is already at
        // least 1 here.
        if (tickCounter < interval) return;
        tickCounter = 0;
        
        for (ServerLevel level : event.getServer().m_129785_()) {
            for (ServerPlayer player : level.m_6907_()) {
                int teamId = TeamManager.getTeamId(player.m_20148_());
                if (teamId <= 0) continue;
                var order = LookoutManager.get(teamId);
                if (order == null) continue;
                var pos = order.pos;
                if (pos == null) continue;
                
                // Send particles to this player
                spawnLookoutBeam(level, pos, player);
            }
        }
    }
    
    private static void spawnLookoutBeam(ServerLevel level, Vec3 pos, ServerPlayer viewer) {
        // Beam from above down toward the target
        double baseY = pos.f_82480_ + 4;
        double tipY = pos.f_82480_ + 0.5;
        
        // Vertical beam
        for (double y = baseY; y >= tipY + 1; y -= 0.5) {
            level.m_8624_(viewer, ParticleTypes.f_123810_, true,
                pos.f_82479_, y, pos.f_82481_, 1, 0.03, 0, 0.03, 0);
        }
        
        // Arrowhead at the tip (cone shape)
        double arrowHeadY = tipY + 1;
        // Layers sit 1.5, 1.25 and 1.0 above the target, with radii 0, 0.25 and 0.5 and with 4, 4
        // and 8 points. Layer 0 therefore puts four particles on one spot, and the widest ring is
        // the lowest.
        for (int layer = 0; layer < 3; layer++) {
            double layerY = arrowHeadY - (layer * 0.25);
            double radius = layer * 0.25;
            int pointsInLayer = Math.max(4, layer * 4);
            
            for (int i = 0; i < pointsInLayer; i++) {
                double angle = (2 * Math.PI * i) / pointsInLayer;
                double offsetX = Math.cos(angle) * radius;
                double offsetZ = Math.sin(angle) * radius;
                level.m_8624_(viewer, ParticleTypes.f_123810_, true,
                    pos.f_82479_ + offsetX, layerY, pos.f_82481_ + offsetZ, 1, 0.01, 0, 0.01, 0);
            }
        }
        
        // Point at the very tip
        level.m_8624_(viewer, ParticleTypes.f_175830_, true,
            pos.f_82479_, tipY, pos.f_82481_, 3, 0.1, 0.05, 0.1, 0.02);
        
        // Ground marker (circle of particles)
        for (int i = 0; i < 12; i++) {
            double angle = (2 * Math.PI * i) / 12;
            double radius = 0.6;
            double offsetX = Math.cos(angle) * radius;
            double offsetZ = Math.sin(angle) * radius;
            level.m_8624_(viewer, ParticleTypes.f_175827_, true,
                pos.f_82479_ + offsetX, pos.f_82480_ + 0.05, pos.f_82481_ + offsetZ, 1, 0, 0, 0, 0);
        }
    }
}
