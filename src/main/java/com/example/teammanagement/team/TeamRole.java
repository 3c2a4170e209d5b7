/*
 * Team roles, each with the lower-case tag stored in NBT. fromString matches tags ignoring case
 * and gives MEMBER for unknown or null input.
 */
package com.example.teammanagement.team;

public enum TeamRole {
    LEADER("leader"),
    EDGE("edge"),
    MEMBER("member");

    /** Value written to the tm_role / sat:role NBT tags. */
    public final String tag;

    TeamRole(String tag) {
        this.tag = tag;
    }

    public static TeamRole fromString(String s) {
        for (TeamRole r : values()) {
            if (r.tag.equalsIgnoreCase(s)) return r;
        }
        return MEMBER;
    }
}
