package net.zalneza.api.models;

import java.util.List;
import java.util.Map;

/**
 * One server message (Gson, snake_case JSON names): localised titles and descriptions keyed by
 * two-letter language, an optional drawable "_im_" + useResourceId, and the buttons.
 */
public class InfoMessage {
    public int id;
    public int firstDisplayAfterLaunches;
    public int maxViewCount;
    public Map<String, String> titles;
    public Map<String, String> descriptions;
    public String useResourceId;
    public List<Action> actions;

    /** label "ok" or "no_thanks"; targetType "app_store" opens the store page of target (a package). */
    public static class Action {
        public String label;
        public String targetType;
        public String target;
    }
}
