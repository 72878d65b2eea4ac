// Stand-in for Minecraft's GameRules: the rules the jobs read, with vanilla defaults, by name.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GameRules {
    public static final String RULE_DAYLIGHT = "doDaylightCycle";
    public static final String RULE_WEATHER_CYCLE = "doWeatherCycle";
    public static final String RULE_PLAYERS_SLEEPING_PERCENTAGE = "playersSleepingPercentage";

    private final Map<String, String> values = new LinkedHashMap<>(Map.of(
            RULE_DAYLIGHT, "true",
            RULE_WEATHER_CYCLE, "true",
            RULE_PLAYERS_SLEEPING_PERCENTAGE, "100"));

    public boolean getBoolean(String rule) {
        return Boolean.parseBoolean(values.get(rule));
    }

    public int getInt(String rule) {
        return Integer.parseInt(values.get(rule));
    }

    /** Null for an unknown rule. */
    public String get(String rule) {
        return values.get(rule);
    }

    /** Sets a known rule to a value of its type; false when the rule or the value is not valid. */
    public boolean set(String rule, String value) {
        String current = values.get(rule);
        if (current == null) {
            return false;
        }
        boolean isBoolean = current.equals("true") || current.equals("false");
        if (isBoolean ? !value.equals("true") && !value.equals("false") : !value.matches("-?\\d{1,9}")) {
            return false;
        }
        values.put(rule, value);
        return true;
    }
}
