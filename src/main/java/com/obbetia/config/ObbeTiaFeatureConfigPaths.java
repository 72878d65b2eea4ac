package com.obbetia.config;

import com.obbetia.platform.PlatformHelper;

import java.nio.file.Path;

/**
 * Where the feature configs live: one shared file in the config dir, plus the sleep file of
 * older versions, read once for migration.
 */
public final class ObbeTiaFeatureConfigPaths {
    private ObbeTiaFeatureConfigPaths() {
    }

    /** The file VelocityBridgeService writes too. */
    public static Path sharedPath() {
        return PlatformHelper.configDir().resolve("obbetia-features.yml");
    }

    public static Path legacySleepAccelerationPath() {
        return PlatformHelper.configDir().resolve("obbetia-sleep-acceleration.yml");
    }
}
