// Stand-in for the Paper API (org.bukkit.event.Listener), for building and running DratariaStaff here; not the real server.
package org.bukkit.event;

public interface Listener {
}
