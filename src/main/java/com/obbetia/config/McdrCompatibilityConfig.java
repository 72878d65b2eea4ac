package com.obbetia.config;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The mcdr-compatibility section of the shared feature file. enabled forces compatibility mode;
 * autoDetect turns it on when McdrCompatibilityService detects a known host.
 */
public final class McdrCompatibilityConfig {
    public boolean enabled = false;
    public boolean autoDetect = true;
    public boolean preserveStdout = true;
    public boolean preserveVanillaConsoleInput = true;
    public boolean preserveChatLog = true;
    public boolean preserveJoinLeaveLog = true;
    private String loadSummary = "defaults in memory";

    public static McdrCompatibilityConfig loadOrCreate() {
        return loadOrCreate(ObbeTiaFeatureConfigPaths.sharedPath());
    }

    static McdrCompatibilityConfig loadOrCreate(Path path) {
        McdrCompatibilityConfig config = new McdrCompatibilityConfig();
        config.loadSummary = FeatureConfigFile.load(path, "mcdr-compatibility", "# ObbeTia MCDR compatibility config",
            config::read, config::render);
        return config;
    }

    public String loadSummary() {
        return this.loadSummary;
    }

    public String describeConfig() {
        return FeatureConfigFile.describe(render());
    }

    private void read(Map<String, String> values) {
        this.enabled = FeatureConfigFile.parseBoolean(values.get("enabled"), this.enabled);
        this.autoDetect = FeatureConfigFile.parseBoolean(values.get("auto-detect"), this.autoDetect);
        this.preserveStdout = FeatureConfigFile.parseBoolean(values.get("preserve-stdout"), this.preserveStdout);
        this.preserveVanillaConsoleInput = FeatureConfigFile.parseBoolean(values.get("preserve-vanilla-console-input"), this.preserveVanillaConsoleInput);
        this.preserveChatLog = FeatureConfigFile.parseBoolean(values.get("preserve-chat-log"), this.preserveChatLog);
        this.preserveJoinLeaveLog = FeatureConfigFile.parseBoolean(values.get("preserve-join-leave-log"), this.preserveJoinLeaveLog);
    }

    private Map<String, String> render() {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("enabled", String.valueOf(this.enabled));
        values.put("auto-detect", String.valueOf(this.autoDetect));
        values.put("preserve-stdout", String.valueOf(this.preserveStdout));
        values.put("preserve-vanilla-console-input", String.valueOf(this.preserveVanillaConsoleInput));
        values.put("preserve-chat-log", String.valueOf(this.preserveChatLog));
        values.put("preserve-join-leave-log", String.valueOf(this.preserveJoinLeaveLog));
        return values;
    }
}
