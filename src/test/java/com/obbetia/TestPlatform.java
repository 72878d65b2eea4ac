package com.obbetia;

import com.obbetia.platform.LoadedModInfo;
import com.obbetia.platform.LoaderType;
import com.obbetia.platform.ModPlatform;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * A platform over a temporary config folder, with only ObbeTia 1.3.0 and Minecraft 26.1.2 loaded.
 */
public record TestPlatform(Path configDir) implements ModPlatform {
    @Override
    public LoaderType loaderType() {
        return LoaderType.FABRIC;
    }

    @Override
    public Path gameDir() {
        return configDir;
    }

    @Override
    public boolean isModLoaded(String modId) {
        return modVersion(modId).isPresent();
    }

    @Override
    public Optional<String> modVersion(String modId) {
        return modId.equals("obbetia") ? Optional.of("1.3.0") : modId.equals("minecraft") ? Optional.of("26.1.2") : Optional.empty();
    }

    @Override
    public Collection<LoadedModInfo> loadedMods() {
        return List.of();
    }
}
