// Stand-in for Fabric Loader's server entrypoint interface (no registry serves Fabric Loader here).
package net.fabricmc.api;

/** A mod's "server" entrypoint; the stand-in launcher calls it before the server starts. */
public interface DedicatedServerModInitializer {
    void onInitializeServer();
}
