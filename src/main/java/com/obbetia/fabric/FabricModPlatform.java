package com.obbetia.fabric;

import com.obbetia.platform.LoadedModInfo;
import com.obbetia.platform.LoaderType;
import com.obbetia.platform.ModPlatform;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

/**
 * The platform as Fabric Loader reports it.
 */
final class FabricModPlatform implements ModPlatform {
    @Override
    public LoaderType loaderType() {
        return LoaderType.FABRIC;
    }

    @Override
    public Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    public Path gameDir() {
        return FabricLoader.getInstance().getGameDir();
    }

    @Override
    public boolean isModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override
    public Optional<String> modVersion(String modId) {
        return FabricLoader.getInstance().getModContainer(modId)
                .map(container -> container.getMetadata().getVersion().getFriendlyString());
    }

    @Override
    public Collection<LoadedModInfo> loadedMods() {
        return FabricLoader.getInstance().getAllMods().stream().map(FabricModPlatform::toInfo).toList();
    }

    private static LoadedModInfo toInfo(ModContainer container) {
        List<Path> paths = container.getOrigin().getPaths();
        return new LoadedModInfo(
                container.getMetadata().getId(),
                container.getMetadata().getVersion().getFriendlyString(),
                paths.isEmpty() ? null : paths.get(0),
                !"builtin".equals(container.getMetadata().getType()));
    }
}
