/*
 * Collects participant ids by role as they are added: every id goes into ids, and consumers,
 * agents and controllers also go into their own arrays. Each add builds new arrays instead of
 * growing the old ones, and keeps both duplicates and insertion order. parseRole and
 * parseUpperRole turn server role names into roles.
 */
package app.conversation.data.history;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The participants of a conversation or dialog: all their ids, and the ids of each role.
 */
public class Participants {

    public enum ParticipantRole {
        CONSUMER,
        AGENT,
        ASSIGNED_AGENT,
        MANAGER,
        READER,
        CONTROLLER;

        /** The role of that server name, ignoring case; null for an unknown one. */
        public static ParticipantRole parseRole(String role) {
            return role == null ? null : parseUpperRole(role.toUpperCase());
        }

        /** The role of an upper-case server name; an assigned agent counts as AGENT. */
        public static ParticipantRole parseUpperRole(String role) {
            // Checked before the loop, so this method never returns ASSIGNED_AGENT. The comparison
            // is case-sensitive, so "agent" gives null here.
            if ("ASSIGNED_AGENT".equals(role)) {
                return AGENT;
            }
            for (ParticipantRole value : values()) {
                if (value.name().equals(role)) {
                    return value;
                }
            }
            return null;
        }
    }

    public String[] ids = new String[0];
    public String[] consumerIds = new String[0];
    public String[] agentIds = new String[0];
    public String[] controllerIds = new String[0];

    public String[] getParticipantIds() {
        return ids;
    }

    public void addParticipants(String[] newIds, ParticipantRole role) {
        addParticipantList(new ArrayList<>(Arrays.asList(newIds)), role);
    }

    public void addParticipantList(ArrayList<String> newIds, ParticipantRole role) {
        // ids grows for every role, including MANAGER and READER, which fall to the default branch
        // and get no array of their own.
        ids = concat(ids, newIds);
        switch (role) {
            case CONSUMER:
                consumerIds = concat(consumerIds, newIds);
                break;
            case AGENT:
            case ASSIGNED_AGENT:
                agentIds = concat(agentIds, newIds);
                break;
            case CONTROLLER:
                controllerIds = concat(controllerIds, newIds);
                break;
            default:
                break;
        }
    }

    /**
     * Returns a new array holding first's items and then second's; neither input is changed.
     */
    private static String[] concat(String[] first, List<String> second) {
        List<String> all = new ArrayList<>(Arrays.asList(first));
        all.addAll(second);
        return all.toArray(new String[0]);
    }

    @Override
    public String toString() {
        // Neither ids nor the MANAGER and READER ids appear in the text.
        return "{consumers: " + Arrays.toString(consumerIds) + ", agents: " + Arrays.toString(agentIds)
                + ", controllers: " + Arrays.toString(controllerIds) + "}";
    }
}
