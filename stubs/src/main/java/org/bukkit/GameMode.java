// Stand-in for the Paper API (org.bukkit.GameMode), for building and running DratariaStaff here; not the real server.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
