// Stand-in for Fabric API's PacketSender. The stand-in has no clients to send packets to, so
// JOIN hands null for it.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
