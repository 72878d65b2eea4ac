// Stand-in for Minecraft's Attributes: the attribute ObbeTia's flight guard reads.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    /** A player's base walking speed in vanilla. */
    public static final Attribute MOVEMENT_SPEED = new Attribute("movement_speed", 0.1D);

    private Attributes() {
    }
}
