package uulm.teamname.marvelous.server.lobby;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Manages expiration timer for lobbies.
 */
public class LifetimeTimer {
  /**
   * One-shot timer: the callback runs once, on its own thread, maxGameTime seconds after
   * startTimer.
   */
  private final ScheduledExecutorService timer;
  private final int maxGameTime;
  private final Runnable callback;
  private ScheduledFuture<?> current;

  /**
   * Constructor for instantiating lifetime timer.
   * 
   * @param maxGameTime max duration in seconds until game will be won
   * @param callback triggered on timeout of lifetime timer
   */
  LifetimeTimer(int maxGameTime, Runnable callback) {
    // The thread name comes from the thread that builds the timer, giving
    // "<creator>-LifetimeTimerThread".
    String lobbyThreadName = Thread.currentThread().getName();
    ThreadFactory threadFactory =
        r -> new Thread(r, lobbyThreadName + "-LifetimeTimerThread");
    this.timer = Executors.newSingleThreadScheduledExecutor(threadFactory);
    this.maxGameTime = maxGameTime;
    this.callback = callback;
  }

  /**
   * Starts the timer to measure the lifetime of lobbies.
   */
  void startTimer() {
    // Each call schedules one more run of the callback.
    current = timer.schedule(callback, maxGameTime, TimeUnit.SECONDS);
  }

  /**
   * Stops the timer, prevents the callback from being executed, and ends the timer's thread.
   */
  void clear() {
    if (current != null) {
      current.cancel(false);
    }
    timer.shutdown();
  }
}
