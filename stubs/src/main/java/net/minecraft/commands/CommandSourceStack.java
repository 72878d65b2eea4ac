// Stand-in for Minecraft's command source: the server console, whose feedback goes to the log.
package net.minecraft.commands;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandSourceStack {
    private static final Logger LOGGER = LoggerFactory.getLogger(CommandSourceStack.class);

    private final MinecraftServer server;

    public CommandSourceStack(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public void sendSuccess(String message) {
        LOGGER.info("{}", message);
    }

    public void sendFailure(String message) {
        LOGGER.warn("{}", message);
    }
}
