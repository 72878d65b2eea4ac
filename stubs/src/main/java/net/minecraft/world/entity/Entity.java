// Stand-in for Minecraft's Entity: position, motion, on-ground flag and vehicle. The stand-in
// world is flat, dry land, so nothing is ever in water.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final ServerLevel level;
    private final UUID uuid;
    private Vec3 position;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround = true;
    private Entity vehicle;
    private boolean removed;

    public Entity(ServerLevel level, UUID uuid, Vec3 position) {
        this.level = level;
        this.uuid = uuid;
        this.position = position;
    }

    public Component getName() {
        // Minecraft uses the custom name or the type's description; this stub uses the Java class
        // name.
        return Component.literal(getClass().getSimpleName());
    }

    public UUID getUUID() {
        return uuid;
    }

    public ServerLevel level() {
        return level;
    }

    public Vec3 position() {
        return position;
    }

    public void setPos(double x, double y, double z) {
        // Unlike Minecraft, no bounding box moves with it; only the position is replaced.
        this.position = new Vec3(x, y, z);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isInWater() {
        return false;
    }

    public boolean isUnderWater() {
        return false;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public void startRiding(Entity vehicle) {
        this.vehicle = vehicle;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved() {
        this.removed = true;
    }
}
