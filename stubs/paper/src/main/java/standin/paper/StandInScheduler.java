// Part of the Paper stand-in server (not the real server): Bukkit's scheduler and Folia's global region and async
// schedulers. Synchronous tasks (and Folia's global region tasks) run on the main thread ("Server thread");
// asynchronous ones on their own threads; delays are timed (a tick is 50 ms). On Folia the Bukkit scheduler refuses
// work, as Folia's does.
package standin.paper;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInScheduler implements BukkitScheduler {

    private static final long TICK_MILLIS = 50L;

    private final PaperServer server;
    private final boolean folia;
    private final ScheduledExecutorService timer;
    private final ExecutorService async;
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger asyncThreads = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();

    public final GlobalRegionScheduler globalRegion = new GlobalRegion();
    public final AsyncScheduler asyncScheduler = new Async();

    StandInScheduler(PaperServer server, boolean folia) {
        this.server = server;
        this.folia = folia;
        this.timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "Scheduler timer"));
        this.async = Executors.newCachedThreadPool(r -> daemon(r, "Craft Scheduler Thread - " + asyncThreads.incrementAndGet()));
    }

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    // ---------------------------------------------------------------- tasks

    final class Task implements ScheduledTask {

        private final int id = ids.incrementAndGet();
        private final Plugin plugin;
        private final boolean sync;
        private final boolean repeating;
        private final Consumer<Task> body;
        private volatile Future<?> future;
        private volatile ExecutionState state = ExecutionState.IDLE;

        Task(Plugin plugin, boolean sync, boolean repeating, Consumer<Task> body) {
            this.plugin = plugin;
            this.sync = sync;
            this.repeating = repeating;
            this.body = body;
        }

        /** Called by the timer (or the main thread) when the task is due. */
        void fire() {
            if (state == ExecutionState.CANCELLED) {
                return;
            }
            if (sync) {
                execute();
            } else {
                async.execute(this::execute);
            }
        }

        private void execute() {
            synchronized (this) {
                if (state == ExecutionState.CANCELLED) {
                    return;
                }
                state = ExecutionState.RUNNING;
            }
            try {
                body.accept(this);
            } catch (Throwable ex) {
                LogManager.getLogger("Minecraft").warn("Plugin " + plugin.getDescription().getFullName()
                        + " generated an exception while executing task " + id, ex);
            }
            synchronized (this) {
                if (state == ExecutionState.CANCELLED_RUNNING) {
                    state = ExecutionState.CANCELLED;
                } else if (state == ExecutionState.RUNNING) {
                    state = repeating ? ExecutionState.IDLE : ExecutionState.FINISHED;
                }
            }
            if (!repeating) {
                tasks.remove(id);
            }
        }

        @Override
        public Plugin getOwningPlugin() {
            return plugin;
        }

        @Override
        public boolean isRepeatingTask() {
            return repeating;
        }

        @Override
        public boolean isCancelled() {
            ExecutionState current = state;
            return current == ExecutionState.CANCELLED || current == ExecutionState.CANCELLED_RUNNING;
        }

        @Override
        public synchronized CancelledState cancel() {
            tasks.remove(id);
            Future<?> current = future;
            if (current != null) {
                current.cancel(false);
            }
            switch (state) {
                case IDLE:
                    state = ExecutionState.CANCELLED;
                    return repeating ? CancelledState.NEXT_RUNS_CANCELLED : CancelledState.CANCELLED_BY_CALLER;
                case RUNNING:
                    if (!repeating) {
                        return CancelledState.RUNNING;
                    }
                    state = ExecutionState.CANCELLED_RUNNING;
                    return CancelledState.NEXT_RUNS_CANCELLED;
                case FINISHED:
                    return CancelledState.ALREADY_EXECUTED;
                case CANCELLED_RUNNING:
                    return CancelledState.NEXT_RUNS_CANCELLED_ALREADY;
                default:
                    return CancelledState.CANCELLED_ALREADY;
            }
        }

        @Override
        public ExecutionState getExecutionState() {
            return state;
        }

        /** The same task as Bukkit sees it. */
        BukkitTask asBukkitTask() {
            Task task = this;
            return new BukkitTask() {
                @Override
                public int getTaskId() {
                    return id;
                }

                @Override
                public Plugin getOwner() {
                    return plugin;
                }

                @Override
                public boolean isSync() {
                    return sync;
                }

                @Override
                public boolean isCancelled() {
                    return task.isCancelled();
                }

                @Override
                public void cancel() {
                    task.cancel();
                }
            };
        }
    }

    private Task schedule(Plugin plugin, boolean sync, long delayMillis, long periodMillis, Consumer<Task> body) {
        if (plugin == null) {
            throw new IllegalArgumentException("Plugin cannot be null");
        }
        if (body == null) {
            throw new IllegalArgumentException("Task cannot be null");
        }
        if (!plugin.isEnabled()) {
            // CraftBukkit throws IllegalPluginAccessException for a disabled plugin; this stub
            // throws IllegalStateException instead.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, sync, periodMillis > 0, body);
        tasks.put(task.id, task);
        Runnable fire = sync ? () -> server.mainExecutor().execute(task::fire) : task::fire;
        if (periodMillis > 0) {
            task.future = timer.scheduleAtFixedRate(fire, Math.max(0, delayMillis), periodMillis, TimeUnit.MILLISECONDS);
        } else if (sync && delayMillis <= 0) {
            task.future = server.mainExecutor().submit(task::fire);
        } else if (!sync && delayMillis <= 0) {
            task.future = async.submit(task::execute);
        } else {
            task.future = timer.schedule(fire, delayMillis, TimeUnit.MILLISECONDS);
        }
        return task;
    }

    private void checkBukkitScheduler() {
        if (folia) {
            throw new UnsupportedOperationException();
        }
    }

    /** Cancels every task of the plugin (Bukkit's and Folia's). */
    void cancelAll(Plugin plugin) {
        for (Task task : new ArrayList<>(tasks.values())) {
            if (plugin == null || task.plugin == plugin) {
                task.cancel();
            }
        }
    }

    // ---------------------------------------------------------------- Bukkit

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        checkBukkitScheduler();
        return schedule(plugin, true, 0, 0, t -> task.run()).asBukkitTask();
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        checkBukkitScheduler();
        return schedule(plugin, true, delay * TICK_MILLIS, 0, t -> task.run()).asBukkitTask();
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        checkBukkitScheduler();
        // Any period below 1 is raised to one tick, so a period of -1 or less still repeats every
        // 50 ms. CraftBukkit raises only a period of 0 to 1 and runs a task with a period below -1
        // once, without repeating.
        return schedule(plugin, true, delay * TICK_MILLIS, Math.max(1, period) * TICK_MILLIS, t -> task.run()).asBukkitTask();
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        checkBukkitScheduler();
        return schedule(plugin, false, 0, 0, t -> task.run()).asBukkitTask();
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        checkBukkitScheduler();
        return schedule(plugin, false, delay * TICK_MILLIS, 0, t -> task.run()).asBukkitTask();
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        checkBukkitScheduler();
        return schedule(plugin, false, delay * TICK_MILLIS, Math.max(1, period) * TICK_MILLIS, t -> task.run()).asBukkitTask();
    }

    @Override
    public void cancelTask(int taskId) {
        checkBukkitScheduler();
        Task task = tasks.get(taskId);
        if (task != null) {
            task.cancel();
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        checkBukkitScheduler();
        // A null plugin here cancels every task, because cancelAll treats null as matching all
        // tasks; CraftBukkit rejects a null plugin with IllegalArgumentException.
        cancelAll(plugin);
    }

    @Override
    public boolean isCurrentlyRunning(int taskId) {
        checkBukkitScheduler();
        Task task = tasks.get(taskId);
        return task != null && task.state == ScheduledTask.ExecutionState.RUNNING;
    }

    @Override
    public boolean isQueued(int taskId) {
        checkBukkitScheduler();
        return tasks.containsKey(taskId);
    }

    // ---------------------------------------------------------------- Folia

    private final class GlobalRegion implements GlobalRegionScheduler {

        @Override
        public void execute(Plugin plugin, Runnable run) {
            run(plugin, task -> run.run());
        }

        @Override
        public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
            return schedule(plugin, true, 0, 0, task::accept);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
            if (delayTicks <= 0) {
                throw new IllegalArgumentException("Delay ticks may not be <= 0");
            }
            return schedule(plugin, true, delayTicks * TICK_MILLIS, 0, task::accept);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
            if (initialDelayTicks <= 0) {
                throw new IllegalArgumentException("Initial delay ticks may not be <= 0");
            }
            if (periodTicks <= 0) {
                throw new IllegalArgumentException("Period ticks may not be <= 0");
            }
            return schedule(plugin, true, initialDelayTicks * TICK_MILLIS, periodTicks * TICK_MILLIS, task::accept);
        }

        @Override
        public void cancelTasks(Plugin plugin) {
            for (Task task : new ArrayList<>(tasks.values())) {
                if (task.plugin == plugin && task.sync) {
                    task.cancel();
                }
            }
        }
    }

    private final class Async implements AsyncScheduler {

        @Override
        public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
            return schedule(plugin, false, 0, 0, task::accept);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
            if (delay < 0) {
                throw new IllegalArgumentException("Delay may not be < 0");
            }
            return schedule(plugin, false, unit.toMillis(delay), 0, task::accept);
        }

        @Override
        public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
            if (initialDelay < 0) {
                throw new IllegalArgumentException("Initial delay may not be < 0");
            }
            if (period <= 0) {
                throw new IllegalArgumentException("Period may not be <= 0");
            }
            return schedule(plugin, false, unit.toMillis(initialDelay), unit.toMillis(period), task::accept);
        }

        @Override
        public void cancelTasks(Plugin plugin) {
            for (Task task : new ArrayList<>(tasks.values())) {
                if (task.plugin == plugin && !task.sync) {
                    task.cancel();
                }
            }
        }
    }
}
