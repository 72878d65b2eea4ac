package com.obbetia;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-in server in a scratch folder with the packaged mod jar in its mods/, as the
 * README's start command does, and reads what it prints.
 */
final class StandInServer implements AutoCloseable {
    private final Process process;
    private final Writer input;
    private final List<String> lines = new ArrayList<>();
    private int cursor;

    private StandInServer(Process process) {
        this.process = process;
        this.input = process.outputWriter(StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = process.inputReader(StandardCharsets.UTF_8)) {
                String line;
                while ((line = out.readLine()) != null) {
                    synchronized (lines) {
                        lines.add(line.replaceAll("\u001b\\[[;\\d]*m", ""));
                        lines.notifyAll();
                    }
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts the server in gameDir; the update check asks a closed local port unless jvmArgs say otherwise. */
    static StandInServer start(Path gameDir, String... jvmArgs) throws IOException {
        Path mod = Paths.get(System.getProperty("obbetia.test.mod"));
        Files.createDirectories(gameDir.resolve("mods"));
        Files.copy(mod, gameDir.resolve("mods").resolve(mod.getFileName()));
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dobbetia.modrinth.api=http://127.0.0.1:1"));
        command.addAll(List.of(jvmArgs));
        command.addAll(List.of("-jar", System.getProperty("obbetia.test.host")));
        StandInServer server = new StandInServer(new ProcessBuilder(command).directory(gameDir.toFile()).redirectErrorStream(true).start());
        server.await("ObbeTia startup complete");
        return server;
    }

    void send(String command) throws IOException {
        input.write(command + "\n");
        input.flush();
    }

    /** Waits for a line after the last one awaited that contains text, and returns it. */
    String await(String text) {
        long deadline = System.currentTimeMillis() + 20_000L;
        synchronized (lines) {
            while (true) {
                for (; cursor < lines.size(); cursor++) {
                    if (lines.get(cursor).contains(text)) {
                        return lines.get(cursor++);
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0L || !process.isAlive() && cursor >= lines.size()) {
                    fail("no line with \"" + text + "\" in:\n" + String.join("\n", lines));
                }
                try {
                    lines.wait(Math.max(1L, Math.min(left, 200L)));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    fail(e);
                }
            }
        }
    }

    /** Whether any line so far contains text. */
    boolean printed(String text) {
        synchronized (lines) {
            return lines.stream().anyMatch(line -> line.contains(text));
        }
    }

    /** Sends stop and returns the exit code. */
    int stop() throws IOException, InterruptedException {
        send("stop");
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            fail("the server did not stop:\n" + String.join("\n", lines));
        }
        return process.exitValue();
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
