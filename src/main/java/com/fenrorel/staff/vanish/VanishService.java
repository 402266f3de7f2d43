/*
 * Connects the vanish repository to live player visibility and per-player behaviour. Whether a
 * player is vanished is always read from the repository snapshot, so the repository must be loaded
 * before any method here runs. Hiding is applied per viewer with hidePlayer/showPlayer; viewers
 * holding SEE_PERMISSION still see vanished players. runtimeStates remembers each vanished
 * player's item-pickup and collision flags from before vanishing, so unvanish and shutdown can put
 * them back.
 */
package com.fenrorel.staff.vanish;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class VanishService {
    public static final String SEE_PERMISSION = "dratariastaff.vanish.see";

    private final JavaPlugin plugin;
    private final VanishRepository repository;
    /**
     * Concurrent map from player id to the flags captured at the first applyRuntimeState, removed
     * on restore or quit.
     */
    private final Map<UUID, RuntimeState> runtimeStates = new ConcurrentHashMap<>();

    public VanishService(JavaPlugin plugin, VanishRepository repository) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.repository = Objects.requireNonNull(repository, "repository");
    }

    /**
     * Returns false and only re-applies hiding when the player is already vanished. The record is
     * persisted before anything changes, so a failed write leaves the player untouched.
     */
    public boolean vanish(Player player) {
        Objects.requireNonNull(player, "player");
        if (this.isVanished(player.getUniqueId())) {
            this.refreshTarget(player);
            return false;
        }
        VanishRecord record = new VanishRecord(player.getUniqueId(), Instant.now());
        this.repository.enable(record);
        this.applyRuntimeState(player);
        this.refreshTarget(player);
        return true;
    }

    /**
     * Even without a record it still shows the player and restores captured flags, clearing any
     * leftover hidden state; it returns false in that case.
     */
    public boolean unvanish(Player player) {
        Objects.requireNonNull(player, "player");
        if (!this.isVanished(player.getUniqueId())) {
            this.showTarget(player);
            this.restoreRuntimeState(player);
            return false;
        }
        this.repository.disable(player.getUniqueId());
        this.showTarget(player);
        this.restoreRuntimeState(player);
        return true;
    }

    /**
     * Each call copies the repository map, so loops over online players copy it once per target.
     */
    public boolean isVanished(UUID playerId) {
        return this.repository.snapshot().containsKey(playerId);
    }

    public int count() {
        return this.repository.snapshot().size();
    }

    /**
     * refreshAll runs for every join, so existing vanished players get hidden from the newcomer
     * too.
     */
    public void handleJoin(Player player) {
        if (this.isVanished(player.getUniqueId())) {
            this.applyRuntimeState(player);
        }
        this.refreshAll();
    }

    /**
     * Drops the captured flags without restoring them to the player.
     */
    public void handleQuit(Player player) {
        this.runtimeStates.remove(player.getUniqueId());
    }

    /**
     * Only vanished targets are touched; visible players are not re-shown here.
     */
    public void refreshAll() {
        for (Player target : Bukkit.getOnlinePlayers()) {
            if (this.isVanished(target.getUniqueId())) {
                this.applyRuntimeState(target);
                this.refreshTarget(target);
            }
        }
    }

    /**
     * Self is skipped. For example, with target vanished, a viewer without the permission gets
     * hidePlayer and one with it gets showPlayer; for a non-vanished target every viewer gets
     * showPlayer.
     */
    public void refreshTarget(Player target) {
        boolean vanished = this.isVanished(target.getUniqueId());
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer.getUniqueId().equals(target.getUniqueId())) {
                continue;
            }
            if (vanished && !this.canSeeVanished(viewer)) {
                viewer.hidePlayer(this.plugin, target);
            } else {
                viewer.showPlayer(this.plugin, target);
            }
        }
    }

    /**
     * Shows vanished players and restores their flags but leaves the repository untouched, so
     * their records stay and are re-applied by handleJoin.
     */
    public void shutdown() {
        for (Player target : Bukkit.getOnlinePlayers()) {
            if (this.isVanished(target.getUniqueId())) {
                this.showTarget(target);
                this.restoreRuntimeState(target);
            }
        }
        this.runtimeStates.clear();
    }

    private void showTarget(Player target) {
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (!viewer.getUniqueId().equals(target.getUniqueId())) {
                viewer.showPlayer(this.plugin, target);
            }
        }
    }

    private boolean canSeeVanished(Player viewer) {
        return viewer.hasPermission(SEE_PERMISSION);
    }

    private void applyRuntimeState(Player player) {
        // computeIfAbsent captures only on the first call, so repeated calls from refreshAll never
        // overwrite the original values with the already-disabled ones.
        this.runtimeStates.computeIfAbsent(player.getUniqueId(), ignored ->
                new RuntimeState(player.getCanPickupItems(), player.isCollidable()));
        // Both config options default to true when unset.
        if (this.plugin.getConfig().getBoolean("vanish.prevent-item-pickup", true)) {
            player.setCanPickupItems(false);
        }
        if (this.plugin.getConfig().getBoolean("vanish.disable-collision", true)) {
            player.setCollidable(false);
        }
    }

    private void restoreRuntimeState(Player player) {
        // remove makes the next applyRuntimeState capture fresh values; null means nothing was
        // captured, so the player is left as is.
        RuntimeState state = this.runtimeStates.remove(player.getUniqueId());
        if (state == null) {
            return;
        }
        player.setCanPickupItems(state.canPickupItems());
        player.setCollidable(state.collidable());
    }

    private record RuntimeState(boolean canPickupItems, boolean collidable) {}
}
