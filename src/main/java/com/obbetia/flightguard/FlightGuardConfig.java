package com.obbetia.flightguard;

import com.obbetia.config.FeatureConfigFile;
import com.obbetia.config.ObbeTiaFeatureConfigPaths;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The flight-guard section of the shared feature file. Speeds are in blocks per tick; grace and
 * air times in ticks. Defaults leave room for vanilla movement: a sprint-jump covers about 0.6
 * blocks a tick, a jump starts at 0.42 up, falling tops out at 3.92 down, and boats on blue ice
 * reach about 4.
 */
public final class FlightGuardConfig {
    public boolean enabled = true;
    public boolean playerEnabled = true;
    public boolean boatEnabled = true;
    /** kick, monitor or rubberband. */
    public String action = "rubberband";
    public int graceTicksAfterJoin = 100;
    public int graceTicksAfterTeleport = 40;
    public int graceTicksAfterDamage = 40;
    public double playerMaxHorizontalSpeed = 0.75D;
    public double playerMaxUpSpeed = 0.6D;
    public double playerMaxDownSpeed = 3.92D;
    public int playerMaxAirTicks = 60;
    /** Each suspicious tick scores 10, so 30 responds on the third one in a row. */
    public int playerViolationThreshold = 30;
    public double boatMaxHorizontalSpeed = 4.0D;
    public double boatMaxUpSpeed = 0.6D;
    public double boatMaxDownSpeed = 3.92D;
    public int boatMaxAirTicks = 40;
    public int boatViolationThreshold = 30;
    private String loadSummary = "defaults in memory";

    public static FlightGuardConfig loadOrCreate() {
        return loadOrCreate(ObbeTiaFeatureConfigPaths.sharedPath());
    }

    static FlightGuardConfig loadOrCreate(Path path) {
        FlightGuardConfig config = new FlightGuardConfig();
        config.loadSummary = FeatureConfigFile.load(path, "flight-guard", "# ObbeTia flight guard config",
            config::read, config::render);
        return config;
    }

    public String loadSummary() {
        return this.loadSummary;
    }

    public String describe() {
        return FeatureConfigFile.describe(render());
    }

    /** Junk, and numbers out of range (negative; a threshold or air limit below 1), keep the previous value. */
    private void read(Map<String, String> values) {
        this.enabled = FeatureConfigFile.parseBoolean(values.get("enabled"), this.enabled);
        this.playerEnabled = FeatureConfigFile.parseBoolean(values.get("player-enabled"), this.playerEnabled);
        this.boatEnabled = FeatureConfigFile.parseBoolean(values.get("boat-enabled"), this.boatEnabled);
        String parsedAction = FeatureConfigFile.parseText(values.get("action"), this.action).trim().toLowerCase(Locale.ROOT);
        if (parsedAction.equals("kick") || parsedAction.equals("monitor") || parsedAction.equals("rubberband")) {
            this.action = parsedAction;
        }
        this.graceTicksAfterJoin = FeatureConfigFile.parseInt(values.get("grace-ticks-after-join"), 0, this.graceTicksAfterJoin);
        this.graceTicksAfterTeleport = FeatureConfigFile.parseInt(values.get("grace-ticks-after-teleport"), 0, this.graceTicksAfterTeleport);
        this.graceTicksAfterDamage = FeatureConfigFile.parseInt(values.get("grace-ticks-after-damage"), 0, this.graceTicksAfterDamage);
        this.playerMaxHorizontalSpeed = FeatureConfigFile.parseDouble(values.get("player-max-horizontal-speed"), this.playerMaxHorizontalSpeed);
        this.playerMaxUpSpeed = FeatureConfigFile.parseDouble(values.get("player-max-up-speed"), this.playerMaxUpSpeed);
        this.playerMaxDownSpeed = FeatureConfigFile.parseDouble(values.get("player-max-down-speed"), this.playerMaxDownSpeed);
        this.playerMaxAirTicks = FeatureConfigFile.parseInt(values.get("player-max-air-ticks"), 1, this.playerMaxAirTicks);
        this.playerViolationThreshold = FeatureConfigFile.parseInt(values.get("player-violation-threshold"), 1, this.playerViolationThreshold);
        this.boatMaxHorizontalSpeed = FeatureConfigFile.parseDouble(values.get("boat-max-horizontal-speed"), this.boatMaxHorizontalSpeed);
        this.boatMaxUpSpeed = FeatureConfigFile.parseDouble(values.get("boat-max-up-speed"), this.boatMaxUpSpeed);
        this.boatMaxDownSpeed = FeatureConfigFile.parseDouble(values.get("boat-max-down-speed"), this.boatMaxDownSpeed);
        this.boatMaxAirTicks = FeatureConfigFile.parseInt(values.get("boat-max-air-ticks"), 1, this.boatMaxAirTicks);
        this.boatViolationThreshold = FeatureConfigFile.parseInt(values.get("boat-violation-threshold"), 1, this.boatViolationThreshold);
    }

    private Map<String, String> render() {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("enabled", String.valueOf(this.enabled));
        values.put("player-enabled", String.valueOf(this.playerEnabled));
        values.put("boat-enabled", String.valueOf(this.boatEnabled));
        values.put("action", this.action);
        values.put("grace-ticks-after-join", String.valueOf(this.graceTicksAfterJoin));
        values.put("grace-ticks-after-teleport", String.valueOf(this.graceTicksAfterTeleport));
        values.put("grace-ticks-after-damage", String.valueOf(this.graceTicksAfterDamage));
        values.put("player-max-horizontal-speed", String.valueOf(this.playerMaxHorizontalSpeed));
        values.put("player-max-up-speed", String.valueOf(this.playerMaxUpSpeed));
        values.put("player-max-down-speed", String.valueOf(this.playerMaxDownSpeed));
        values.put("player-max-air-ticks", String.valueOf(this.playerMaxAirTicks));
        values.put("player-violation-threshold", String.valueOf(this.playerViolationThreshold));
        values.put("boat-max-horizontal-speed", String.valueOf(this.boatMaxHorizontalSpeed));
        values.put("boat-max-up-speed", String.valueOf(this.boatMaxUpSpeed));
        values.put("boat-max-down-speed", String.valueOf(this.boatMaxDownSpeed));
        values.put("boat-max-air-ticks", String.valueOf(this.boatMaxAirTicks));
        values.put("boat-violation-threshold", String.valueOf(this.boatViolationThreshold));
        return values;
    }
}
