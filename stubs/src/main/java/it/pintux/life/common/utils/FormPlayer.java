// Stand-in for the BedrockGUI API (it.pintux.life.common.utils.FormPlayer), for building and running DratariaStaff here; not the real BedrockGUI.
package it.pintux.life.common.utils;

import java.util.UUID;

public interface FormPlayer {
    UUID getUniqueId();
    String getName();
    void sendMessage(String message);
    boolean executeAction(String action);
    boolean hasPermission(String permission);
}
