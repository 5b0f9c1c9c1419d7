package folia.chronantivpn.hu;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bukkit.Server;

/**
 * Wraps Folia's global-region and async schedulers. Every scheduled task is kept so cancelAllTasks
 * can stop them.
 */
public class FoliaTask {

  private final Main main;

  private final Server server;

  private GlobalRegionScheduler scheduler;

  private AsyncScheduler schedulerAsynchronously;

  private final List<ScheduledTask> tasks;

  /**
   * Folia plugin constructor.
   *
   * @param main Main instance
   */
  public FoliaTask(Main main) {
    this.main = main;

    // server is final, so it is assigned inside the check. A null main or server calls the
    // shutdown helper and aborts construction.
    if (main == null || (server = main.SERVER) == null) {
      ShutdownUtils.shutdown();
      throw new NullPointerException("FoliaTask class failed to load!");
    }

    // Both schedulers are required, and a missing one aborts construction the same way.
    if ((scheduler = server.getGlobalRegionScheduler()) == null
        || (schedulerAsynchronously = server.getAsyncScheduler()) == null) {
      ShutdownUtils.shutdown();
      throw new NullPointerException("Task starters not found!");
    }

    this.tasks = new ArrayList<>();
  }

  /**
   * Running synchronous tasks by the global region scheduler.
   *
   * @param code Runnable instance
   * @return boolean
   */
  public boolean runTaskSynchronously(Runnable code) {
    if (!TaskUtils.validateRunnable(code)) {
      return false;
    }

    try {
      // The scheduler hands a ScheduledTask to the consumer, which ignores it and runs the
      // Runnable. A NoSuchMethodError from a scheduler with a different signature is logged and
      // reported as false.
      return saveTask(scheduler.run(main, consumer -> code.run()));
    } catch (NoSuchMethodError e) {
      TaskUtils.error("There are different data in the method fields!");
      return false;
    }
  }

  /**
   * Running delayed synchronous tasks by the global region scheduler.
   *
   * @param code Runnable instance
   * @param seconds delay in seconds
   * @return boolean
   */
  public boolean runTaskLaterSynchronously(Runnable code, int seconds) {
    if (!TaskUtils.validateRunnable(code) || !TaskUtils.validateSeconds(seconds)) {
      return false;
    }

    try {
      // Global-region delays are in ticks, so seconds go through TaskUtils.getTicks. The async
      // methods below pass seconds with a TimeUnit instead.
      return saveTask(
          scheduler.runDelayed(main, consumer -> code.run(), TaskUtils.getTicks(seconds)));
    } catch (NoSuchMethodError e) {
      TaskUtils.error("There are different data in the method fields!");
      return false;
    }
  }

  /**
   * Run timed synchronous tasks by the global region scheduler.
   *
   * @param code Runnable instance
   * @param delaySeconds delay in seconds
   * @param periodSeconds number of seconds between task activations
   * @return boolean
   */
  public boolean runTaskTimerSynchronously(Runnable code, int delaySeconds, int periodSeconds) {
    if (!TaskUtils.validateRunnable(code)
        || !TaskUtils.validateSeconds(delaySeconds)
        || !TaskUtils.validateSeconds(periodSeconds)) {
      return false;
    }

    try {
      // Both the delay and the period are converted to ticks here.
      return saveTask(
          scheduler.runAtFixedRate(
              main, consumer -> code.run(), TaskUtils.getTicks(delaySeconds), TaskUtils.getTicks(periodSeconds)));
    } catch (NoSuchMethodError e) {
      TaskUtils.error("There are different data in the method fields!");
      return false;
    }
  }

  /**
   * Running asynchronous tasks by the async scheduler.
   *
   * @param code Runnable instance
   * @return boolean
   */
  public boolean runTaskAsynchronously(Runnable code) {
    if (!TaskUtils.validateRunnable(code)) {
      return false;
    }

    try {
      return saveTask(schedulerAsynchronously.runNow(main, consumer -> code.run()));
    } catch (NoSuchMethodError e) {
      TaskUtils.error("There are different data in the method fields!");
      return false;
    }
  }

  /**
   * Running delayed asynchronous tasks by the async scheduler.
   *
   * @param code Runnable instance
   * @param seconds delay in seconds
   * @return boolean
   */
  public boolean runTaskLaterAsynchronously(Runnable code, int seconds) {
    if (!TaskUtils.validateRunnable(code) || !TaskUtils.validateSeconds(seconds)) {
      return false;
    }

    try {
      // Async timing is wall-clock seconds, so it does not depend on the server tick rate.
      return saveTask(
          schedulerAsynchronously.runDelayed(
              main, consumer -> code.run(), seconds, TimeUnit.SECONDS));
    } catch (NoSuchMethodError e) {
      TaskUtils.error("There are different data in the method fields!");
      return false;
    }
  }

  /**
   * Run timed asynchronous tasks by the async scheduler.
   *
   * @param code Runnable instance
   * @param delaySeconds delay in seconds
   * @param periodSeconds number of seconds between task activations
   * @return boolean
   */
  public boolean runTaskTimerAsynchronously(Runnable code, int delaySeconds, int periodSeconds) {
    if (!TaskUtils.validateRunnable(code)
        || !TaskUtils.validateSeconds(delaySeconds)
        || !TaskUtils.validateSeconds(periodSeconds)) {
      return false;
    }

    try {
      return saveTask(
          schedulerAsynchronously.runAtFixedRate(
              main, consumer -> code.run(), delaySeconds, periodSeconds, TimeUnit.SECONDS));
    } catch (NoSuchMethodError e) {
      TaskUtils.error("There are different data in the method fields!");
      return false;
    }
  }

  /**
   * Stores the object if it is a ScheduledTask, and drops the stored tasks that have finished or were cancelled.
   *
   * @param task Any object
   * @return boolean
   */
  public boolean saveTask(Object task) {
    // Anything that is not a ScheduledTask, including null, returns false, so the run methods
    // report the scheduling as failed.
    if (task instanceof ScheduledTask foliaTask) {

      // The list is only read or changed under its own lock, which cancelAllTasks shares.
      synchronized (tasks) {
        // Pruning on every save keeps finished one-shot and cancelled tasks from piling up.
        tasks.removeIf(saved -> saved.isCancelled()
            || saved.getExecutionState() == ScheduledTask.ExecutionState.FINISHED);
        // A task already stored is not added twice.
        if (!tasks.contains(foliaTask)) {
          tasks.add(foliaTask);
        }
      }

      return true;
    }

    return false;
  }

  /** Cancels all stored tasks and clears the list. */
  public void cancelAllTasks() {
    synchronized (tasks) {
      // Loops over a snapshot, then clears every entry whatever cancel did.
      for (ScheduledTask task : new ArrayList<>(tasks)) {
        task.cancel();
      }

      tasks.clear();
    }
  }
}
