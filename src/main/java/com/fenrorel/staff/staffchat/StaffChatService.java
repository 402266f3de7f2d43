/*
 * Runs a staff chat channel made of two parts: an in-memory set of per-player toggles, and send,
 * which checks config and permissions, broadcasts a formatted line to viewers and logs it.
 */
package com.fenrorel.staff.staffchat;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class StaffChatService { public static final String SEND_PERMISSION="dratariastaff.staffchat.send"; public static final String VIEW_PERMISSION="dratariastaff.staffchat.view";
    /**
     * A concurrent set, so toggles can be read and changed from any thread; entries stay until
     * they are cleared.
     */
    private final JavaPlugin plugin; private final Set<UUID> toggled=ConcurrentHashMap.newKeySet();
    public StaffChatService(JavaPlugin plugin){this.plugin=Objects.requireNonNull(plugin, "plugin");}
    /**
     * setEnabled returns the state it just set, so toggle reports the new state.
     */
    public boolean available(){return plugin.getConfig().getBoolean("staff-chat.enabled",true);} public boolean enabled(UUID playerId){return toggled.contains(playerId);} public boolean setEnabled(UUID playerId, boolean enabled){Objects.requireNonNull(playerId, "playerId"); if(enabled)toggled.add(playerId); else toggled.remove(playerId); return enabled;} public boolean toggle(UUID playerId){return setEnabled(playerId, !enabled(playerId));} public void clear(UUID playerId){toggled.remove(playerId);}
    /**
     * Does nothing if chat is disabled in config, the sender or message is missing or blank, or
     * the sender lacks SEND_PERMISSION. The trimmed message is used for both output and the log,
     * and the sender sees the line only if they also hold VIEW_PERMISSION.
     */
    public void send(Player sender,String message){if(!available()||sender==null||message==null||message.isBlank()||!sender.hasPermission(SEND_PERMISSION))return; Component rendered=Component.text("[Staff] ",NamedTextColor.DARK_AQUA).append(Component.text(sender.getName(),NamedTextColor.AQUA)).append(Component.text(": "+message.trim(),NamedTextColor.WHITE)); for(Player player:plugin.getServer().getOnlinePlayers()) if(player.hasPermission(VIEW_PERMISSION)) player.sendMessage(rendered); plugin.getLogger().info("[STAFF_CHAT] "+sender.getName()+": "+message.trim());}
}
