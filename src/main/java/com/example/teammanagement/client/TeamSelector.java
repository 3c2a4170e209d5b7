package com.example.teammanagement.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Hält das aktuell ausgewählte Command-Team für den lokalen Spieler.
 * TAB-Taste wechselt durch kontrollierbare Teams: eigenes Team + alliierte Teams
 */
public final class TeamSelector {
    private TeamSelector() {}

    private static List<Integer> controllableTeams = new ArrayList<>();
    private static int currentIndex = 0;
    private static int selectedTeamId = 0; // 0 = kein Team ausgewählt

    /**
     * Aktualisiert die Liste der kontrollierbaren Teams
     * @param teams Liste der Team-IDs die der Spieler dirigieren kann
     */
    public static void updateControllableTeams(List<Integer> teams) {
        controllableTeams = new ArrayList<>(teams);
        
        // If no teams available: Gib 0 zurück
        if (controllableTeams.isEmpty()) {
            currentIndex = 0;
            selectedTeamId = 0;
        } 
        // If current selection still valid: Behalte sie
        else if (selectedTeamId > 0 && controllableTeams.contains(selectedTeamId)) {
            currentIndex = controllableTeams.indexOf(selectedTeamId);
        }
        // Else zurück zum ersten Team wechseln
        else {
            currentIndex = 0;
            selectedTeamId = controllableTeams.get(0);
        }
    }

    /**
     * Wechselt zum nächsten kontrollierbaren Team
     */
    public static void cycleNext() {
        if (controllableTeams.isEmpty()) return;
        
        currentIndex = (currentIndex + 1) % controllableTeams.size();
        selectedTeamId = controllableTeams.get(currentIndex);
    }

    /**
     * Gibt die ID des aktuell ausgewählten Teams zurück
     * @return Team ID oder 0 wenn kein Team ausgewählt
     */
    public static int getSelectedTeamId() {
        return selectedTeamId;
    }

    /**
     * Gibt die Anzahl der verfügbaren Teams zurück
     */
    public static int getTeamCount() {
        return controllableTeams.size();
    }

    /**
     * Gibt den aktuellen Index zurück (für HUD-Anzeige)
     */
    public static int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Setzt den Selector zurück
     */
    public static void reset() {
        controllableTeams.clear();
        currentIndex = 0;
        selectedTeamId = 0;
    }
}
