/*
 * Checks Modrinth for a newer release of this mod that matches the running loader and game
 * version, and reports it to the server console and to admin-like players. Every check goes
 * through submitCheck, which lets only one check run at a time through the CHECKING flag and runs
 * checkNow on a background thread. checkNow fetches the latest version, compares it with the
 * installed one, stores the outcome in the shared volatile fields and starts the announcements.
 * While the server is running, work that touches players or the log is handed to the server thread
 * with execute. cachedStatus, hasUpdateAvailable and sendAdminJoinReminder read the stored state
 * without any network call.
 */
package com.obbetia.update;

import com.obbetia.ObbeTiaMod;
import com.obbetia.compat.MinecraftCompat;
import com.obbetia.platform.PlatformHelper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;

public final class ModrinthUpdateChecker {

    /**
     * ANSI escape sequences that colour the console lines built below; C_RESET ends each coloured
     * span so the colour does not spill into later log output.
     */
    private static final String C_RESET = "\u001b[0m";
    private static final String C_CYAN = "\u001b[38;5;45m";
    private static final String C_MINT = "\u001b[38;5;114m";
    private static final String C_BLUE = "\u001b[38;5;153m";
    private static final String C_YELLOW = "\u001b[38;5;226m";
    private static final String C_GRAY = "\u001b[38;5;244m";


    /**
     * ObbeTia 模组 ID。
     */
    private static final String MOD_ID = "obbetia";

    /**
     * Modrinth 项目 slug。
     */
    private static final String MODRINTH_SLUG = "obbetia";

    private static final String VERSIONS_PAGE = "https://modrinth.com/mod/" + MODRINTH_SLUG + "/versions";

    /**
     * Captures the quoted value after a "version_number" key, allowing whitespace around the
     * colon; the captured value cannot contain a double quote.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("\"version_number\"\\s*:\\s*\"([^\"]+)\"");

    private static final String USER_AGENT = "meowdev/obbetia/1.3.0"
            + " (modrinth.com/mod/" + MODRINTH_SLUG + ")";

    private static final String CONSOLE_PREFIX = "[ObbeTia] Update";

    /**
     * Shared state written by the background check thread and read from the server thread and
     * callers, hence volatile; empty strings mean no value is known yet.
     */
    private static volatile boolean updateAvailable = false;

    private static volatile String latestKnownVersion = "";

    private static volatile String currentKnownVersion = "";

    /**
     * Console and admin announcements are deduplicated separately: the console marker advances as
     * soon as a version is logged, the admin marker only once at least one admin actually received
     * the message.
     */
    private static volatile String lastConsoleAnnouncedVersion = "";

    private static volatile String lastAdminAnnouncedVersion = "";

    /**
     * True while a check is in flight; set by compareAndSet in submitCheck and cleared in
     * whenComplete.
     */
    private static final AtomicBoolean CHECKING = new AtomicBoolean(false);

    private static final String ADMIN_LINK_LABEL = "[Modrinth 版本页]";

    private static final String ADMIN_COPY_LABEL = "[点击复制链接]";

    private static final String ADMIN_OPEN_HINT = "点击打开版本页";

    private static final String ADMIN_COPY_HINT = "点击复制版本页链接";

    private ModrinthUpdateChecker() {
    }

    /**
     * 异步检查更新，不阻塞主线程。
     *
     * @return 是否成功提交检查任务
     */
    public static boolean checkAsync() {
        return submitCheck(null, null);
    }

    public static boolean checkAsync(Consumer<CheckResult> callback) {
        return submitCheck(callback, null);
    }

    public static boolean checkAsyncForAdminJoin(ServerPlayer player) {
        return submitCheck(null, player);
    }

    public static CheckResult cachedStatus() {
        // The order of checks matters: an in-flight check is reported first, even though the
        // previous result is still stored, and "not checked yet" applies only while both versions
        // are still empty.
        if (CHECKING.get()) {
            return new CheckResult(false, updateAvailable,
                    safeValue(currentKnownVersion),
                    safeValue(latestKnownVersion),
                    "checking");
        }

        if (currentKnownVersion.isEmpty() && latestKnownVersion.isEmpty()) {
            return new CheckResult(false, false, "", "", "not checked yet");
        }

        if (updateAvailable) {
            return new CheckResult(true, true, safeValue(currentKnownVersion), safeValue(latestKnownVersion),
                    "update available");
        }

        return new CheckResult(true, false, safeValue(currentKnownVersion), safeValue(latestKnownVersion),
                "up to date");
    }

    public static String versionsPage() {
        return VERSIONS_PAGE;
    }

    /**
     * 提交一次异步更新检查。
     *
     * <p>{@link #CHECKING} 保证同一时刻只有一条检查链路在跑，
     * 避免多个触发点叠加后重复请求 Modrinth。</p>
     *
     * @param callback 检查完成后的回调
     * @param joinedAdmin 管理员进服触发时的目标玩家；为空表示普通检查
     * @return true 表示这次请求已成功提交，false 表示当前已有检测任务在执行
     */
    private static boolean submitCheck(Consumer<CheckResult> callback, ServerPlayer joinedAdmin) {
        if (!CHECKING.compareAndSet(false, true)) {
            return false;
        }

        // runAsync with no executor runs on the common ForkJoin pool, so the HTTP call never
        // blocks the server tick.
        CompletableFuture.runAsync(() -> {
            // Snapshot taken before the check, because notifyOnlineAdminsIfNeeded may change the
            // marker during checkNow; equality with the snapshot means this version was announced
            // earlier, so the joining admin has not yet been reminded.
            String adminAnnouncedBefore = lastAdminAnnouncedVersion;
            CheckResult result = checkNow();

            // Only an update result reminds the joining admin; an up-to-date or failed check sends
            // that player nothing. A version found new by this check has already reached every
            // online admin, the joining one too, through notifyOnlineAdminsIfNeeded.
            if (result.success() && result.updateAvailable() && joinedAdmin != null
                    && result.latestVersion().equals(adminAnnouncedBefore)) {
                DedicatedServer server = ObbeTiaMod.currentServer();
                if (server != null && server.isRunning()) {
                    server.execute(() -> {
                        // The player is looked up by UUID on the server thread, since they may
                        // have left while the request was running.
                        if (server.getPlayerList().getPlayer(joinedAdmin.getUUID()) != null) {
                            sendAdminReminder(joinedAdmin, result.currentVersion(), result.latestVersion());
                        }
                    });
                }
            }

            if (callback != null) {
                callback.accept(result);
            }
        }).whenComplete((ignored, throwable) -> CHECKING.set(false));
        return true;
    }

    private static CheckResult checkNow() {
        try {
            String currentVersion = currentVersion();
            // Stored before the network call, so a failed fetch still leaves the installed version
            // available to cachedStatus and to the failure result.
            currentKnownVersion = currentVersion;

            Optional<String> latestOpt = fetchLatestVersion();
            if (latestOpt.isEmpty()) {
                // latestKnownVersion is left as it was, so an earlier remote version can still
                // appear in cachedStatus after an empty fetch.
                updateAvailable = false;
                return new CheckResult(false, false, currentVersion, "", "no version data from Modrinth");
            }

            String latestVersion = latestOpt.get();
            latestKnownVersion = latestVersion;

            // For example, latest "1.4.0" against current "1.3.2" compares 1=1, then 4>3 and
            // returns positive, so the update branch runs.
            int cmp = compareVersion(latestVersion, currentVersion);
            if (cmp > 0) {
                updateAvailable = true;
                announceToConsoleIfNeeded(currentVersion, latestVersion);
                notifyOnlineAdminsIfNeeded(currentVersion, latestVersion);
                return new CheckResult(true, true, currentVersion, latestVersion, "update available");
            }

            updateAvailable = false;
            return new CheckResult(true, false, currentVersion, latestVersion, "up to date");
        } catch (Throwable t) {
            ObbeTiaMod.LOGGER.warn("[ObbeTia] Update check failed: {}", t.getMessage());
            return new CheckResult(false, false, safeValue(currentKnownVersion), safeValue(latestKnownVersion),
                    t.getMessage() == null ? "update check failed" : t.getMessage());
        }
    }

    private static void announceToConsoleIfNeeded(String currentVersion, String latestVersion) {
        if (latestVersion.equals(lastConsoleAnnouncedVersion)) {
            return;
        }
        // The marker is set before logging, so later checks that return the same version log
        // nothing.
        lastConsoleAnnouncedVersion = latestVersion;

        String availableLine = formatConsoleUpdateAvailable(currentVersion, latestVersion);
        String pageLine = formatConsoleUpdatePage();

        DedicatedServer server = ObbeTiaMod.currentServer();
        // When a server is running, both lines are logged together on its thread; otherwise, for
        // example before startup, they are logged directly on the worker thread.
        if (server != null && server.isRunning()) {
            server.execute(() -> {
                ObbeTiaMod.LOGGER.warn("{}", availableLine);
                ObbeTiaMod.LOGGER.warn("{}", pageLine);
            });
            return;
        }
        ObbeTiaMod.LOGGER.warn("{}", availableLine);
        ObbeTiaMod.LOGGER.warn("{}", pageLine);
    }

    private static void notifyOnlineAdminsIfNeeded(String currentVersion, String latestVersion) {
        // Nothing is sent, and the marker is not set, when no server is running, so the next check
        // tries again.
        if (latestVersion.equals(lastAdminAnnouncedVersion)) {
            return;
        }

        DedicatedServer server = ObbeTiaMod.currentServer();
        if (server == null || !server.isRunning()) {
            return;
        }

        server.execute(() -> {
            boolean sent = false;
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (!ObbeTiaMod.isAdminLikePlayer(player)) {
                    continue;
                }
                sendAdminReminder(player, currentVersion, latestVersion);
                sent = true;
            }
            // With no admin online, the marker stays unset, so the next check that finds the same
            // version broadcasts again.
            if (sent) {
                lastAdminAnnouncedVersion = latestVersion;
            }
        });
    }

    private static String currentVersion() {
        // "0.0.0" is passed as the default; with that value any remote version that has a nonzero
        // numeric part compares as newer.
        return PlatformHelper.modVersion(MOD_ID, "0.0.0");
    }

    private static Optional<String> fetchLatestVersion() {
        try {
            // An 8-second connect timeout and a 10-second timeout for the whole request bound how
            // long the worker thread can wait.
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(8))
                    .build();
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(apiUrlForCurrentGameVersion()))
                    .timeout(Duration.ofSeconds(10))
                    .header("User-Agent", USER_AGENT)
                    .GET()
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status other than 200, a body without a match, a blank value or any exception
            // all collapse to an empty Optional, which checkNow reports as "no version data".
            if (response.statusCode() != 200) {
                return Optional.empty();
            }

            Matcher matcher = VERSION_PATTERN.matcher(response.body());
            // Only the first match in the body is used; the JSON is not parsed, so the result
            // depends on the order of the versions in the response.
            if (matcher.find()) {
                return Optional.ofNullable(matcher.group(1)).map(String::trim).filter(v -> !v.isEmpty());
            }
            return Optional.empty();
        } catch (Throwable ignored) {
            return Optional.empty();
        }
    }

    private static String apiUrlForCurrentGameVersion() {
        String gameVersion = PlatformHelper.modVersion("minecraft", "26.1.2");
        String loader = PlatformHelper.loaderType().modrinthLoaderId();
        // The system property can replace the base URL; the query is the percent-encoded form of
        // loaders=["<loader>"]&game_versions=["<version>"].
        return System.getProperty("obbetia.modrinth.api", "https://api.modrinth.com") + "/v2/project/"
                + MODRINTH_SLUG
                + "/version?loaders=%5B%22" + loader + "%22%5D&game_versions=%5B%22"
                + gameVersion + "%22%5D";
    }

    private static int compareVersion(String a, String b) {
        String[] pa = normalize(a).split("\\.");
        String[] pb = normalize(b).split("\\.");
        // Missing parts count as 0, so "1.3" and "1.3.0" compare equal, and parts compare
        // numerically, so "1.10" is newer than "1.9" (10 > 9).
        int max = Math.max(pa.length, pb.length);
        for (int i = 0; i < max; i++) {
            int ai = i < pa.length ? parsePart(pa[i]) : 0;
            int bi = i < pb.length ? parsePart(pb[i]) : 0;
            if (ai != bi) {
                return Integer.compare(ai, bi);
            }
        }
        return 0;
    }

    /**
     * A leading v or V is dropped and then only the first run of digits and dots is kept, so
     * "v1.3.0-beta.2" and "1.3.0+26.1.2" become "1.3.0" and pre-release tags and build suffixes
     * compare equal to the release.
     */
    private static String normalize(String version) {
        String v = version.trim();
        if (v.startsWith("v") || v.startsWith("V")) {
            v = v.substring(1);
        }
        // A string with no digits becomes "", which splits to a single empty part that parsePart
        // reads as 0.
        return v.replaceFirst("^[^0-9]*([0-9.]*).*$", "$1");
    }

    private static int parsePart(String part) {
        try {
            // Empty parts, as in "1..2", read as 0; parts too large for an int, or not numeric,
            // throw NumberFormatException and also count as 0.
            return Integer.parseInt(part.isEmpty() ? "0" : part);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    public static boolean hasUpdateAvailable() {
        return updateAvailable;
    }

    public static boolean hasAdminJoinReminder() {
        // Both versions must be known as well, so the join reminder never shows an empty side.
        return updateAvailable && !latestKnownVersion.isEmpty() && !currentKnownVersion.isEmpty();
    }

    private static String formatConsoleUpdateAvailable(String currentVersion, String latestVersion) {
        return C_CYAN + CONSOLE_PREFIX + C_RESET
                + C_GRAY + " available: " + C_RESET
                + C_MINT + currentVersion + C_RESET
                + C_GRAY + " -> " + C_RESET
                + C_YELLOW + latestVersion + C_RESET;
    }

    private static String formatConsoleUpdatePage() {
        return C_CYAN + CONSOLE_PREFIX + C_RESET
                + C_GRAY + " page: " + C_RESET
                + C_BLUE + VERSIONS_PAGE + C_RESET
                + C_GRAY + " (latest)" + C_RESET;
    }

    public static void sendAdminJoinReminder(ServerPlayer player) {
        if (!hasAdminJoinReminder()) {
            return;
        }
        // Uses the cached versions, so no network call happens; the caller must already be on a
        // thread where sending to the player is allowed.
        sendAdminReminder(player, currentKnownVersion, latestKnownVersion);
    }

    private static void sendAdminReminder(ServerPlayer player, String currentVersion, String latestVersion) {
        // The status line is sent first, then the action line, as two separate system messages.
        Component statusLine = Objects.requireNonNull(buildAdminStatusLine(currentVersion, latestVersion), "statusLine");
        Component actionLine = Objects.requireNonNull(buildAdminActionLine(), "actionLine");
        player.sendSystemMessage(statusLine);
        player.sendSystemMessage(actionLine);
    }

    private static Component buildAdminStatusLine(String currentVersion, String latestVersion) {
        String safeCurrentVersion = currentVersion == null ? "" : currentVersion;
        String safeLatestVersion = latestVersion == null ? "" : latestVersion;
        return Component.empty()
                .append(Component.literal("[ObbeTia] ").withStyle(ChatFormatting.AQUA))
                .append(Component.literal("发现新版本 ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(safeCurrentVersion).withStyle(ChatFormatting.GREEN))
                .append(Component.literal(" -> ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(safeLatestVersion).withStyle(ChatFormatting.YELLOW));
    }

    private static Component buildAdminActionLine() {
        // The link label gets an open-URL click event built from this URI, and the copy label gets
        // a copy-to-clipboard event with the raw page string; both are built through
        // MinecraftCompat.
        URI versionsPageUri = URI.create(VERSIONS_PAGE);
        Component prefix = Component.literal("[ObbeTia] ").withStyle(ChatFormatting.AQUA);
        Component open = Component.literal(ADMIN_LINK_LABEL).withStyle(style -> style
                .withColor(ChatFormatting.BLUE)
                .withUnderlined(true)
                .withClickEvent(MinecraftCompat.openUrlClickEvent(versionsPageUri))
                .withHoverEvent(MinecraftCompat.showTextHoverEvent(Component.literal(ADMIN_OPEN_HINT))));
        Component spacer = Component.literal("  ").withStyle(ChatFormatting.DARK_GRAY);
        Component copy = Component.literal(ADMIN_COPY_LABEL).withStyle(style -> style
                .withColor(ChatFormatting.AQUA)
                .withBold(true)
                .withClickEvent(MinecraftCompat.copyToClipboardClickEvent(VERSIONS_PAGE))
                .withHoverEvent(MinecraftCompat.showTextHoverEvent(Component.literal(ADMIN_COPY_HINT))));
        return Component.empty().append(prefix).append(open).append(spacer).append(copy);
    }

    private static String safeValue(String value) {
        return value == null ? "" : value;
    }

    /**
     * 更新检查结果。
     *
     * <p>成功时表示拿到了可用的远端版本信息；失败时也会尽量附带当前缓存版本。</p>
     */
    public record CheckResult(boolean success,
                              boolean updateAvailable,
                              String currentVersion,
                              String latestVersion,
                              String detail) {
    }
}
