// Stand-in for Fabric Loader: the FabricLoader instance and its mod records (no registry serves Fabric Loader here).
package standin.fabric;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

/** The loader's view of the game dir and its mods; the builtins are there from the start. */
public final class StandinLoader implements FabricLoader {
    public static final StandinLoader INSTANCE = new StandinLoader(Path.of("").toAbsolutePath());

    private final Path gameDir;
    private final List<Mod> mods = new CopyOnWriteArrayList<>();
    private final Map<String, Mod> byId = new ConcurrentHashMap<>();

    private StandinLoader(Path gameDir) {
        this.gameDir = gameDir;
        add(new Mod("minecraft", "26.1.2", "builtin", null, List.of(), List.of()));
        add(new Mod("java", System.getProperty("java.specification.version"), "builtin", null, List.of(), List.of()));
        add(new Mod("fabricloader", "0.17.3", "builtin", null, List.of(), List.of()));
    }

    void add(Mod mod) {
        if (byId.putIfAbsent(mod.id(), mod) != null) {
            throw new IllegalStateException("Duplicate mod id " + mod.id() + " (" + mod.jar() + ")");
        }
        mods.add(mod);
    }

    List<Mod> mods() {
        return mods;
    }

    @Override
    public Path getConfigDir() {
        Path dir = gameDir.resolve("config");
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create " + dir, e);
        }
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public boolean isModLoaded(String id) {
        return byId.containsKey(id);
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public Collection<ModContainer> getAllMods() {
        return List.copyOf(mods);
    }

    /** One mod: container, metadata and origin at once. jar is null for builtins. */
    record Mod(String id, String version, String type, Path jar, List<String> serverEntrypoints, List<String> mixinConfigs)
            implements ModContainer, ModMetadata, ModOrigin {
        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public ModOrigin getOrigin() {
            return this;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Version getVersion() {
            // Gives the plain string with no parsing, unlike Fabric Loader, which returns a
            // SemanticVersion when the string parses as one.
            return new FriendlyVersion(version);
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public List<Path> getPaths() {
            // A builtin gets an empty list here, while Fabric Loader's ModOrigin throws
            // UnsupportedOperationException from getPaths for an origin that is not a path.
            return jar == null ? List.of() : List.of(jar);
        }
    }

    record FriendlyVersion(String getFriendlyString) implements Version {
        @Override
        public String toString() {
            return getFriendlyString;
        }
    }
}
