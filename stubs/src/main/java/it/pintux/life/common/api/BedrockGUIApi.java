// Stand-in for the BedrockGUI API (it.pintux.life.common.api.BedrockGUIApi), for building and running DratariaStaff here; not the real BedrockGUI.
package it.pintux.life.common.api;

import com.fenrorel.standin.StandInPlayer;
import it.pintux.life.common.utils.FormPlayer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;

/** Simple forms for players who joined with "bedrock": a sent form is printed and answered with "form <name> <n|close>". */
public class BedrockGUIApi {
    private static BedrockGUIApi instance;
    private final Server server;
    private final Logger logger;
    private final Map<UUID, Sent> open = new HashMap<>();

    private record Sent(SimpleFormBuilder form, FormPlayer player) {}

    public BedrockGUIApi(Server server, Logger logger) {
        this.server = server;
        this.logger = logger;
    }

    public static BedrockGUIApi getInstance() { return instance; }
    public static void setInstance(BedrockGUIApi api) { instance = api; }

    public SimpleFormBuilder createSimpleForm(String title) { return new SimpleFormBuilder(this, title); }

    public boolean canReceiveForms(FormPlayer player) {
        return player != null && server.getPlayer(player.getUniqueId()) instanceof StandInPlayer p && p.isBedrock();
    }

    /** Stand-in: answers the player's open form with a button number (from 1) or "close"; returns false if there is none. */
    public boolean answer(UUID playerId, String choice) {
        Sent sent;
        synchronized (this) { sent = open.remove(playerId); }
        if (sent == null) return false;
        SimpleFormBuilder form = sent.form();
        Consumer<FormPlayer> action;
        if (choice.equalsIgnoreCase("close")) {
            action = form.onClose;
        } else {
            int n;
            try { n = Integer.parseInt(choice); } catch (NumberFormatException e) { n = -1; }
            if (n < 1 || n > form.labels.size()) {
                synchronized (this) { open.putIfAbsent(playerId, sent); }
                throw new IllegalArgumentException("no button " + choice + " (1-" + form.labels.size() + ")");
            }
            action = form.actions.get(n - 1);
        }
        if (action != null) {
            try {
                action.accept(sent.player());
            } catch (RuntimeException failure) {
                logger.log(Level.SEVERE, "Form callback failed", failure);
            }
        }
        return true;
    }

    public synchronized void clear() { open.clear(); }

    public static class SimpleFormBuilder {
        private final BedrockGUIApi api;
        private final String title;
        private String content = "";
        private final List<String> labels = new ArrayList<>();
        private final List<Consumer<FormPlayer>> actions = new ArrayList<>();
        private Consumer<FormPlayer> onClose;

        SimpleFormBuilder(BedrockGUIApi api, String title) {
            this.api = api;
            this.title = title;
        }

        public SimpleFormBuilder content(String text) { content = text == null ? "" : text; return this; }
        public SimpleFormBuilder button(String label, Consumer<FormPlayer> onClick) { labels.add(label); actions.add(onClick); return this; }
        public SimpleFormBuilder onClose(Consumer<FormPlayer> callback) { onClose = callback; return this; }

        public CompletableFuture<Void> send(FormPlayer player) {
            if (!api.canReceiveForms(player)) return CompletableFuture.failedFuture(new IllegalStateException(player.getName() + " cannot receive forms"));
            synchronized (api) { api.open.put(player.getUniqueId(), new Sent(this, player)); }
            String name = player.getName();
            api.server.print("[form " + name + "] " + title);
            if (!content.isEmpty()) api.server.print(Server.flat(content));
            for (int i = 0; i < labels.size(); i++) api.server.print("  " + (i + 1) + ": " + Server.flat(labels.get(i)));
            return CompletableFuture.completedFuture(null);
        }
    }
}
