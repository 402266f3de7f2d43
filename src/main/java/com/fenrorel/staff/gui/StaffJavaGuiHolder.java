/*
 * Carries the state of one staff inventory screen for one viewer: which screen, target, selected
 * record, page and parent screen it shows, and which id each clickable slot stands for. The holder
 * is created first and its inventory attached afterwards, exactly once; getInventory fails until
 * then. A click handler can check belongsTo against the clicking player and resolve a clicked slot
 * through targetAt.
 */
package com.fenrorel.staff.gui;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * GUI context bound to one viewer, screen and set of slot targets.
 */
public final class StaffJavaGuiHolder implements InventoryHolder {

    /**
     * Every staff GUI screen this holder can describe.
     */
    public enum Screen {
        DASHBOARD, INVESTIGATION_TOOLS, MODERATION_TOOLS, PLAYERS, PROFILE, PUNISHMENTS, NOTES,
        NOTE_DETAIL, NOTE_CONFIRM_REMOVE, TARGET_REPORTS, REPORT_QUEUE, REPORT_DETAIL, TIMELINE,
        LOCATIONS, FREEZE_CONFIRM
    }

    /**
     * Freshly random per holder, so two holders with identical contents still have different
     * session ids.
     */
    private final UUID sessionId = UUID.randomUUID();
    private final UUID viewerId;
    private final Screen screen;
    private final UUID targetPlayerId;
    private final UUID selectedRecordId;
    private final int page;
    private final Screen parentScreen;
    /**
     * Keyed by inventory slot index; Map.copyOf makes an unmodifiable copy and rejects null keys
     * and values.
     */
    private final Map<Integer, UUID> slotTargets;
    private Inventory inventory;

    private StaffJavaGuiHolder(
            UUID viewerId, Screen screen, UUID targetPlayerId, UUID selectedRecordId, int page,
            Screen parentScreen, Map<Integer, UUID> slotTargets
    ) {
        this.viewerId = Objects.requireNonNull(viewerId, "viewerId");
        this.screen = Objects.requireNonNull(screen, "screen");
        this.targetPlayerId = targetPlayerId;
        this.selectedRecordId = selectedRecordId;
        // Pages start at 1; a page of 0 or -3 is stored as 1.
        this.page = Math.max(1, page);
        this.parentScreen = parentScreen;
        this.slotTargets = Map.copyOf(Objects.requireNonNull(slotTargets, "slotTargets"));
    }

    public static StaffJavaGuiHolder create(
            UUID viewerId, Screen screen, UUID targetPlayerId, UUID selectedRecordId, int page,
            Screen parentScreen, Map<Integer, UUID> slotTargets
    ) {
        return new StaffJavaGuiHolder(viewerId, screen, targetPlayerId, selectedRecordId, page, parentScreen, slotTargets);
    }

    public UUID sessionId() { return sessionId; }
    public Screen screen() { return screen; }
    public Optional<UUID> targetPlayerId() { return Optional.ofNullable(targetPlayerId); }
    public Optional<UUID> selectedRecordId() { return Optional.ofNullable(selectedRecordId); }
    public int page() { return page; }
    public Optional<Screen> parentScreen() { return Optional.ofNullable(parentScreen); }

    /**
     * Empty when the slot has no target, such as a decorative or empty slot.
     */
    public Optional<UUID> targetAt(int slot) { return Optional.ofNullable(slotTargets.get(slot)); }

    public boolean belongsTo(UUID playerId) { return viewerId.equals(playerId); }

    /**
     * Single assignment: a second attach throws instead of rebinding the holder to another
     * inventory.
     */
    public void attach(Inventory inventory) {
        Objects.requireNonNull(inventory, "inventory");
        if (this.inventory != null) {
            throw new IllegalStateException("GUI holder inventory is already attached");
        }
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        // Calling this before attach throws rather than returning null.
        if (inventory == null) {
            throw new IllegalStateException("GUI holder inventory has not been attached");
        }
        return inventory;
    }
}
