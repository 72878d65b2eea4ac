/*
 * Holds one instance of each server-side service and forwards the server lifecycle to them.
 * initialize runs first, binding the platform and loading the compatibility config once.
 * onServerStarting then uses that config to decide whether PaperLikeConsole takes over the
 * terminal or the vanilla console input is kept. onServerStarted records the dedicated server,
 * reloads each feature's config, starts an update check and logs every service's summary.
 * onServerTick and the player hooks feed the services while the server runs, and onServerStopping
 * stops the console and clears the server reference and the deferred console thread.
 */
package com.obbetia;

import com.obbetia.compat.MinecraftCompat;
import com.obbetia.flightguard.FlightGuardService;
import com.obbetia.platform.ModPlatform;
import com.obbetia.platform.PlatformHelper;
import com.obbetia.playermessages.PlayerMessageService;
import com.obbetia.sleepacceleration.SleepAccelerationService;
import com.obbetia.update.ModrinthUpdateChecker;
import com.obbetia.velocity.VelocityBridgeService;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared entry point for the dedicated-server implementation.
 */
public final class ObbeTiaMod {
    public static final Logger LOGGER = LoggerFactory.getLogger("obbetia");
    private static final String AUTHOR = "";
    private static final PaperLikeConsole CONSOLE = new PaperLikeConsole();
    private static final FlightGuardService FLIGHT_GUARD = new FlightGuardService();
    private static final PlayerMessageService PLAYER_MESSAGES = new PlayerMessageService();
    private static final SleepAccelerationService SLEEP_ACCELERATION = new SleepAccelerationService();
    private static final TickMetricsService TICK_METRICS = new TickMetricsService();
    private static final VelocityBridgeService VELOCITY_BRIDGE = new VelocityBridgeService();
    private static final McdrCompatibilityService MCDR_COMPATIBILITY = new McdrCompatibilityService();
    /**
     * Set once the deferred vanilla console thread has been claimed for starting, so that thread
     * is started at most once per deferral.
     */
    private static final AtomicBoolean VANILLA_CONSOLE_FALLBACK_STARTED = new AtomicBoolean(false);
    /**
     * Set in onServerStarted and cleared in onServerStopping. It is null before startup finishes,
     * after shutdown begins, and for non-dedicated servers.
     */
    private static volatile DedicatedServer currentServer;
    /**
     * Holds the console thread handed over by deferVanillaConsoleThread until it is started or the
     * server stops.
     */
    private static volatile Thread deferredVanillaConsoleThread;
    private static volatile boolean initialized;

    private ObbeTiaMod() {
    }

    /**
     * Returns the service that records TPS and MSPT.
     */
    public static TickMetricsService tickMetrics() {
        return TICK_METRICS;
    }

    /**
     * Returns the flight guard service.
     */
    public static FlightGuardService flightGuard() {
        return FLIGHT_GUARD;
    }

    /**
     * Returns the service that owns Meow's player join/leave messages.
     */
    public static PlayerMessageService playerMessages() {
        return PLAYER_MESSAGES;
    }

    /**
     * Returns the sleep acceleration service.
     */
    public static SleepAccelerationService sleepAcceleration() {
        return SLEEP_ACCELERATION;
    }

    /**
     * Returns the Velocity bridge service.
     */
    public static VelocityBridgeService velocityBridge() {
        return VELOCITY_BRIDGE;
    }

    /**
     * Returns null outside the span between onServerStarted and onServerStopping.
     */
    public static DedicatedServer currentServer() {
        return currentServer;
    }

    /**
     * Returns the MCDR compatibility service that detects hosts and exposes
     * stdout behavior to startup/reload code.
     */
    public static McdrCompatibilityService mcdrCompatibility() {
        return MCDR_COMPATIBILITY;
    }

    public static boolean shouldPreserveStdout() {
        return MCDR_COMPATIBILITY.preserveStdout();
    }

    public static boolean shouldPreserveVanillaConsoleInput() {
        return MCDR_COMPATIBILITY.preserveVanillaConsoleInput();
    }

    public static boolean shouldPreserveChatLog() {
        return MCDR_COMPATIBILITY.preserveChatLog();
    }

    public static boolean shouldPreserveJoinLeaveLog() {
        return MCDR_COMPATIBILITY.preserveJoinLeaveLog();
    }

    /**
     * Keeps Minecraft's vanilla console thread so it can be started if
     * {@link PaperLikeConsole} cannot take over the terminal.
     *
     * <p>Calling {@link #activateVanillaConsoleFallback(Throwable)} starts that
     * thread once.</p>
     */
    public static void deferVanillaConsoleThread(Thread thread) {
        // A null thread is ignored and leaves any previously deferred thread in place.
        if (thread == null) {
            return;
        }
        deferredVanillaConsoleThread = thread;
        // Clears the started flag so the newly deferred thread can be started by the next fallback
        // activation.
        VANILLA_CONSOLE_FALLBACK_STARTED.set(false);
    }

    /**
     * Starts the preserved vanilla console thread, at most once.
     *
     * @return {@code true} if a vanilla console thread was available and has
     *         now been started (or was already started); {@code false} if there
     *         was nothing to activate or the thread could not be started.
     */
    public static boolean activateVanillaConsoleFallback(Throwable cause) {
        Thread fallbackThread = deferredVanillaConsoleThread;
        // Nothing was deferred and nothing was started earlier, so there is no console to restore;
        // the warning is logged only when a failure cause was passed.
        if (fallbackThread == null && !VANILLA_CONSOLE_FALLBACK_STARTED.get()) {
            if (cause != null) {
                LOGGER.warn("ObbeTia terminal control is unavailable and no vanilla console thread was preserved.");
                LOGGER.debug("ObbeTia terminal init failure details", cause);
            }
            return false;
        }

        // Only the first caller wins the flag. Later calls, including calls after the thread
        // reference was cleared, return true without starting anything.
        if (!VANILLA_CONSOLE_FALLBACK_STARTED.compareAndSet(false, true)) {
            return true;
        }

        try {
            // Thread.start throws IllegalThreadStateException when the thread has already been
            // started elsewhere; that case is caught below.
            fallbackThread.start();
            // The reference is dropped once the thread has started; the set flag alone keeps later
            // calls returning true.
            deferredVanillaConsoleThread = null;
            LOGGER.warn("ObbeTia terminal control is unavailable; restored vanilla console input.");
            if (cause != null) {
                LOGGER.debug("ObbeTia terminal init failure details", cause);
            }
            return true;
        } catch (IllegalThreadStateException ex) {
            LOGGER.warn("ObbeTia could not restore the preserved vanilla console thread.", ex);
            if (cause != null) {
                LOGGER.debug("ObbeTia terminal init failure details", cause);
            }
            return false;
        }
    }

    public static void printStyledConsoleLog(String threadName, String level, String message) {
        CONSOLE.printStyledLogLine(threadName, level, message);
    }

    public static void printConsoleInfo(String message) {
        CONSOLE.printConsoleLine(message);
    }

    /**
     * Binds the platform and initializes shared services once.
     */
    public static synchronized void initialize(ModPlatform platform) {
        // The platform is bound on every call, before the guard, while the setup below runs only
        // on the first call.
        PlatformHelper.bind(platform);
        if (initialized) {
            return;
        }
        initialized = true;
        // The compatibility config must be loaded here, before onServerStarting, because that hook
        // reads shouldPreserveVanillaConsoleInput.
        MCDR_COMPATIBILITY.reloadConfig();
        LOGGER.info("ObbeTia initialized. Author: {}", AUTHOR);
    }

    public static void onServerStarting(MinecraftServer server) {
        if (server instanceof DedicatedServer dedicatedServer) {
            // When vanilla input is preserved, the custom console is not started at all and the
            // reason is logged instead. Non-dedicated servers skip both.
            if (!shouldPreserveVanillaConsoleInput()) {
                CONSOLE.start(dedicatedServer);
            } else {
                LOGGER.warn("ObbeTia is preserving vanilla console input because {}.",
                        MCDR_COMPATIBILITY.consoleInputPreservationReason());
            }
        }
        LOGGER.info("ObbeTia terminal is preparing at SERVER_STARTING.");
    }

    public static void onServerStarted(MinecraftServer server) {
        if (server instanceof DedicatedServer dedicatedServer) {
            // The server is stored and attached before the services below reload, so
            // currentServer() already returns it during those reloads.
            currentServer = dedicatedServer;
            CONSOLE.attachServer(dedicatedServer);
        }
        FLIGHT_GUARD.reloadConfig();
        PLAYER_MESSAGES.reloadConfig();
        SLEEP_ACCELERATION.reloadConfig();
        VELOCITY_BRIDGE.reloadAndApply();
        ModrinthUpdateChecker.checkAsync();
        // These summaries are logged after every reload above, so they describe the configs just
        // loaded.
        LOGGER.info("Meow MCDR compatibility config source: {}", MCDR_COMPATIBILITY.configLoadSummary());
        LOGGER.info("Meow MCDR compatibility: {}", MCDR_COMPATIBILITY.describeConfig());
        LOGGER.info("Meow MCDR compatibility detection: {}", MCDR_COMPATIBILITY.detectionSummary());
        LOGGER.info("ObbeTia startup complete. Author: {}", AUTHOR);
        LOGGER.info("Meow Flight Guard config source: {}", FLIGHT_GUARD.configLoadSummary());
        LOGGER.info("Meow Flight Guard enabled: {}", FLIGHT_GUARD.describeConfig());
        LOGGER.info("Meow Player Messages config source: {}", PLAYER_MESSAGES.configLoadSummary());
        LOGGER.info("Meow Player Messages enabled: {}", PLAYER_MESSAGES.describeConfig());
        LOGGER.info("Meow Sleep Skip config source: {}", SLEEP_ACCELERATION.configLoadSummary());
        LOGGER.info("Meow Sleep Skip enabled: {}", SLEEP_ACCELERATION.describeConfig());
        LOGGER.info("Meow Velocity bridge: {}", VELOCITY_BRIDGE.statusSummary());
        // The dashboard needs a dedicated server, while the alert panel is printed for any server.
        if (server instanceof DedicatedServer dedicatedServer) {
            CONSOLE.printStartupDashboard(dedicatedServer);
        }
        CONSOLE.printAlertPanel();
    }

    /**
     * Clearing the deferred thread and the started flag keeps a thread from this run from being
     * started by a fallback after shutdown.
     */
    public static void onServerStopping(MinecraftServer server) {
        CONSOLE.stop();
        currentServer = null;
        deferredVanillaConsoleThread = null;
        VANILLA_CONSOLE_FALLBACK_STARTED.set(false);
    }

    /**
     * Flight guard and sleep skip run only on a dedicated server, while tick metrics are recorded
     * for any server.
     */
    public static void onServerTick(MinecraftServer server) {
        if (server instanceof DedicatedServer dedicatedServer) {
            FLIGHT_GUARD.onServerTick(dedicatedServer);
            SLEEP_ACCELERATION.onServerTick(dedicatedServer);
        }
        TICK_METRICS.recordTick(server);
    }

    /**
     * Clears runtime-only player state as soon as the player disconnects.
     */
    public static void onPlayerDisconnect(ServerPlayer player) {
        FLIGHT_GUARD.onPlayerDisconnect(player);
    }

    /**
     * Notifies the flight guard and, for admins, checks for or reminds about updates.
     */
    public static void onPlayerJoin(ServerPlayer player) {
        FLIGHT_GUARD.onPlayerJoin(player);
        // Requires command permission level 4. checkAsyncForAdminJoin reports whether it began a
        // check. If it did not, and an update is already known with a reminder ready, the reminder
        // is sent directly so the admin is still told.
        if (isAdminLike(player)) {
            boolean started = ModrinthUpdateChecker.checkAsyncForAdminJoin(player);
            if (!started && ModrinthUpdateChecker.hasUpdateAvailable() && ModrinthUpdateChecker.hasAdminJoinReminder()) {
                ModrinthUpdateChecker.sendAdminJoinReminder(player);
            }
        }
    }

    private static boolean isAdminLike(ServerPlayer player) {
        return MinecraftCompat.hasCommandPermission(player, 4);
    }

    /**
     * Public form of the same level-4 permission check, for callers outside this class.
     */
    public static boolean isAdminLikePlayer(ServerPlayer player) {
        return isAdminLike(player);
    }
}
