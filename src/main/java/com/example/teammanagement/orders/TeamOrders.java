/*
 * Keeps per-team command state in concurrent maps keyed by team id: the current order, the last
 * reported threat, the retreat target and the march commander. Every order setter writes CURRENT
 * and clears the team's lookout in LookoutManager, so a lookout must be set after any order
 * change. setOrder also drops the retreat target or march commander when the new order is not the
 * matching one. Threat reports are copied to allied teams and announced to allied leaders who are
 * players, and stored threats expire only when read. getControllableTeams, canCommandTeam and
 * isLeader decide command rights from team leadership and alliances.
 */
package com.example.teammanagement.orders;

import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.team.TeamManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class TeamOrders {
    private TeamOrders() {}

    public enum Order { NONE, RETREAT, ONSLAUGHT, AMBUSH, MARCH }

    public static final class ThreatInfo {
        public final Vec3 pos; public final String name; public final long time; public final UUID entityUuid;
        public ThreatInfo(Vec3 pos, String name, long time, UUID entityUuid) {
            this.pos = pos; this.name = name; this.time = time; this.entityUuid = entityUuid;
        }
    }

    private static final Map<Integer, Order> CURRENT = new ConcurrentHashMap<>();
    private static final Map<Integer, ThreatInfo> LAST_THREAT = new ConcurrentHashMap<>();
    private static final Map<Integer, UUID> RETREAT_TARGET = new ConcurrentHashMap<>();
    // commander UUID associated with MARCH order
    private static final Map<Integer, UUID> MARCH_COMMANDER = new ConcurrentHashMap<>();

    /**
     * Leaves an explicit NONE in CURRENT rather than removing the entry; getOrder reads both cases
     * the same way.
     */
    public static void clear(int teamId) { 
        setOrder(teamId, Order.NONE); 
        RETREAT_TARGET.remove(teamId);
        MARCH_COMMANDER.remove(teamId);
        LookoutManager.clear(teamId);
    }

    public static void setOrder(int teamId, Order order) {
        if (teamId <= 0) return;
        CURRENT.put(teamId, order);
        if (order != Order.RETREAT) RETREAT_TARGET.remove(teamId);
        if (order != Order.MARCH) MARCH_COMMANDER.remove(teamId);
        LookoutManager.clear(teamId);
    }

    public static void setRetreatOrder(int teamId, UUID commanderUuid) {
        if (teamId <= 0) return;
        CURRENT.put(teamId, Order.RETREAT);
        // commanderUuid must be non-null, since ConcurrentHashMap rejects null values;
        // setMarchOrder instead skips storing a null commander.
        RETREAT_TARGET.put(teamId, commanderUuid);
        LookoutManager.clear(teamId);
    }
    public static UUID getRetreatTarget(int teamId) { return RETREAT_TARGET.get(teamId); }

    public static void setMarchOrder(int teamId, UUID commanderUuid) {
        if (teamId <= 0) return;
        CURRENT.put(teamId, Order.MARCH);
        if (commanderUuid != null) MARCH_COMMANDER.put(teamId, commanderUuid);
        LookoutManager.clear(teamId);
    }
    public static UUID getMarchCommander(int teamId) { return MARCH_COMMANDER.get(teamId); }

    public static Order getOrder(int teamId) { return CURRENT.getOrDefault(teamId, Order.NONE); }

    public static void reportThreat(int teamId, Vec3 pos, String name, long time, UUID entityUuid) {
        if (teamId <= 0) return;
        // One ThreatInfo instance is stored under the reporting team and under each ally. Each
        // team's entry is still removed separately when that team reads it as expired.
        ThreatInfo threat = new ThreatInfo(pos, name, time, entityUuid);
        LAST_THREAT.put(teamId, threat);
        
        // 同盟チームに脅威情報を共有
        var allies = AllianceManager.getAllianceMembers(teamId);
        for (Integer allyTeamId : allies) {
            // The reporting team is skipped because it already holds the threat, and its own
            // leader gets no message.
            if (allyTeamId != teamId) {
                LAST_THREAT.put(allyTeamId, threat);
                // 同盟リーダー（プレイヤー）に方向・距離付きで脅威を通知
                LivingEntity allyLeader = TeamManager.getLeaderEntity(allyTeamId);
                if (allyLeader instanceof ServerPlayer player) {
                    Vec3 leaderPos = player.m_20182_();
                    double dx = pos.f_82479_ - leaderPos.f_82479_;
                    double dz = pos.f_82481_ - leaderPos.f_82481_;
                    // Distance is horizontal only: a threat 30 away along dx and 40 along dz gives
                    // 50. The int cast truncates, so 49.9 shows as 49m.
                    double dist = Math.sqrt(dx*dx + dz*dz);
                    String dir = getDirection(dx, dz);
                    String msg = "§6[Allied] Threat " + dir + " (" + (int)dist + "m)" + (name != null && !name.isEmpty() ? ": " + name : "");
                    player.m_5661_(Component.m_237113_(msg), true);
                }
            }
        }
    }

    // Maps dx/dz into one of 8 compass directions
    private static String getDirection(double dx, double dz) {
        // atan2(dx, -dz) measures clockwise from the negative dz direction, which is taken as N.
        // For example, dx 10 and dz 0 give 90 degrees, and (90 + 22.5) / 45 = 2.5 floors to 2,
        // which is "E". An angle of 350 degrees gives 8, and & 7 wraps it to 0, which is "N".
        double ang = Math.toDegrees(Math.atan2(dx, -dz));
        if (ang < 0) ang += 360;
        int idx = (int)Math.floor((ang + 22.5) / 45.0) & 7;
        return switch (idx) {
            case 0 -> "N"; case 1 -> "NE"; case 2 -> "E"; case 3 -> "SE";
            case 4 -> "S"; case 5 -> "SW"; case 6 -> "W"; default -> "NW";
        };
    }
    
    public static void reportThreat(int teamId, LivingEntity entity, long time) {
        if (teamId <= 0 || entity == null) return;
        // Passing the entity UUID lets getLastThreat drop the threat once the entity is gone.
        reportThreat(teamId, entity.m_20182_(), entity.m_7755_().getString(), time, entity.m_20148_());
    }
    public static ThreatInfo getLastThreat(int teamId) {
        ThreatInfo t = LAST_THREAT.get(teamId);
        if (t == null) return null;
        
        // 脅威がEntityの場合、死亡チェック
        if (t.entityUuid != null) {
            LivingEntity entity = findEntityByUuid(t.entityUuid);
            if (entity == null || !entity.m_6084_()) {
                LAST_THREAT.remove(teamId);
                return null;
            }
        }
        
        // TTLチェック
        long ttl = TeamConfig.COMMON.orderContactTtlTicks.get();
        long now = ServerLifecycleHooks.getCurrentServer().m_129783_().m_46467_();
        // A ttl of zero or less disables expiry. With ttl 200 and time 1000, the threat is still
        // returned when now is 1200 and is removed when now is 1201.
        if (ttl > 0 && (now - t.time) > ttl) { 
            LAST_THREAT.remove(teamId); 
            return null; 
        }
        return t;
    }
    
    private static LivingEntity findEntityByUuid(UUID uuid) {
        // Any exception during the search is swallowed and gives null, which getLastThreat treats
        // like a dead entity.
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return null;
            for (ServerLevel level : server.m_129785_()) {
                var entity = level.m_8791_(uuid);
                if (entity instanceof LivingEntity living) return living;
            }
        } catch (Exception ignored) {}
        return null;
    }

    public static boolean isLeader(ServerPlayer player) {
        int teamId = TeamManager.getTeamId(player.m_20148_());
        if (teamId <= 0) return false;
        var leader = TeamManager.getLeaderUUID(teamId);
        return leader != null && leader.equals(player.m_20148_());
    }

    // プレイヤーが指揮可能なチームIDリストを取得（自チーム + 同盟チーム）
    // ただし同盟チームはリーダーがプレイヤー以外のLivingEntityの場合のみ
    public static List<Integer> getControllableTeams(ServerPlayer player) {
        List<Integer> result = new ArrayList<>();
        int ownTeam = TeamManager.getTeamId(player.m_20148_());
        if (ownTeam <= 0) return result;
        
        var ownLeader = TeamManager.getLeaderUUID(ownTeam);
        if (ownLeader == null || !ownLeader.equals(player.m_20148_())) return result;
        
        // The own team always comes first and allies follow in the set's iteration order.
        // ControllableTeamsSyncer compares these lists with equals, so a changed ally order causes
        // a resend.
        result.add(ownTeam);
        
        // 同盟チームを追加（ただしリーダーがLivingEntityの場合のみ、かつプレイヤーではない）
        Set<Integer> allies = AllianceManager.getAllianceMembers(ownTeam);
        for (Integer allyTeamId : allies) {
            if (allyTeamId == ownTeam) continue;
            // 同盟チームのリーダーがLivingEntityで、かつプレイヤーじゃない場合のみ許可
            LivingEntity allyLeader = TeamManager.getLeaderEntity(allyTeamId);
            if (allyLeader != null && !(allyLeader instanceof ServerPlayer)) {
                result.add(allyTeamId);
            }
        }
        
        return result;
    }

    // 特定のチームを指揮できるかどうかを判定
    public static boolean canCommandTeam(ServerPlayer player, int teamId) {
        int ownTeam = TeamManager.getTeamId(player.m_20148_());
        if (ownTeam <= 0) return false;
        
        var ownLeader = TeamManager.getLeaderUUID(ownTeam);
        if (ownLeader == null || !ownLeader.equals(player.m_20148_())) return false;
        
        // For example, the leader of team 3 may command allied team 5 only while team 5's leader
        // entity exists and is not a player. A team that is not allied is refused whatever its
        // leader.
        if (teamId == ownTeam) return true;
        
        // 同盟チームの場合：同盟関係にあり、かつリーダーがLivingEntityの場合のみ許可
        if (AllianceManager.isAllied(ownTeam, teamId)) {
            LivingEntity allyLeader = TeamManager.getLeaderEntity(teamId);
            return allyLeader != null && !(allyLeader instanceof ServerPlayer);
        }
        
        return false;
    }
}
