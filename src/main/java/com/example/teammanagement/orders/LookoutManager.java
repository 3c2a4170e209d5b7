/*
 * Holds at most one lookout order per team id in a concurrent map, each with a target position and
 * an optional claimer UUID. set replaces a team's order with a fresh unclaimed one. attemptClaim
 * lets the first caller take an unclaimed order. isAssignedTo checks the claim on whichever order
 * is stored now, so a claim on a replaced order no longer counts.
 */
package com.example.teammanagement.orders;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;

public final class LookoutManager {
    private LookoutManager() {}

    public static final class LookoutOrder {
        public final Vec3 pos;
        public volatile UUID assigned; // 割り当てられたエッジのUUID (null=未割当)
        public final long createdTick;
        public final UUID commanderUUID;
        public final int commanderTeamId;

        public LookoutOrder(Vec3 pos, long createdTick, UUID commanderUUID, int commanderTeamId) {
            this.pos = pos;
            this.createdTick = createdTick;
            this.commanderUUID = commanderUUID;
            this.commanderTeamId = commanderTeamId;
        }
    }

    private static final Map<Integer, LookoutOrder> ORDERS = new ConcurrentHashMap<>();

    public static void set(int teamId, Vec3 pos, long now, UUID commanderUUID, int commanderTeamId) {
        // Team ids of zero or below are ignored, matching the checks elsewhere where such ids
        // stand for no team.
        if (teamId <= 0 || pos == null) return;
        LookoutOrder oldOrder = ORDERS.get(teamId);
        if (oldOrder != null && oldOrder.assigned != null) {
            oldOrder.assigned = null;
        }
        ORDERS.put(teamId, new LookoutOrder(pos, now, commanderUUID, commanderTeamId));
    }

    public static LookoutOrder get(int teamId) { return ORDERS.get(teamId); }

    public static void clear(int teamId) { ORDERS.remove(teamId); }

    public static boolean attemptClaim(int teamId, UUID edgeUuid) {
        LookoutOrder lo = ORDERS.get(teamId);
        if (lo == null) return false;
        // Locking on the order makes the check and the set atomic, so when two callers race for an
        // unclaimed order only one is assigned. A repeat claim by the current holder still returns
        // true. edgeUuid must be non-null.
        synchronized (lo) {
            if (lo.assigned == null) {
                lo.assigned = edgeUuid;
                return true;
            }
            return edgeUuid.equals(lo.assigned);
        }
    }

    public static boolean isAssignedTo(int teamId, UUID edgeUuid) {
        LookoutOrder lo = ORDERS.get(teamId);
        return lo != null && edgeUuid.equals(lo.assigned);
    }
}
