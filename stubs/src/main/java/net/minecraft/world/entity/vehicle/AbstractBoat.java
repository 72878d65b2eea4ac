// Stand-in for Minecraft's boats.
package net.minecraft.world.entity.vehicle;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Concrete and extending Entity directly, unlike Minecraft's abstract AbstractBoat.
 */
public class AbstractBoat extends Entity {
    public AbstractBoat(ServerLevel level, Vec3 position) {
        super(level, UUID.randomUUID(), position);
    }
}
