// Stand-in for the server API, for building and running the plug-in without a real server.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * The main thread, ticking 20 times a second. Each tick first runs the tasks that are due, then
 * the jobs queued by the console, so whatever a console line scheduled for the next tick has run
 * before the next line.
 */
public final class StandinScheduler implements BukkitScheduler {

    private static final long TICK_NANOS = 50_000_000L;

    private final StandinServer server;
    private final List<Task> tasks = new ArrayList<>();
    private final LinkedBlockingQueue<FutureTask<?>> jobs = new LinkedBlockingQueue<>();
    private final Object tickLock = new Object();
    private volatile long tick;
    private volatile boolean running;
    private Thread main;
    private int nextId = 1;

    StandinScheduler(StandinServer server) {
        this.server = server;
    }

    /** A task scheduled on the main thread. */
    public final class Task implements BukkitTask {
        private final int id;
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long next;
        private volatile boolean cancelled;

        private Task(int id, Plugin plugin, Runnable runnable, long next, long period) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.next = next;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (StandinScheduler.this) {
                tasks.remove(this);
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    /** A task of a disabled plug-in is not scheduled; a warning is printed instead. */
    private synchronized Task schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(nextId++, plugin, runnable, tick + Math.max(1, delay), period);
        // A disabled plug-in gets back a task that is already cancelled, and only a warning is
        // logged; Bukkit throws IllegalPluginAccessException instead. A null plugin is also
        // accepted, though Bukkit rejects it.
        if (plugin != null && !plugin.isEnabled()) {
            task.cancelled = true;
            server.log(Level.WARNING, null, plugin.getName() + " tried to schedule a task while disabled", null);
        } else {
            tasks.add(task);
        }
        return task;
    }

    /** Cancels every task of the plug-in. */
    synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(t -> {
            if (t.plugin != plugin) return false;
            t.cancelled = true;
            return true;
        });
    }

    // ------------------------------------------------------------------ main thread

    boolean isMainThread() {
        return Thread.currentThread() == main;
    }

    void startMainThread() {
        running = true;
        main = new Thread(this::loop, "Server thread");
        main.setDaemon(true);
        main.start();
    }

    /** Stops ticking after the current tick and waits for the main thread to end. */
    void stopMainThread() {
        running = false;
        if (!isMainThread()) {
            try {
                main.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            tick++;
            runDueTasks();
            FutureTask<?> job;
            while ((job = jobs.poll()) != null) job.run();
            synchronized (tickLock) {
                tickLock.notifyAll();
            }
            next += TICK_NANOS;
            long sleep;
            while ((sleep = next - System.nanoTime()) > 0) LockSupport.parkNanos(sleep);
            if (sleep < -20 * TICK_NANOS) next = System.nanoTime();
        }
        FutureTask<?> job;
        while ((job = jobs.poll()) != null) job.cancel(false);
        synchronized (tickLock) {
            tickLock.notifyAll();
        }
    }

    private void runDueTasks() {
        List<Task> due;
        synchronized (this) {
            due = new ArrayList<>();
            for (Task t : tasks) if (t.next <= tick) due.add(t);
        }
        due.sort(Comparator.comparingLong((Task t) -> t.next).thenComparingInt(t -> t.id));
        for (Task t : due) {
            if (t.cancelled) continue;
            try {
                t.runnable.run();
            } catch (Throwable e) {
                server.log(Level.WARNING, null, "Task #" + t.id + " for "
                        + (t.plugin == null ? "?" : t.plugin.getName()) + " generated an exception", e);
            }
            synchronized (this) {
                if (t.period > 0 && !t.cancelled) t.next = tick + t.period;
                else tasks.remove(t);
            }
        }
    }

    /** Runs the job on the main thread (inline when already there) and returns its result. */
    <T> T call(Callable<T> job) {
        if (isMainThread()) {
            try {
                return job.call();
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        if (!running) throw new IllegalStateException("The server is not running");
        FutureTask<T> task = new FutureTask<>(job);
        jobs.add(task);
        try {
            return task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error err) throw err;
            throw new IllegalStateException(e.getCause());
        } catch (java.util.concurrent.CancellationException e) {
            throw new IllegalStateException("The server stopped");
        }
    }

    /** Waits (off the main thread) until the given number of ticks has passed. */
    void awaitTicks(long ticks) {
        if (isMainThread()) throw new IllegalStateException("wait cannot run on the main thread");
        long target = tick + ticks;
        synchronized (tickLock) {
            while (tick < target && running) {
                try {
                    tickLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
