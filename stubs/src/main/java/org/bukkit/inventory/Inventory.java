// Stand-in for the Paper API (org.bukkit.inventory.Inventory), for building and running DratariaStaff here; not the real server.
package org.bukkit.inventory;

import java.util.Arrays;
import net.kyori.adventure.text.Component;

/**
 * A plain class here; Paper's Inventory is an interface whose instances come from the server.
 */
public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        if (size <= 0 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Inventory size must be a multiple of 9 up to 54: " + size);
        this.holder = holder; this.items = new ItemStack[size]; this.title = title == null ? Component.text("Chest") : title;
    }

    public int getSize() { return items.length; }
    public InventoryHolder getHolder() { return holder; }
    public ItemStack getItem(int index) { return items[index]; }
    public void setItem(int index, ItemStack item) { items[index] = item; }
    public void clear() { Arrays.fill(items, null); }
    public Component title() { return title; }
}
