/*
 * Keeps a ring buffer of recent server tick durations in nanoseconds and turns it into averages on
 * request. Each recordTick call copies the duration of the latest completed tick from the server
 * into the buffer. snapshot reads windows of the newest entries back out as TPS estimates and as
 * MSPT average, minimum and maximum. Both methods synchronize on the instance, so a snapshot never
 * sees a partly applied update.
 */
package com.obbetia;

import net.minecraft.server.MinecraftServer;

/**
 * Collects lightweight server performance metrics.
 *
 * <p>Keeps a rolling window of recent server tick durations and derives:</p>
 *
 * <ul>
 *     <li>Average ticks per second TPS estimates for 5s, 1m, 5m, and 15m.</li>
 *     <li>MSPT statistics for 5s, 10s, and 1m.</li>
 * </ul>
 */
final class TickMetricsService {
    /**
     * At 20 ticks per second, 18,000 samples cover 15 minutes, the longest window, so every window
     * fits in the buffer.
     */
    private static final int MAX_TPS_TICKS = 18_000;
    private static final int TPS_5S_TICKS = 100;
    private static final int TPS_1M_TICKS = 1_200;
    private static final int TPS_5M_TICKS = 6_000;
    private static final int TPS_15M_TICKS = 18_000;
    private static final int MSPT_5S_TICKS = 100;
    private static final int MSPT_10S_TICKS = 200;
    private static final int MSPT_1M_TICKS = 1_200;

    /**
     * Ring buffer in which nextIndex is the slot to write next and sampleCount counts filled
     * slots, up to the buffer length.
     */
    private final long[] tickNanos = new long[MAX_TPS_TICKS];
    private int nextIndex;
    private int sampleCount;

    synchronized void recordTick(MinecraftServer server) {
        long[] tickTimes = server.getTickTimesNanos();
        if (tickTimes == null || tickTimes.length == 0) {
            return;
        }

        int tickCount = server.getTickCount();
        if (tickCount <= 0) {
            return;
        }

        // The slot for the tick just completed is tickCount - 1 wrapped by the array length; for
        // example, tickCount 101 with a 100-entry array reads index 0.
        int sourceIndex = Math.floorMod(tickCount - 1, tickTimes.length);
        long nanos = tickTimes[sourceIndex];
        // Zero or negative durations are dropped rather than counted as ticks.
        if (nanos <= 0L) {
            return;
        }

        tickNanos[nextIndex] = nanos;
        nextIndex = (nextIndex + 1) % tickNanos.length;
        if (sampleCount < tickNanos.length) {
            sampleCount++;
        }
    }

    synchronized Snapshot snapshot() {
        // Returns null before the first sample, so callers must handle a missing snapshot.
        if (sampleCount == 0) {
            return null;
        }

        return new Snapshot(
                tpsWindow(TPS_5S_TICKS),
                tpsWindow(TPS_1M_TICKS),
                tpsWindow(TPS_5M_TICKS),
                tpsWindow(TPS_15M_TICKS),
                msptWindow(MSPT_5S_TICKS),
                msptWindow(MSPT_10S_TICKS),
                msptWindow(MSPT_1M_TICKS)
        );
    }

    private TpsWindow tpsWindow(int requestedTicks) {
        // Windows shrink to the samples available, so early on the 15-minute figure averages fewer
        // ticks.
        int size = Math.min(requestedTicks, sampleCount);
        if (size <= 0) {
            return new TpsWindow(20.0D);
        }

        long sum = 0L;
        for (int i = 0; i < size; i++) {
            sum += tickNanos[indexFromNewest(i)];
        }

        double avgMspt = nanosToMillis((double) sum / size);
        // TPS is 1000 divided by the average milliseconds per tick, capped at 20. An average of
        // 62.5 ms gives 16.0, while 40 ms would give 25 and is reported as 20.
        double tps = avgMspt <= 0.0D ? 20.0D : Math.min(20.0D, 1000.0D / avgMspt);
        return new TpsWindow(tps);
    }

    private MsptWindow msptWindow(int requestedTicks) {
        int size = Math.min(requestedTicks, sampleCount);
        if (size <= 0) {
            return new MsptWindow(0.0D, 0.0D, 0.0D);
        }

        long sum = 0L;
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        for (int i = 0; i < size; i++) {
            long nanos = tickNanos[indexFromNewest(i)];
            sum += nanos;
            min = Math.min(min, nanos);
            max = Math.max(max, nanos);
        }

        return new MsptWindow(nanosToMillis((double) sum / size), nanosToMillis(min), nanosToMillis(max));
    }

    private int indexFromNewest(int offset) {
        // Offset 0 is the newest sample, at nextIndex - 1. One wrap is enough because offsets stay
        // below sampleCount, which never exceeds the buffer length; with nextIndex 0, offset 0
        // maps to 17,999.
        int index = nextIndex - 1 - offset;
        if (index < 0) {
            index += tickNanos.length;
        }
        return index;
    }

    private double nanosToMillis(double nanos) {
        return nanos / 1_000_000.0D;
    }

    /**
     * Point-in-time view of all TPS and MSPT windows.
     */
    record Snapshot(
            TpsWindow tps5s,
            TpsWindow tps1m,
            TpsWindow tps5m,
            TpsWindow tps15m,
            MsptWindow mspt5s,
            MsptWindow mspt10s,
            MsptWindow mspt1m
    ) {
    }

    /**
     * TPS estimate over a sample window.
     */
    record TpsWindow(double tps) {
    }

    /**
     * MSPT summary for a sample window.
     */
    record MsptWindow(double average, double minimum, double maximum) {
    }
}
