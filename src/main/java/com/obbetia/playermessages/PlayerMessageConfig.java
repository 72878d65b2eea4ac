package com.obbetia.playermessages;

import com.obbetia.config.FeatureConfigFile;
import com.obbetia.config.ObbeTiaFeatureConfigPaths;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The player-messages section of the shared feature file. The templates take %player% and %uuid%;
 * they are written quoted and read with one pair of quotes removed.
 */
public final class PlayerMessageConfig {
    public boolean enabled = true;
    public boolean joinMessageEnabled = true;
    public boolean leaveMessageEnabled = true;
    public String joinMessage = "%player% joined the game";
    public String leaveMessage = "%player% left the game";
    private String loadSummary = "defaults in memory";

    public static PlayerMessageConfig loadOrCreate() {
        return loadOrCreate(ObbeTiaFeatureConfigPaths.sharedPath());
    }

    static PlayerMessageConfig loadOrCreate(Path path) {
        PlayerMessageConfig config = new PlayerMessageConfig();
        config.loadSummary = FeatureConfigFile.load(path, "player-messages", "# ObbeTia join and leave messages config",
            config::read, config::render);
        return config;
    }

    public String loadSummary() {
        return this.loadSummary;
    }

    private void read(Map<String, String> values) {
        this.enabled = FeatureConfigFile.parseBoolean(values.get("enabled"), this.enabled);
        this.joinMessageEnabled = FeatureConfigFile.parseBoolean(values.get("join-message-enabled"), this.joinMessageEnabled);
        this.leaveMessageEnabled = FeatureConfigFile.parseBoolean(values.get("leave-message-enabled"), this.leaveMessageEnabled);
        this.joinMessage = FeatureConfigFile.parseText(values.get("join-message"), this.joinMessage);
        this.leaveMessage = FeatureConfigFile.parseText(values.get("leave-message"), this.leaveMessage);
    }

    private Map<String, String> render() {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("enabled", String.valueOf(this.enabled));
        values.put("join-message-enabled", String.valueOf(this.joinMessageEnabled));
        values.put("leave-message-enabled", String.valueOf(this.leaveMessageEnabled));
        values.put("join-message", FeatureConfigFile.quote(this.joinMessage));
        values.put("leave-message", FeatureConfigFile.quote(this.leaveMessage));
        return values;
    }
}
