package com.obbetia.fabric;

import com.obbetia.ObbeTiaMod;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

/**
 * Fabric server entrypoint: binds the Fabric platform and hands Fabric's events to ObbeTiaMod.
 */
public final class ObbeTiaFabric implements DedicatedServerModInitializer {
    @Override
    public void onInitializeServer() {
        ObbeTiaMod.initialize(new FabricModPlatform());
        ServerLifecycleEvents.SERVER_STARTING.register(ObbeTiaMod::onServerStarting);
        ServerLifecycleEvents.SERVER_STARTED.register(ObbeTiaMod::onServerStarted);
        ServerLifecycleEvents.SERVER_STOPPING.register(ObbeTiaMod::onServerStopping);
        ServerTickEvents.END_SERVER_TICK.register(ObbeTiaMod::onServerTick);
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> ObbeTiaMod.onPlayerJoin(handler.getPlayer()));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> ObbeTiaMod.onPlayerDisconnect(handler.getPlayer()));
    }
}
