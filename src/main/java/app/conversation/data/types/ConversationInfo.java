/*
 * Reads a conversation's survey status from JSON by constant name and keeps it as a ShowState,
 * whose int value is what the database stores. fromValue maps a stored int back, turning unknown
 * ints into NO_VALUE.
 */
package app.conversation.data.types;

import org.json.JSONObject;

/**
 * What a conversation's data says about its satisfaction survey (CSAT).
 */
public class ConversationInfo {

    /** Whether the survey was shown. The database keeps the value; -1 is no value. */
    public enum ShowState {
        NO_VALUE(-1),
        NOT_SHOWN(0),
        SHOWN(1),
        NO_NEED_TO_SHOW(2);

        private final int value;

        ShowState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Example: 1 gives SHOWN, and 5 gives NO_VALUE.
         */
        public static ShowState fromValue(int value) {
            for (ShowState state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
            return NO_VALUE;
        }
    }

    private final ShowState showState;

    /** Reads "csatStatus" (a ShowState name); missing or unknown is NO_VALUE. */
    public ConversationInfo(JSONObject json) {
        ShowState state = ShowState.NO_VALUE;
        for (ShowState candidate : ShowState.values()) {
            // The match is case-sensitive, and a missing key makes optString return an empty
            // string, which matches no name. Names are unique, so at most one candidate matches.
            if (candidate.name().equals(json.optString("csatStatus"))) {
                state = candidate;
            }
        }
        showState = state;
    }

    public ShowState getShowState() {
        return showState;
    }
}
