// Stand-in for the Paper API (org.bukkit.event.EventPriority), for building and running DratariaStaff here; not the real server.
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
