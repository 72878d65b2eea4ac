// Stand-in for Fabric Loader's FabricLoader API (no registry serves Fabric Loader here).
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;

import standin.fabric.StandinLoader;

/** What mods ask the loader: directories and the loaded mods. Filled by standin.fabric.Launcher. */
public interface FabricLoader {
    static FabricLoader getInstance() {
        return StandinLoader.INSTANCE;
    }

    /** The game dir's config folder, created if missing. */
    Path getConfigDir();

    Path getGameDir();

    boolean isModLoaded(String id);

    Optional<ModContainer> getModContainer(String id);

    Collection<ModContainer> getAllMods();
}
