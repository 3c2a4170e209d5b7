// Stand-in for Minecraft's Scoreboard: teams and which entry belongs to which (the real game provides this class).
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new HashMap<>();
    private final Map<String, PlayerTeam> teamsByEntry = new HashMap<>();

    public PlayerTeam m_83489_(String name) { return teams.get(name); }

    public PlayerTeam m_83492_(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam team = new PlayerTeam(name);
        teams.put(name, team);
        return team;
    }

    public PlayerTeam m_83500_(String entry) { return teamsByEntry.get(entry); }

    public boolean m_6546_(String entry, PlayerTeam team) {
        PlayerTeam current = teamsByEntry.get(entry);
        if (current != null) m_6519_(entry, current);
        teamsByEntry.put(entry, team);
        return team.m_6809_().add(entry);
    }

    public void m_6519_(String entry, PlayerTeam team) {
        if (teamsByEntry.get(entry) != team) throw new IllegalStateException("Entry '" + entry + "' is not on team '" + team.m_5758_() + "'.");
        teamsByEntry.remove(entry);
        team.m_6809_().remove(entry);
    }
}
