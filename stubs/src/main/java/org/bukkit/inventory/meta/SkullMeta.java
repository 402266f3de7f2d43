// Stand-in for the Paper API (org.bukkit.inventory.meta.SkullMeta), for building and running DratariaStaff here; not the real server.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {
    private OfflinePlayer owner;

    public boolean setOwningPlayer(OfflinePlayer owner) { this.owner = owner; return true; }
    @Override public SkullMeta clone() { return (SkullMeta) super.clone(); }
}
