/*
 * Lists the external staff tools a sender can open on a player. StaffIntegrationService uses the
 * accepted plugin names to test availability, the native permission to gate the sender, and the
 * config path with the default template to build the command. fromKey turns a stored or typed key
 * back into a constant, and dratariaPermission derives this plugin's own node from the key.
 */
package com.fenrorel.staff.integration;

import java.util.List;
import java.util.Objects;

public enum StaffIntegrationType {
    /**
     * Arguments in order: key, display name, accepted plugin names, native permission node, config
     * path of the command override, default command template with {player} as the placeholder.
     */
    INVSEE(
            "invsee",
            "InvSee++ Inventory",
            List.of("InvSee++", "InvSeePlusPlus"),
            "invseeplusplus.invsee.view",
            "integrations.invsee.command",
            "invsee {player}"
    ),
    ENDERSEE(
            "endersee",
            "InvSee++ Ender Chest",
            List.of("InvSee++", "InvSeePlusPlus"),
            "invseeplusplus.endersee.view",
            "integrations.endersee.command",
            "endersee {player}"
    ),
    COREPROTECT(
            "coreprotect",
            "CoreProtect",
            List.of("CoreProtect"),
            "coreprotect.lookup",
            "integrations.coreprotect.command",
            "co lookup u:{player} t:24h"
    ),
    GRIM(
            "grim",
            "Grim",
            List.of("GrimAC", "Grim"),
            "grim.profile",
            "integrations.grim.command",
            "grim profile {player}"
    ),
    CLAIMS(
            "claims",
            "GriefPrevention",
            List.of("GriefPrevention"),
            "griefprevention.claimslistother",
            "integrations.claims.command",
            "claimslist {player}"
    ),
    PERMISSIONS(
            "permissions",
            "LuckPerms",
            List.of("LuckPerms"),
            "luckperms.user.info",
            "integrations.permissions.command",
            "lp user {player} info"
    );

    private final String key;
    private final String displayName;
    private final List<String> pluginNames;
    private final String nativePermission;
    private final String configPath;
    private final String defaultCommand;

    StaffIntegrationType(
            String key,
            String displayName,
            List<String> pluginNames,
            String nativePermission,
            String configPath,
            String defaultCommand
    ) {
        this.key = Objects.requireNonNull(key, "key");
        this.displayName = Objects.requireNonNull(displayName, "displayName");
        // List.copyOf gives an unmodifiable copy and rejects null elements, so pluginNames() can
        // hand out the list directly.
        this.pluginNames = List.copyOf(Objects.requireNonNull(pluginNames, "pluginNames"));
        this.nativePermission = Objects.requireNonNull(nativePermission, "nativePermission");
        this.configPath = Objects.requireNonNull(configPath, "configPath");
        this.defaultCommand = Objects.requireNonNull(defaultCommand, "defaultCommand");
    }

    /**
     * The key feeds both fromKey lookups and the derived permission node, so changing one changes
     * config-facing names.
     */
    public String key() {
        return key;
    }

    public String displayName() {
        return displayName;
    }

    public List<String> pluginNames() {
        return pluginNames;
    }

    public String nativePermission() {
        return nativePermission;
    }

    public String configPath() {
        return configPath;
    }

    public String defaultCommand() {
        return defaultCommand;
    }

    /**
     * The node is built by appending the key, e.g. CLAIMS gives
     * "dratariastaff.integrations.claims".
     */
    public String dratariaPermission() {
        return "dratariastaff.integrations." + key;
    }

    /**
     * Matching ignores case, so "Grim" and "GRIM" both return GRIM. A null argument or an unknown
     * key returns null rather than throwing, so callers must check the result.
     */
    public static StaffIntegrationType fromKey(String key) {
        if (key == null) {
            return null;
        }
        for (StaffIntegrationType type : values()) {
            if (type.key.equalsIgnoreCase(key)) {
                return type;
            }
        }
        return null;
    }
}
