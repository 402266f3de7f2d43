// Stand-in for the Paper API (org.bukkit.event.Event), for building and running DratariaStaff here; not the real server.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }
}
