// Stand-in for the Paper API (org.bukkit.World), for building and running DratariaStaff here; not the real server.
package org.bukkit;

public class World {
    private final String name;
    private final Location spawn;

    public World(String name, double spawnX, double spawnY, double spawnZ) {
        this.name = name;
        this.spawn = new Location(this, spawnX, spawnY, spawnZ);
    }

    public String getName() { return name; }
    public Location getSpawnLocation() { return spawn.clone(); }
    @Override public String toString() { return "World{" + name + "}"; }
}
