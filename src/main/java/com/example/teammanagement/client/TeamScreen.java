/*
 * Shows the team state the server last synced. Each team gets a header row with a rename box and
 * button, and each member gets a row with health and a role button. Opening the screen sends one
 * state request. S2CSyncTeamState stores the answer in its static clientState and calls
 * onStateSynced, which rebuilds the open screen from that data. Buttons only send requests, so a
 * rename or role change shows once a newer state is synced.
 */
package com.example.teammanagement.client;

import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.network.msg.C2SChangeRole;
import com.example.teammanagement.network.msg.C2SRenameTeam;
import com.example.teammanagement.network.msg.C2SRequestTeamState;
import com.example.teammanagement.network.msg.S2CSyncTeamState;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Team screen (/team gui): shows the last synced team state, renames teams and cycles member roles.
 * Rights are checked by the server (rename: ops, role: ops and the team's leader).
 */
public class TeamScreen extends Screen {
    private static final int PADDING = 10;
    private static final int ROW_HEIGHT = 22;
    private static final int NAME_BOX_X = 110;
    private static final int BUTTON_X = 215;
    private static final int BUTTON_WIDTH = 60;

    /**
     * Kept across rebuilds so the rebuild that a sync triggers does not send a second request;
     * without it, each answer would prompt a new request in a loop.
     */
    private boolean requested = false;
    /**
     * Text lines drawn by render; cleared and refilled on every build so that rows from an older
     * state do not linger.
     */
    private final List<Label> labels = new ArrayList<>();

    public TeamScreen() {
        super(Component.m_237113_("Teams"));
    }

    /** Called when a new team state arrived: rebuilds the screen if it is open. */
    public static void onStateSynced() {
        if (Minecraft.m_91087_().f_91080_ instanceof TeamScreen screen) {
            screen.m_232761_();
        }
    }

    @Override
    protected void m_7856_() {
        // Ask the server once; its answer (S2CSyncTeamState) rebuilds the screen
        if (!requested) {
            requested = true;
            NetworkHandler.sendToServer(new C2SRequestTeamState());
        }
        labels.clear();
        // The first row starts at y 24, below the title drawn at y 10.
        int y = PADDING + 14;
        // Until any state has been synced, clientState is an empty list, so only the Done button
        // appears.
        for (TeamManager.TeamSnapshot team : S2CSyncTeamState.clientState.teams) {
            int teamId = team.id;
            labels.add(new Label("#" + teamId + " " + team.name, PADDING, y + 6, 0xFFFFFFFF));
            EditBox nameBox = m_142416_(new EditBox(f_96547_, PADDING + NAME_BOX_X, y, 100, 20, Component.m_237113_("Team name")));
            nameBox.m_94199_(32);
            nameBox.m_94144_(team.name);
            // The box's text is read when the button is pressed, not when it is built, so whatever
            // was typed is sent.
            m_142416_(Button.m_253074_(Component.m_237113_("Rename"),
                    b -> NetworkHandler.sendToServer(new C2SRenameTeam(teamId, nameBox.m_94155_())))
                    .m_252987_(PADDING + BUTTON_X, y, BUTTON_WIDTH, 20).m_253136_());
            // Rows are 22 pixels apart, leaving a 2-pixel gap under each 20-pixel widget.
            y += ROW_HEIGHT;

            for (TeamManager.MemberInfo member : team.members) {
                // HP is rounded up, so 7.2 of 20.0 shows as "8/20 HP".
                labels.add(new Label(member.name + "  " + (int) Math.ceil(member.hp) + "/" + (int) Math.ceil(member.maxHp) + " HP",
                        PADDING + 10, y + 6, 0xFFFFFFFF));
                // The button shows the member's role; pressing it asks for the next one
                m_142416_(Button.m_253074_(Component.m_237113_(member.role.name()),
                        b -> NetworkHandler.sendToServer(new C2SChangeRole(member.uuid, teamId, nextRole(member.role))))
                        .m_252987_(PADDING + BUTTON_X, y, BUTTON_WIDTH, 20).m_253136_());
                y += ROW_HEIGHT;
            }
        }
        m_142416_(Button.m_253074_(Component.m_237113_("Done"), b -> m_7379_())
                .m_252987_(PADDING, y + 4, BUTTON_WIDTH, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Background first, then the title and labels, then super draws the widgets on top.
        m_280273_(guiGraphics);
        guiGraphics.m_280056_(f_96547_, "Teams", PADDING, PADDING, 0xFFFFFFFF, true);
        for (Label label : labels) {
            guiGraphics.m_280056_(f_96547_, label.text, label.x, label.y, label.color, false);
        }
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Cycles LEADER to EDGE to MEMBER and back to LEADER; with only three roles, the default
     * branch covers MEMBER alone.
     */
    private static TeamRole nextRole(TeamRole role) {
        return switch (role) {
            case LEADER -> TeamRole.EDGE;
            case EDGE -> TeamRole.MEMBER;
            default -> TeamRole.LEADER;
        };
    }

    private record Label(String text, int x, int y, int color) {}
}
