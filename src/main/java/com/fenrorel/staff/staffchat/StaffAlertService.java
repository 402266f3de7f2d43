/*
 * Sends staff-prefixed alerts to online players who hold a given permission, including a formatted
 * moderation-action line that config can switch off.
 */
package com.fenrorel.staff.staffchat;

import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class StaffAlertService {
    private final JavaPlugin plugin;
    public StaffAlertService(JavaPlugin plugin){this.plugin=Objects.requireNonNull(plugin, "plugin");}
    /**
     * A null or blank permission sends the alert to every online player.
     */
    public void broadcast(Component message, String permission){Component rendered=Component.text("[Staff] ", NamedTextColor.DARK_AQUA).append(message); for(Player player:plugin.getServer().getOnlinePlayers()) if(permission==null||permission.isBlank()||player.hasPermission(permission)) player.sendMessage(rendered);}
    /**
     * The alert is off only when staff-chat.moderation-action-alerts is false. For example, staff
     * "mod", action "BAN", target "target1" and a blank reason render "mod -> BAN -> target1 | No
     * reason specified".
     */
    public void moderationAction(String staffName, String action, String targetName, String reason){if(!plugin.getConfig().getBoolean("staff-chat.moderation-action-alerts",true))return; String safeReason=reason==null||reason.isBlank()?"No reason specified":reason; broadcast(Component.text(staffName+" -> "+action+" -> "+targetName+" | "+safeReason, NamedTextColor.YELLOW), "dratariastaff.alert.receive");}
}
