package com.obbetia.platform;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Objects;

/**
 * Static access to the platform bound at initialization.
 */
public final class PlatformHelper {
    private static volatile ModPlatform platform;

    private PlatformHelper() {
    }

    public static void bind(ModPlatform modPlatform) {
        platform = Objects.requireNonNull(modPlatform, "modPlatform");
    }

    public static boolean isModLoaded(String modId) {
        return platform().isModLoaded(modId);
    }

    public static Path configDir() {
        return platform().configDir();
    }

    public static String modVersion(String modId, String fallback) {
        return platform().modVersion(modId).orElse(fallback);
    }

    public static LoaderType loaderType() {
        return platform().loaderType();
    }

    public static Collection<LoadedModInfo> loadedMods() {
        return platform().loadedMods();
    }

    private static ModPlatform platform() {
        ModPlatform bound = platform;
        if (bound == null) {
            throw new IllegalStateException("ObbeTia platform is not bound yet");
        }
        return bound;
    }
}
