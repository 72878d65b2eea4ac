package com.obbetia;

import com.obbetia.platform.PlatformHelper;
import com.obbetia.velocity.VelocityBridgeService;

import java.io.ByteArrayOutputStream;
import java.io.IOError;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import net.minecraft.server.dedicated.DedicatedServer;

import org.jline.reader.EndOfFileException;
import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.reader.UserInterruptException;
import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;
import org.jline.utils.AttributedStringBuilder;
import org.jline.utils.AttributedStyle;

/**
 * A Paper-like server console on JLine: typed lines go to the server as console commands, while
 * log output is printed above the prompt. {@code tps} and {@code mspt} are answered here from
 * {@link TickMetricsService}.
 */
public final class PaperLikeConsole {
    private static final DateTimeFormatter LOG_TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private volatile DedicatedServer server;
    private volatile Terminal terminal;
    private volatile LineReader reader;
    private volatile Throwable terminalFailure;
    private volatile PrintStream originalOut;
    private volatile PrintStream originalErr;

    /**
     * Takes the terminal and starts reading commands. If the terminal cannot be taken, the cause
     * is kept for {@link #attachServer(DedicatedServer)}.
     */
    public void start(DedicatedServer server) {
        this.server = server;
        try {
            terminal = TerminalBuilder.builder().system(true).build();
            reader = LineReaderBuilder.builder().terminal(terminal).build();
        } catch (IOException | RuntimeException e) {
            terminalFailure = e;
            terminal = null;
            return;
        }
        if (!ObbeTiaMod.shouldPreserveStdout()) {
            originalOut = System.out;
            originalErr = System.err;
            System.setOut(linesAbovePrompt());
            System.setErr(linesAbovePrompt());
        }
        Thread thread = new Thread(this::readCommands, "ObbeTia console");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Called once the server has started; without a terminal, the vanilla console input that
     * was withheld during startup is restored instead.
     */
    public void attachServer(DedicatedServer server) {
        this.server = server;
        if (terminalFailure != null) {
            ObbeTiaMod.activateVanillaConsoleFallback(terminalFailure);
        }
    }

    public void stop() {
        reader = null;
        if (originalOut != null) {
            System.setOut(originalOut);
            System.setErr(originalErr);
        }
        Terminal closing = terminal;
        terminal = null;
        if (closing != null) {
            try {
                closing.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Handles one typed line: {@code tps} and {@code mspt} here, anything else by the server.
     */
    void handleLine(String line) {
        String command = line.strip();
        if (command.isEmpty()) {
            return;
        }
        switch (command.toLowerCase(Locale.ROOT)) {
            case "tps" -> printTps();
            case "mspt" -> printMspt();
            default -> {
                DedicatedServer target = server;
                target.handleConsoleInput(command, target.createCommandSourceStack());
            }
        }
    }

    public void printStartupDashboard(DedicatedServer server) {
        String mods = PlatformHelper.loadedMods().stream()
                .map(mod -> mod.id() + " " + mod.version())
                .collect(Collectors.joining(", "));
        printConsoleLine("================ ObbeTia " + PlatformHelper.modVersion("obbetia", "unknown") + " ================");
        printConsoleLine(" Minecraft " + server.getServerVersion() + " on " + PlatformHelper.loaderType().modrinthLoaderId());
        printConsoleLine(" Mods: " + mods);
        printConsoleLine(" Flight guard: " + onOff(ObbeTiaMod.flightGuard().isEnabled())
                + " | Player messages: " + onOff(ObbeTiaMod.playerMessages().isEnabled())
                + " | Sleep skip: " + onOff(ObbeTiaMod.sleepAcceleration().isEnabled()));
        printConsoleLine(" Velocity bridge: " + onOff(ObbeTiaMod.velocityBridge().isEnabled())
                + " | Compatibility mode: " + onOff(ObbeTiaMod.mcdrCompatibility().isCompatibilityActive()));
    }

    public void printAlertPanel() {
        List<String> alerts = new ArrayList<>();
        VelocityBridgeService velocity = ObbeTiaMod.velocityBridge();
        if (velocity.isEnabled() && !velocity.isFabricProxyLiteLoaded()) {
            alerts.add("Velocity bridge is enabled but " + velocity.fabricProxyLiteModId()
                    + " is not loaded: " + velocity.applySummary());
        }
        McdrCompatibilityService compatibility = ObbeTiaMod.mcdrCompatibility();
        if (compatibility.isCompatibilityActive()) {
            alerts.add("Compatibility mode is active: " + compatibility.detectionSummary());
        }
        if (alerts.isEmpty()) {
            printConsoleLine("[ObbeTia] Alerts: nothing needs attention.");
            return;
        }
        printConsoleLine("[ObbeTia] Alerts:");
        alerts.forEach(alert -> printConsoleLine(" ! " + alert));
    }

    /**
     * Prints "[HH:mm:ss] [thread/LEVEL]: message" with the level coloured.
     */
    public void printStyledLogLine(String threadName, String level, String message) {
        AttributedStringBuilder line = new AttributedStringBuilder()
                .append("[" + LocalTime.now().format(LOG_TIME) + "] [" + threadName + "/")
                .styled(levelStyle(level), level)
                .append("]: ");
        Terminal current = terminal;
        printConsoleLine((current != null ? line.toAnsi(current) : line.toString()) + message);
    }

    public void printConsoleLine(String message) {
        LineReader current = reader;
        if (current != null) {
            current.printAbove(message);
        } else {
            PrintStream out = originalOut;
            (out != null ? out : System.out).println(message);
        }
    }

    private void readCommands() {
        // A dumb terminal (stdin not a tty, as under a panel or MCDR) cannot redraw a prompt, so
        // none is shown there and the output stays plain lines.
        String prompt = terminal.getType().startsWith(Terminal.TYPE_DUMB) ? "" : "> ";
        while (true) {
            LineReader current = reader;
            if (current == null) {
                return;
            }
            try {
                handleLine(current.readLine(prompt));
            } catch (UserInterruptException ignored) {
                // Ctrl-C clears the line, as in a shell.
            } catch (EndOfFileException | IOError e) {
                return;
            }
        }
    }

    private void printTps() {
        TickMetricsService.Snapshot snapshot = ObbeTiaMod.tickMetrics().snapshot();
        if (snapshot == null) {
            printConsoleLine("No server tick has been measured yet.");
            return;
        }
        printConsoleLine("TPS from last 5s, 1m, 5m, 15m: " + tps(snapshot.tps5s()) + ", " + tps(snapshot.tps1m())
                + ", " + tps(snapshot.tps5m()) + ", " + tps(snapshot.tps15m()));
    }

    private void printMspt() {
        TickMetricsService.Snapshot snapshot = ObbeTiaMod.tickMetrics().snapshot();
        if (snapshot == null) {
            printConsoleLine("No server tick has been measured yet.");
            return;
        }
        printConsoleLine("Server tick times (avg/min/max) from last 5s, 10s, 1m:");
        printConsoleLine(mspt(snapshot.mspt5s()) + ", " + mspt(snapshot.mspt10s()) + ", " + mspt(snapshot.mspt1m()));
    }

    private static String tps(TickMetricsService.TpsWindow window) {
        return String.format(Locale.ROOT, "%.1f", window.tps());
    }

    private static String mspt(TickMetricsService.MsptWindow window) {
        return String.format(Locale.ROOT, "%.1f/%.1f/%.1f", window.average(), window.minimum(), window.maximum());
    }

    private static String onOff(boolean enabled) {
        return enabled ? "on" : "off";
    }

    private static AttributedStyle levelStyle(String level) {
        return switch (level) {
            case "WARN" -> AttributedStyle.DEFAULT.foreground(AttributedStyle.YELLOW);
            case "ERROR", "FATAL" -> AttributedStyle.DEFAULT.foreground(AttributedStyle.RED);
            default -> AttributedStyle.DEFAULT.foreground(AttributedStyle.GREEN);
        };
    }

    /**
     * A stream that prints each complete line above the prompt.
     */
    private PrintStream linesAbovePrompt() {
        return new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                if (b == '\n') {
                    printConsoleLine(pending.toString(StandardCharsets.UTF_8).replace("\r", ""));
                    pending.reset();
                } else {
                    pending.write(b);
                }
            }
        }, true, StandardCharsets.UTF_8);
    }
}
