// Stand-in for the Paper API (org.bukkit.Material), for building and running DratariaStaff here; not the real server.
package org.bukkit;

public enum Material {
    ARROW, BARRIER, BOOK, CHEST, CLOCK, COMPASS, EMERALD, ENDER_EYE, ICE, IRON_BOOTS, LAVA_BUCKET,
    LIME_WOOL, OAK_SIGN, PACKED_ICE, PAPER, PLAYER_HEAD, RECOVERY_COMPASS, REDSTONE_TORCH, RED_WOOL, SKELETON_SKULL,
    SPYGLASS, WRITABLE_BOOK, YELLOW_DYE
}
