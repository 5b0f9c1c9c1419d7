// Stand-in for the BungeeCord proxy's task scheduler (not the real proxy's scheduler): every task runs on its own thread; cancel by id, task or plugin.
package standin.bungee;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Unlike BungeeCord, which runs tasks on each plugin's thread pool, every scheduled task starts
 * its own daemon thread, whose waits use wait() so that a cancel wakes a waiting task at once.
 */
public class StandinScheduler implements TaskScheduler {

    private final AtomicInteger ids = new AtomicInteger();

    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();

    private final class Task implements ScheduledTask, Runnable {

        private final int id;
        private final Plugin owner;
        private final Runnable task;
        private final long delay;
        private final long period;
        private boolean cancelled;

        Task(int id, Plugin owner, Runnable task, long delay, long period) {
            this.id = id;
            this.owner = owner;
            this.task = task;
            this.delay = delay;
            this.period = period;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public Runnable getTask() {
            return task;
        }

        @Override
        public void cancel() {
            StandinScheduler.this.cancel(this);
        }

        //  Waits the milliseconds; false if the task was cancelled
        private synchronized boolean pause(long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            while (!cancelled) {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    return true;
                wait(left);
            }
            return false;
        }

        private synchronized void stop() {
            cancelled = true;
            notifyAll();
        }

        @Override
        public void run() {
            try {
                if (pause(delay))
                    do {
                        try {
                            task.run();
                        }
                        catch (Throwable throwable) {
                            ProxyServer.getInstance().getLogger().log(Level.WARNING,
                                    "Task " + id + " encountered an exception", throwable);
                        }
                    }
                    while (period > 0 && pause(period));
            }
            catch (InterruptedException ignored) {
            }
            tasks.remove(id);
        }
    }

    private ScheduledTask start(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
        int id = ids.getAndIncrement();
        Task scheduled = new Task(id, owner, task, unit.toMillis(delay), unit.toMillis(period));
        tasks.put(id, scheduled);
        Thread thread = new Thread(scheduled, owner.getDescription().getName() + " Pool Thread #" + id);
        thread.setDaemon(true);
        thread.start();
        return scheduled;
    }

    @Override
    public void cancel(int id) {
        Task task = tasks.remove(id);
        //  A running task finishes its run; a waiting one ends at once
        if (task != null)
            task.stop();
    }

    @Override
    public void cancel(ScheduledTask task) {
        cancel(task.getId());
    }

    @Override
    public int cancel(Plugin plugin) {
        int count = 0;
        for (Task task : tasks.values())
            if (task.owner == plugin) {
                cancel(task.id);
                count++;
            }
        return count;
    }

    @Override
    public ScheduledTask runAsync(Plugin owner, Runnable task) {
        return start(owner, task, 0, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
        return start(owner, task, delay, 0, unit);
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
        return start(owner, task, delay, period, unit);
    }

    @Override
    public Unsafe unsafe() {
        // BungeeCord returns access to its executor; here it throws.
        throw new UnsupportedOperationException();
    }
}
