/*
 * Runs code on the proxy scheduler's async pool and keeps each scheduled task in a list until it
 * finishes, so cancelAllTasks can stop whatever is still pending. A task removes itself from the
 * list when its code returns or throws, and saving and removing take the same lock.
 */
package cord.chronantivpn.hu.utils;

import cord.chronantivpn.hu.Main;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class TaskUtils {

    private final Main main;
    private final TaskScheduler scheduler;
    private final List<ScheduledTask> tasks;

// --------------------------------------------------------------------------------------------------- //

    public TaskUtils(final Main main) {
        // A null main or scheduler shuts the plugin down and throws.
        if (main == null || main.SCHEDULER == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("TaskUtils class failed to load!");
        }
        this.main = main;
        this.scheduler = main.SCHEDULER;
        // BungeeCord has no main thread: tasks are saved from any thread
        this.tasks = Collections.synchronizedList(new ArrayList<>());
    }

// --------------------------------------------------------------------------------------------------- //

    public boolean runTaskAsynchronously(final Runnable code) {
        if (!validateRunnable(code)) {
            return false;
        }
        // The task leaves the list when it has run; the lock keeps it from leaving before it is saved
        final Runnable[] task = new Runnable[1];
        // The one-slot array lets the lambda compare saved tasks with itself; getTask on each
        // ScheduledTask returns the runnable that was given to runAsync.
        task[0] = () -> {
            try {
                code.run();
            } finally {
                tasks.removeIf(saved -> saved.getTask() == task[0]);
            }
        };
        // A synchronizedList locks on the list object itself, so the removeIf in the finished task
        // waits until this block has saved the task.
        synchronized (tasks) {
            return saveTask(scheduler.runAsync(main, task[0]));
        }
    }

// --------------------------------------------------------------------------------------------------- //

    public static boolean validateRunnable(final Runnable code) {
        if (code == null) {
            // A null runnable is logged and may shut the server down when SERVER_SHUTDOWN is set;
            // the caller gets false and nothing is scheduled.
            error("Runnable cannot be null!");
            return false;
        }
        return true;
    }

    public static void error(final String error) {
        ConsoleUtils.sendError("&cError! &c" + error);
        serverShutdown();
    }
    
    private static void serverShutdown() {
        if (CacheConf.SERVER_SHUTDOWN) {
            ShutdownUtils.shutdown();
        }
    }

// --------------------------------------------------------------------------------------------------- //

    private boolean saveTask(final Object task) {
        if (task instanceof ScheduledTask) {
            final ScheduledTask scheduledTask = (ScheduledTask) task;
            synchronized (tasks) {
                // The contains test keeps one entry per task.
                if (!tasks.contains(scheduledTask)) {
                    tasks.add(scheduledTask);
                }
            }
            return true;
        }
        return false;
    }

    public void cancelAllTasks() {
        synchronized (tasks) {
            // Cancelling walks a copy and then clears the list, so tasks cancelled before they
            // ran, whose finally block never runs, do not stay saved.
            for (ScheduledTask task : new ArrayList<>(tasks)) {
                task.cancel();
            }
            tasks.clear();
        }
    }
// --------------------------------------------------------------------------------------------------- //

}
