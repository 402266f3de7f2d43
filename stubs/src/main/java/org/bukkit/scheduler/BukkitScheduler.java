// Stand-in for the Paper API (org.bukkit.scheduler.BukkitScheduler), for building and running DratariaStaff here; not the real server.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;

/** Runs every task on the caller's thread when its tick is due. */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    private synchronized BukkitTask add(Plugin plugin, Runnable task, long delay, long period) {
        if (plugin == null || task == null) throw new IllegalArgumentException("plugin and task are required");
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled: " + plugin.getName());
        BukkitTask created = new BukkitTask(nextId++, plugin, task, currentTick + Math.max(0L, delay), period);
        tasks.add(created);
        return created;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0L, -1L); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1L, period)); }

    public synchronized void cancelTasks(Plugin plugin) { tasks.removeIf(t -> { if (t.getOwner() == plugin) t.cancel(); return t.getOwner() == plugin; }); }

    /** Stand-in: advances the clock by the given number of ticks, running what is due at each. */
    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            synchronized (this) { currentTick++; }
            runDue();
        }
    }

    /** Stand-in: runs every task due at the current tick, including ones scheduled for now by those tasks. */
    public void runDue() {
        for (int round = 0; round < 1000; round++) {
            List<BukkitTask> due = new ArrayList<>();
            synchronized (this) {
                tasks.removeIf(BukkitTask::isCancelled);
                for (BukkitTask t : tasks) if (t.due <= currentTick) due.add(t);
                if (due.isEmpty()) return;
                for (BukkitTask t : due) {
                    if (t.period > 0) t.due = currentTick + t.period; else tasks.remove(t);
                }
            }
            for (BukkitTask t : due) {
                if (t.isCancelled()) continue;
                try {
                    t.task.run();
                } catch (Throwable failure) {
                    t.getOwner().getLogger().log(Level.WARNING, "Task #" + t.getTaskId() + " for " + t.getOwner().getName() + " generated an exception", failure);
                }
            }
        }
    }
}
