// Stand-in for Minecraft's dedicated server: its console thread reads commands from stdin.
package net.minecraft.server.dedicated;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;

public class DedicatedServer extends MinecraftServer {
    private final Queue<ConsoleInput> consoleInput = new ConcurrentLinkedQueue<>();

    @Override
    public boolean initServer() {
        // In this stub, initServer only starts the console reader thread and logs the version;
        // Minecraft's initServer also loads the server properties and binds the network port
        // before it returns true.
        Thread thread = new Thread(() -> {
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                String line;
                while (isRunning() && (line = reader.readLine()) != null) {
                    handleConsoleInput(line, createCommandSourceStack());
                }
            } catch (IOException e) {
                LOGGER.error("Exception handling console input", e);
            }
        }, "Server console handler");
        thread.setDaemon(true);
        thread.start();
        LOGGER.info("Starting minecraft server version {}", getServerVersion());
        return true;
    }

    /** Queues a console command; it runs on the server thread at the next tick. */
    public void handleConsoleInput(String command, CommandSourceStack source) {
        consoleInput.add(new ConsoleInput(command, source));
    }

    public void handleConsoleInputs() {
        ConsoleInput input;
        while ((input = consoleInput.poll()) != null) {
            Commands.performPrefixedCommand(input.source(), input.command());
        }
    }

    @Override
    protected void tickChildren() {
        handleConsoleInputs();
        super.tickChildren();
    }

    private record ConsoleInput(String command, CommandSourceStack source) {
    }
}
