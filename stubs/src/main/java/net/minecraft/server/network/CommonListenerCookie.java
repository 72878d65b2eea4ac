// Stand-in for Minecraft's CommonListenerCookie: what login hands to the play listener.
package net.minecraft.server.network;

public record CommonListenerCookie(int latency) {
}
