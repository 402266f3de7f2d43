/*
 * Immutable capture of a location's world name, coordinates and rotation. from returns null when
 * the location has no world, so callers can skip storing it.
 */
package com.fenrorel.staff.investigation;

import org.bukkit.Location;
import org.bukkit.World;

public record PlayerLocationSnapshot(String world, double x, double y, double z, float yaw, float pitch) {

    /** Returns null when the location has no world. */
    public static PlayerLocationSnapshot from(Location location) {
        World world = location.getWorld();
        if (world == null) {
            return null;
        }
        return new PlayerLocationSnapshot(world.getName(), location.getX(), location.getY(), location.getZ(),
                location.getYaw(), location.getPitch());
    }
}
