// Stand-in for Minecraft's GoalSelector: starts, ticks and stops goals by priority and control flags (the real game provides this class).
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);

    public void m_25352_(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }

    public void m_25363_(Goal goal) {
        for (WrappedGoal w : new ArrayList<>(availableGoals)) {
            if (w.m_26015_() == goal) {
                stop(w);
                availableGoals.remove(w);
            }
        }
    }

    public Set<WrappedGoal> m_148105_() { return availableGoals; }

    public void tick() {
        for (WrappedGoal w : new ArrayList<>(availableGoals)) {
            if (w.m_7620_() && !w.m_8045_()) stop(w);
        }
        List<WrappedGoal> byPriority = new ArrayList<>(availableGoals);
        // Goals are tried in priority order here; the game keeps insertion order and compares
        // priorities only when a goal would take a flag another goal holds.
        byPriority.sort((a, b) -> Integer.compare(a.m_26012_(), b.m_26012_()));
        for (WrappedGoal w : byPriority) {
            if (w.m_7620_() || !flagsFreeFor(w) || !w.m_8036_()) continue;
            for (Goal.Flag flag : w.m_7684_()) {
                WrappedGoal holder = lockedFlags.get(flag);
                if (holder != null) stop(holder);
                lockedFlags.put(flag, w);
            }
            w.m_8056_();
        }
        for (WrappedGoal w : new ArrayList<>(availableGoals)) {
            if (w.m_7620_()) w.m_8037_();
        }
    }

    private boolean flagsFreeFor(WrappedGoal w) {
        for (Goal.Flag flag : w.m_7684_()) {
            WrappedGoal holder = lockedFlags.get(flag);
            if (holder != null && !holder.m_26002_(w)) return false;
        }
        return true;
    }

    private void stop(WrappedGoal w) {
        w.m_8041_();
        lockedFlags.values().removeIf(holder -> holder == w);
    }
}
