// Stand-in for Minecraft's server: a 20 TPS tick loop with tick times, the overworld, the player
// list, tasks handed to the server thread, and the Fabric API events where Fabric fires them.
package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MinecraftServer {
    protected static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50L);

    private final long[] tickTimesNanos = new long[100];
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final PlayerList playerList = new PlayerList(this);
    private final ServerLevel overworld = new ServerLevel(this);
    private volatile boolean running = true;
    private int tickCount;

    protected abstract boolean initServer();

    public void runServer() {
        try {
            long started = System.nanoTime();
            ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
            if (!initServer()) {
                return;
            }
            LOGGER.info("Done ({}s)! For help, type \"help\"",
                    String.format("%.3f", (System.nanoTime() - started) / 1.0E9D));
            ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
            long nextTick = System.nanoTime();
            while (running) {
                tickServer();
                nextTick += TICK_NANOS;
                long wait = nextTick - System.nanoTime();
                if (wait > 0L) {
                    LockSupport.parkNanos(wait);
                } else {
                    // A late tick restarts the schedule from now, with no catch-up and no warning.
                    // Minecraft logs that it can't keep up when it falls far behind.
                    nextTick = System.nanoTime();
                }
            }
        } catch (RuntimeException e) {
            LOGGER.error("Encountered an unexpected exception", e);
        } finally {
            stopServer();
        }
    }

    public void tickServer() {
        long started = System.nanoTime();
        ++tickCount;
        tickChildren();
        tickTimesNanos[tickCount % tickTimesNanos.length] = System.nanoTime() - started;
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    protected void tickChildren() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        overworld.tick();
    }

    /**
     * This only logs and fires SERVER_STOPPING; it does not save worlds or disconnect players as
     * Minecraft does.
     */
    public void stopServer() {
        LOGGER.info("Stopping server");
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        LOGGER.info("Saving worlds");
    }

    /**
     * waitForShutdown is ignored: this only clears the running flag and returns at once.
     * Minecraft, given true, also waits for the server thread to finish.
     */
    public void halt(boolean waitForShutdown) {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** Runs the task on the server thread at the start of the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public long[] getTickTimesNanos() {
        return tickTimesNanos;
    }

    public int getTickCount() {
        return tickCount;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public String getServerVersion() {
        // The version is fixed here, while Minecraft reports its own game version.
        return "26.1.2";
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this);
    }

    public void sendSystemMessage(Component message) {
        LOGGER.info("{}", message.getString());
    }

    public void logChatMessage(Component content, ChatType.Bound chatType, String tag) {
        String text = chatType.decorate(content).getString();
        if (tag != null) {
            LOGGER.info("[{}] {}", tag, text);
        } else {
            LOGGER.info("{}", text);
        }
    }
}
