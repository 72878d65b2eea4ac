// Stand-in for Minecraft's server main class: starts the dedicated server on its server thread.
package net.minecraft.server;

import net.minecraft.server.dedicated.DedicatedServer;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) {
        DedicatedServer server = new DedicatedServer();
        new Thread(server::runServer, "Server thread").start();
    }
}
