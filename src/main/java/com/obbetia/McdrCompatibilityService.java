/*
 * Decides whether the mod runs in compatibility mode for an external server wrapper or control
 * panel, combining a loaded config with host detection. reloadConfig loads the config and then
 * runs detectEnvironment. That method probes system properties, environment variables and process
 * command lines in a fixed order, stops at the first source whose text names a known host and
 * records that source in detectionSummary. Each preserve* query combines the current config flags
 * with the detected host; until reloadConfig runs, the queries see a default config and no host.
 * The fields are volatile, so a reload on one thread is visible to queries from others.
 */
package com.obbetia;

import com.obbetia.config.McdrCompatibilityConfig;

import java.util.Locale;
import java.util.Optional;

/**
 * Detects third-party server/panel hosts and coordinates Meow's mod-wide
 * compatibility mode.
 */
public final class McdrCompatibilityService {
    /**
     * Each host carries a flag saying whether, when found by auto-detection, the vanilla console
     * input should be kept. NONE and MCDR carry false, and the panel hosts carry true.
     */
    enum CompatibilityHost {
        NONE("none", false),
        MCDR("MCDReforged", false),
        MCSMANAGER("MCSManager", true),
        PTERODACTYL("Pterodactyl/Wings", true),
        MULTICRAFT("Multicraft", true),
        AMP("", true);

        private final String displayName;
        private final boolean preserveVanillaConsoleInput;

        CompatibilityHost(String displayName, boolean preserveVanillaConsoleInput) {
            this.displayName = displayName;
            this.preserveVanillaConsoleInput = preserveVanillaConsoleInput;
        }

        String displayName() {
            return displayName;
        }

        boolean preserveVanillaConsoleInput() {
            return preserveVanillaConsoleInput;
        }
    }

    private volatile McdrCompatibilityConfig config = new McdrCompatibilityConfig();
    private volatile CompatibilityHost detectedHost = CompatibilityHost.NONE;
    private volatile String detectionSummary = "not checked yet";

    /**
     * Each call replaces both the config and the detected host; detection is rerun every time
     * rather than cached.
     */
    public void reloadConfig() {
        this.config = McdrCompatibilityConfig.loadOrCreate();
        this.detectedHost = detectEnvironment();
    }

    public String configLoadSummary() {
        return config.loadSummary();
    }

    public String describeConfig() {
        return config.describeConfig();
    }

    public String detectionSummary() {
        return detectionSummary;
    }

    /**
     * Compatibility is on when the config forces it, or when auto-detect is enabled and any host,
     * MCDR included, was found.
     */
    public boolean isCompatibilityActive() {
        return config.enabled || (config.autoDetect && detectedHost != CompatibilityHost.NONE);
    }

    public boolean preserveStdout() {
        return isCompatibilityActive() && config.preserveStdout;
    }

    /**
     * Unlike isCompatibilityActive, detection only counts here when the detected host itself asks
     * for it. With auto-detect on and no forced enable, finding MCDR returns false while finding
     * MCSManager returns true. The config flag gates every case.
     */
    public boolean preserveVanillaConsoleInput() {
        if (!config.preserveVanillaConsoleInput) {
            return false;
        }
        if (config.enabled) {
            return true;
        }

        return config.autoDetect && detectedHost.preserveVanillaConsoleInput();
    }

    public boolean preserveChatLog() {
        return isCompatibilityActive() && config.preserveChatLog;
    }

    public boolean preserveJoinLeaveLog() {
        return isCompatibilityActive() && config.preserveJoinLeaveLog;
    }

    /**
     * Walks the same checks in the same order as preserveVanillaConsoleInput, so the reason
     * matches that method's answer; the two must be changed together.
     */
    public String consoleInputPreservationReason() {
        if (!config.preserveVanillaConsoleInput) {
            return "preserve-vanilla-console-input=false";
        }
        if (config.enabled) {
            return "mcdr-compatibility.enabled=true and preserve-vanilla-console-input=true";
        }
        if (config.autoDetect && detectedHost.preserveVanillaConsoleInput()) {
            return "auto-detected compatibility host " + detectedHost.displayName();
        }
        return "no compatibility host requires vanilla console preservation";
    }

    /**
     * The first match wins and sets detectionSummary, so a host named in the system property
     * overrides anything found in the environment or in command lines.
     */
    private CompatibilityHost detectEnvironment() {
        CompatibilityHost match = detectKnownHost(System.getProperty("obbetia.compatibility.host", ""));
        if (match != CompatibilityHost.NONE) {
            detectionSummary = "detected " + match.displayName() + " from system property obbetia.compatibility.host";
            return match;
        }

        match = detectKnownHost(System.getenv("MCDREFORGED_HOST"));
        if (match != CompatibilityHost.NONE) {
            detectionSummary = "detected " + match.displayName() + " from env MCDREFORGED_HOST";
            return match;
        }

        match = detectKnownHost(System.getenv(""));
        if (match != CompatibilityHost.NONE) {
            detectionSummary = "detected " + match.displayName() + " from env MCDR_HOST";
            return match;
        }

        match = detectKnownHost(System.getenv("MCSMANAGER_HOST"));
        if (match != CompatibilityHost.NONE) {
            detectionSummary = "detected " + match.displayName() + " from env MCSMANAGER_HOST";
            return match;
        }

        match = detectKnownHost(System.getenv("MCSMANAGER_DAEMON"));
        if (match != CompatibilityHost.NONE) {
            detectionSummary = "detected " + match.displayName() + " from env MCSMANAGER_DAEMON";
            return match;
        }

        // The empty default makes a missing property map to NONE.
        match = detectKnownHost(System.getProperty("sun.java.command", ""));
        if (match != CompatibilityHost.NONE) {
            detectionSummary = "detected " + match.displayName() + " from sun.java.command";
            return match;
        }

        match = detectKnownHost(commandLine(ProcessHandle.current()));
        if (match != CompatibilityHost.NONE) {
            detectionSummary = "detected " + match.displayName() + " from current process command line";
            return match;
        }

        // The parent process is checked last; this finds a wrapper that launched the JVM even when
        // the JVM's own command line does not name it.
        Optional<ProcessHandle> parent = ProcessHandle.current().parent();
        if (parent.isPresent()) {
            match = detectKnownHost(commandLine(parent.get()));
            if (match != CompatibilityHost.NONE) {
                detectionSummary = "detected " + match.displayName() + " from parent process command line";
                return match;
            }
        }

        detectionSummary = "no compatibility host detected";
        return CompatibilityHost.NONE;
    }

    /**
     * Returns an empty string when the operating system does not expose the command line, which
     * detectKnownHost turns into NONE.
     */
    private String commandLine(ProcessHandle handle) {
        return handle.info().commandLine().orElse("");
    }

    /**
     * Matching is by case-insensitive substring in a fixed order, so text naming several hosts
     * resolves to the first one checked; for example, "python -m mcdreforged" gives MCDR. Null or
     * blank input gives NONE.
     */
    static CompatibilityHost detectKnownHost(String input) {
        if (input == null || input.isBlank()) {
            return CompatibilityHost.NONE;
        }

        String normalized = input.toLowerCase(Locale.ROOT);
        if (normalized.contains("mcdreforged")) {
            return CompatibilityHost.MCDR;
        }
        if (normalized.contains("mcsmanager")) {
            return CompatibilityHost.MCSMANAGER;
        }
        // Because of the leading space in " wings", "run wings" matches while
        // "/usr/local/bin/wings" alone does not.
        if (normalized.contains("pterodactyl") || normalized.contains(" wings")) {
            return CompatibilityHost.PTERODACTYL;
        }
        if (normalized.contains("multicraft")) {
            return CompatibilityHost.MULTICRAFT;
        }
        if (normalized.contains("cubecoders")) {
            return CompatibilityHost.AMP;
        }
        return CompatibilityHost.NONE;
    }
}
