/* Stand-in for Bukkit's BukkitTask: a task due at a tick, repeated every period ticks when that is above 0. */
package org.bukkit.scheduler;

public class BukkitTask {

    private final Runnable task;
    private final long period;
    private long nextTick;
    private boolean cancelled;

    public BukkitTask(Runnable task, long nextTick, long period) {
        this.task = task;
        this.nextTick = nextTick;
        this.period = period;
    }

    public void cancel() { cancelled = true; }

    public boolean isCancelled() { return cancelled; }

    /** Runs the task when it is due at this tick; true once it will never run again. */
    public boolean runIfDue(long tick) {
        if (!cancelled && tick >= nextTick) {
            task.run();
            if (period > 0) nextTick = tick + period;
            else cancelled = true;
        }
        return cancelled;
    }
}
