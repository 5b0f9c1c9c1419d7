/*
 * Wraps task scheduling so that callers get a boolean saying whether a task was scheduled, on both
 * Folia and Bukkit. On Folia each call is forwarded to FoliaTask. Otherwise the arguments are
 * validated, seconds are turned into ticks, and the task is submitted through BukkitScheduler with
 * Main as its owner. The returned BukkitTask is then recorded so that cancelAllTasks can cancel
 * it. A validation failure logs an error and stops the server when CacheConf.SERVER_SHUTDOWN is
 * set.
 */
package bukkit.chronantivpn.hu.utils;

import bukkit.chronantivpn.hu.Main;

import folia.chronantivpn.hu.FoliaTask;

import java.util.ArrayList;
import java.util.List;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class TaskUtils {

    private final Main main;
    private final BukkitScheduler scheduler;
    /**
     * When true, foliaTask is non-null and handles validation and tracking, and the Bukkit
     * scheduler goes unused.
     */
    private final boolean checkFolia;
    private final FoliaTask foliaTask;
    /**
     * Read and changed only inside synchronized(tasks), so threads that schedule at the same time
     * do not corrupt the list.
     */
    private final List<BukkitTask> tasks;

// --------------------------------------------------------------------------------------------------- //

    public TaskUtils(final Main main) {
        // Without a scheduler nothing here can work, so the server is stopped before the exception
        // is thrown.
        if (main == null || main.SCHEDULER == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("TaskUtils class failed to load!");
        }
        this.main = main;
        this.scheduler = main.SCHEDULER;
        this.checkFolia = Main.checkFolia();
        if (checkFolia) {
            this.foliaTask = new FoliaTask(main);
        } else {
            this.foliaTask = null;
        }
        this.tasks = new ArrayList<>();
    }

// --------------------------------------------------------------------------------------------------- //

    public boolean runTaskSynchronously(final Runnable code) {
        if (checkFolia) {
            // The Folia path skips the local validation, so FoliaTask must check its own
            // arguments.
            return foliaTask.runTaskSynchronously(code);
        }
        if (!validateRunnable(code)) {
            return false;
        }
        return saveTask(scheduler.runTask(main, code));
    }
    
    public boolean runTaskLaterSynchronously(final Runnable code, final int seconds) {
        if (checkFolia) {
            return foliaTask.runTaskLaterSynchronously(code, seconds);
        }
        if (!validateRunnable(code) || !validateSeconds(seconds)) {
            return false;
        }
        // The delay is converted to ticks, for example 3 seconds become 60 ticks.
        return saveTask(scheduler.runTaskLater(main, code, getTicks(seconds)));
    }
    
    public boolean runTaskAsynchronously(final Runnable code) {
        if (checkFolia) {
            return foliaTask.runTaskAsynchronously(code);
        }
        if (!validateRunnable(code)) {
            return false;
        }
        return saveTask(scheduler.runTaskAsynchronously(main, code));
    }
    
    public boolean runTaskLaterAsynchronously(final Runnable code, final int seconds) {
        if (checkFolia) {
            return foliaTask.runTaskLaterAsynchronously(code, seconds);
        }
        if (!validateRunnable(code) || !validateSeconds(seconds)) {
            return false;
        }
        return saveTask(scheduler.runTaskLaterAsynchronously(main, code, getTicks(seconds)));
    }
    
    public boolean runTaskTimerAsynchronously(final Runnable code, final int delaySeconds, final int periodSeconds) {
        if (checkFolia) {
            return foliaTask.runTaskTimerAsynchronously(code, delaySeconds, periodSeconds);
        }
        if (!validateRunnable(code) || !validateSeconds(delaySeconds) || !validateSeconds(periodSeconds)) {
            return false;
        }
        // The delay and period are converted separately, for example a delay of 2 and a period of
        // 5 seconds become 40 and 100 ticks.
        return saveTask(scheduler.runTaskTimerAsynchronously(main, code, getTicks(delaySeconds), getTicks(periodSeconds)));
    }

// --------------------------------------------------------------------------------------------------- //

    public static boolean validateRunnable(final Runnable code) {
        if (code == null) {
            error("Runnable cannot be null!");
            return false;
        }
        return true;
    }

    public static boolean validateSeconds(final int seconds) {
        // Zero passes; only negative values are rejected.
        if (seconds < 0) {
            error("Seconds cannot have a minus value!");
            return false;
        }
        return true;
    }

    public static void error(final String error) {
        // Every validation error goes through here, so a rejected argument can also stop the
        // server.
        ConsoleUtils.sendError("&cError! &c" + error);
        serverShutdown();
    }
    
    private static void serverShutdown() {
        if (CacheConf.SERVER_SHUTDOWN) {
            ShutdownUtils.shutdown();
        }
    }

// --------------------------------------------------------------------------------------------------- //

    public static int getTicks(final int seconds) {
        // Assumes 20 ticks per second; values above 107,374,182 seconds overflow int.
        return seconds * 20;
    }

// --------------------------------------------------------------------------------------------------- //

    private boolean saveTask(final Object task) {
        if (checkFolia) {
            return foliaTask.saveTask(task);
        }
        if (task instanceof BukkitTask) {
            final BukkitTask bukkitTask = (BukkitTask) task;
            synchronized (tasks) {
                // Tasks that have run or were cancelled are no longer queued
                tasks.removeIf(saved -> !scheduler.isQueued(saved.getTaskId()));
                // The contains check stops the same task from being recorded twice.
                if (!tasks.contains(bukkitTask)) {
                    tasks.add(bukkitTask);
                }
            }
            return true;
        }
        // A result that is not a BukkitTask, null included, counts as a failed schedule.
        return false;
    }

    public void cancelAllTasks() {
        if (!checkFolia) {
            synchronized (tasks) {
                // Cancels a snapshot of the tracked tasks, then clears the list so later
                // registrations start empty.
                for (BukkitTask task : new ArrayList<>(tasks)) {
                    task.cancel();
                }
                tasks.clear();
            }
            return;
        }
        // On Folia, cancellation is left to FoliaTask, which keeps its own records.
        foliaTask.cancelAllTasks();
    }
// --------------------------------------------------------------------------------------------------- //

}
