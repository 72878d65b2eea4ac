// Stand-in for Fabric Loader's dedicated server launcher (no registry serves Fabric Loader here).
package standin.fabric;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.DedicatedServerModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.service.MixinService;

/**
 * Starts the server the way Fabric does: reads the mods in mods/, applies their mixins in a game
 * class loader, calls their server entrypoints, then runs net.minecraft.server.Main. Game and mod
 * classes are named by string only, so none of them loads outside the game loader.
 */
public final class Launcher {
    static final Logger LOG = LoggerFactory.getLogger("FabricLoader");

    private Launcher() {
    }

    public static void main(String[] args) {
        try {
            launch(args);
        } catch (Fatal alreadyReported) {
            // Logged, and the process is exiting; this thread just returns.
        }
    }

    private static void launch(String[] args) {
        StandinLoader loader = StandinLoader.INSTANCE;
        List<StandinLoader.Mod> jarMods = new ArrayList<>();
        // Only top-level jars in mods/ are read; Fabric Loader also loads jars nested in mods,
        // resolves dependencies and refuses to start when one is missing, none of which happens
        // here.
        for (Path jar : modJars(loader.getGameDir().resolve("mods"))) {
            try {
                StandinLoader.Mod mod = readMod(jar);
                if (mod != null) {
                    loader.add(mod);
                    jarMods.add(mod);
                }
            } catch (Exception e) {
                throw fatal("Could not load mod " + jar.getFileName(), e);
            }
        }
        LOG.info("Loading {} mods: {}", loader.mods().size(),
                loader.mods().stream().map(m -> m.id() + " " + m.version()).collect(Collectors.joining(", ")));

        URL[] urls = jarMods.stream().map(m -> toUrl(m.jar())).toArray(URL[]::new);
        GameClassLoader game = new GameClassLoader(urls, Launcher.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(game);
        StandinMixinService.gameLoader = game;

        // Mixin: configs, server side, default phase, then the one transformer.
        try {
            MixinBootstrap.init();
            Mixins.registerErrorHandlerClass(StandinMixinService.FailHard.class.getName());
            for (StandinLoader.Mod mod : jarMods) {
                for (String config : mod.mixinConfigs()) {
                    if (game.getResource(config) == null) {
                        throw new IllegalStateException("Mixin config " + config + " of mod " + mod.id() + " is not in its jar");
                    }
                    Mixins.addConfiguration(config);
                    Config added = Mixins.getConfigs().stream().filter(c -> c.getName().equals(config)).findFirst()
                            .orElseThrow(() -> new IllegalStateException("Mixin could not read config " + config));
                    added.getConfig().decorate(FabricUtil.KEY_MOD_ID, mod.id()); // names the mod in Mixin's errors
                }
            }
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.SERVER);
            StandinMixinService service = (StandinMixinService) MixinService.getService();
            service.gotoDefaultPhase();
            game.transformer = service.createTransformer();
        } catch (Throwable t) {
            throw fatal("Mixin setup failed", t);
        }

        for (StandinLoader.Mod mod : jarMods) {
            // Only "server" entrypoints run here; on a dedicated server Fabric Loader runs every
            // mod's "main" entrypoints before the "server" ones.
            for (String entrypoint : mod.serverEntrypoints()) {
                try {
                    // Each entrypoint is taken as a class with a public no-argument constructor;
                    // Fabric's default adapter also accepts static field and method references,
                    // which this stub does not.
                    Object instance = Class.forName(entrypoint, true, game).getConstructor().newInstance();
                    ((DedicatedServerModInitializer) instance).onInitializeServer();
                } catch (Throwable t) {
                    throw fatal("Server entrypoint " + entrypoint + " of mod " + mod.id() + " failed",
                            t instanceof InvocationTargetException e ? e.getCause() : t);
                }
            }
        }

        try {
            Method main = Class.forName("net.minecraft.server.Main", true, game).getMethod("main", String[].class);
            main.invoke(null, (Object) args);
        } catch (Throwable t) {
            throw fatal("The server failed", t instanceof InvocationTargetException e ? e.getCause() : t);
        }
    }

    private static List<Path> modJars(Path modsDir) {
        if (!Files.isDirectory(modsDir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(modsDir)) {
            return files.filter(p -> p.getFileName().toString().endsWith(".jar")).sorted().toList();
        } catch (IOException e) {
            throw fatal("Cannot list " + modsDir, e);
        }
    }

    /** Reads fabric.mod.json; null (with a warning) when the jar has none. */
    private static StandinLoader.Mod readMod(Path jar) throws IOException {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry entry = zip.getEntry("fabric.mod.json");
            if (entry == null) {
                LOG.warn("Skipping {}: it has no fabric.mod.json", jar.getFileName());
                return null;
            }
            JsonObject json;
            try (Reader reader = new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            }
            List<String> entrypoints = new ArrayList<>();
            JsonObject points = json.getAsJsonObject("entrypoints");
            if (points != null && points.has("server")) {
                for (JsonElement e : points.getAsJsonArray("server")) {
                    // The adapter key of an object entry is ignored and only its value is read, so
                    // every entrypoint goes through the plain class path above.
                    entrypoints.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
                }
            }
            List<String> mixins = new ArrayList<>();
            if (json.has("mixins")) {
                for (JsonElement e : json.getAsJsonArray("mixins")) {
                    if (!e.isJsonObject()) {
                        mixins.add(e.getAsString());
                    } else if (!"client".equals(stringOr(e.getAsJsonObject(), "environment", "*"))) {
                        mixins.add(e.getAsJsonObject().get("config").getAsString());
                    }
                }
            }
            // Fabric Loader checks schemaVersion and the rest of the metadata; this stub reads
            // only id, version, entrypoints and mixins.
            return new StandinLoader.Mod(json.get("id").getAsString(), json.get("version").getAsString(), "fabric",
                    jar.toAbsolutePath(), List.copyOf(entrypoints), List.copyOf(mixins));
        }
    }

    private static String stringOr(JsonObject json, String key, String fallback) {
        return json.has(key) ? json.get(key).getAsString() : fallback;
    }

    private static URL toUrl(Path path) {
        try {
            return path.toUri().toURL();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Logs, starts the exit and returns an exception for the caller to throw. */
    private static Fatal fatal(String message, Throwable cause) {
        LOG.error(message, cause);
        exitSoon();
        return new Fatal();
    }

    /**
     * Exits with status 1 from a fresh thread: the failing thread may be one that a shutdown hook
     * waits for (the server thread), so it must unwind rather than block in System.exit.
     */
    static void exitSoon() {
        new Thread(() -> System.exit(1), "Fatal error exit").start();
    }

    private static final class Fatal extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Fatal() {
            super(null, null, false, false);
        }
    }
}
