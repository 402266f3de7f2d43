// Stand-in for the Paper API (org.bukkit.inventory.InventoryHolder), for building and running DratariaStaff here; not the real server.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
