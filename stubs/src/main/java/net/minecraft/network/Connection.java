// Stand-in for Minecraft's network connection. The stand-in has no clients: players join from
// its console, over a connection that carries nothing.
package net.minecraft.network;

public class Connection {
}
