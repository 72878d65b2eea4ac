/*
 * Tests the update check end to end against a local ModrinthStandIn server. Each test starts that
 * server with a list of version entries and points the checker at it through the
 * obbetia.modrinth.api system property. It then waits for one asynchronous check and asserts on
 * the result. Each entry is written as version:loader:game version. The expected results show that
 * only fabric entries for 26.1.2 may count as updates.
 */
package com.obbetia.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obbetia.TestPlatform;
import com.obbetia.platform.PlatformHelper;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.modrinth.ModrinthStandIn;

class ModrinthUpdateCheckerTest {
    @TempDir
    Path configDir;

    /** Points the checker at a Modrinth stand-in serving these versions and checks once. */
    private ModrinthUpdateChecker.CheckResult checkAgainst(String... versions) throws Exception {
        PlatformHelper.bind(new TestPlatform(configDir));
        int port;
        // Binding port 0 lets the system pick a free port. The socket is closed at once so
        // ModrinthStandIn can bind the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String[] args = new String[versions.length + 2];
        args[0] = Integer.toString(port);
        args[1] = "obbetia";
        System.arraycopy(versions, 0, args, 2, versions.length);
        ModrinthStandIn.main(args);
        System.setProperty("obbetia.modrinth.api", "http://127.0.0.1:" + port);
        CompletableFuture<ModrinthUpdateChecker.CheckResult> result = new CompletableFuture<>();
        // checkAsync is polled every 10 ms until it returns true. The callback completes the
        // future, and get gives up after 20 seconds.
        while (!ModrinthUpdateChecker.checkAsync(result::complete)) {
            Thread.sleep(10L);
        }
        return result.get(20, TimeUnit.SECONDS);
    }

    @Test
    void newerVersionForThisLoaderAndGameVersionIsAnUpdate() throws Exception {
        // 1.5.0 lists only 26.2, so 1.4.0 is the newest matching entry.
        ModrinthUpdateChecker.CheckResult result = checkAgainst("1.3.0:fabric:26.1.2", "1.4.0:fabric:26.1.2", "1.5.0:fabric:26.2");
        assertTrue(result.updateAvailable());
        assertEquals("1.4.0", result.latestVersion());
        assertTrue(ModrinthUpdateChecker.hasAdminJoinReminder());
    }

    @Test
    void sameReleaseWithSuffixOrOtherGameVersionIsNoUpdate() throws Exception {
        // Each extra entry is ruled out by a different thing: the rc suffix on 1.3.0, the 26.2
        // game version, or the quilt loader.
        ModrinthUpdateChecker.CheckResult result = checkAgainst("1.3.0:fabric:26.1.2", "1.3.0-rc.2+26.1.2:fabric:26.1.2",
                "1.4.0:fabric:26.2", "1.6.0:quilt:26.1.2");
        assertTrue(result.success());
        assertFalse(result.updateAvailable());
        assertEquals("up to date", result.detail());
    }
}
