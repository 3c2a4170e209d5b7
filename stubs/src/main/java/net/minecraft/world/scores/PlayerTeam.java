// Stand-in for Minecraft's PlayerTeam: a scoreboard team with a colour and its entries (the real game provides this class).
package net.minecraft.world.scores;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;

public class PlayerTeam {
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private ChatFormatting color;

    public PlayerTeam(String name) { this.name = name; }

    public String m_5758_() { return name; }
    public void m_83351_(ChatFormatting color) { this.color = color; }
    public ChatFormatting m_7414_() { return color; }
    public void m_83362_(boolean see) {} // nothing is drawn here, so nobody sees invisibles
    public Set<String> m_6809_() { return players; }
}
