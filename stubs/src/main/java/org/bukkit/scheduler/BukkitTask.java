// Stand-in for the Paper API (org.bukkit.scheduler.BukkitTask), for building and running DratariaStaff here; not the real server.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {
    private final int id;
    private final Plugin owner;
    final Runnable task;
    long due;
    final long period;
    private boolean cancelled;

    BukkitTask(int id, Plugin owner, Runnable task, long due, long period) {
        this.id = id; this.owner = owner; this.task = task; this.due = due; this.period = period;
    }

    public int getTaskId() { return id; }
    public Plugin getOwner() { return owner; }
    public boolean isCancelled() { return cancelled; }
    public void cancel() { cancelled = true; }
}
