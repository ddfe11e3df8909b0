/*
 * Schedules, for each of the two players, a warning callback and a timeout callback on one
 * background thread. refreshTimer restarts both countdowns for the given player by cancelling that
 * player's pending futures and scheduling new ones, so a player who keeps acting never reaches
 * either callback. The two players' timers are independent of each other. clear cancels all four
 * futures and shuts the executor down, so refreshTimer must not be called after clear, because the
 * executor would then reject new tasks.
 */
package uulm.teamname.marvelous.server.lobby;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.tinylog.Logger;

import uulm.teamname.marvelous.server.lobbymanager.Participant;

/**
 * This timer runs a function when the time for a turn of either player has run out.
 */
public class TimeoutTimer {

    // thread that handles the timer
    private final ScheduledExecutorService timer;

    // futures for both playerOne and playerTwo
    private ScheduledFuture<Participant> player1AlmostTimeout;
    private ScheduledFuture<Participant> player1Timeout;
    private ScheduledFuture<Participant> player2AlmostTimeout;
    private ScheduledFuture<Participant> player2Timeout;

    /**
     * Receives the participant and the number of seconds still left before their timeout fires.
     */
    private final BiConsumer<Participant, Integer> almostTimeoutCallback;
    private final Consumer<Participant> timeoutCallback;

    /**
     * Seconds after which almostTimeoutCallback is called.
     */
    private final int almostTimeoutTime;

    /**
     * Seconds, after which timeoutCallback is called.
     */
    private final int timeoutTime;

    public TimeoutTimer(final int timeoutTime,
                        final BiConsumer<Participant, Integer> almostTimeoutCallback,
                        final Consumer<Participant> timeoutCallback) {
        this.almostTimeoutCallback = almostTimeoutCallback;
        this.timeoutCallback = timeoutCallback;
        this.timeoutTime = timeoutTime;
        // Worked examples: timeoutTime 60 gives max(45, 5) = 45, so the warning comes with 15
        // seconds left. timeoutTime 10 gives max(-5, 5) = 5, so 5 seconds are left. timeoutTime 3
        // gives max(-12, 3) = 3, so the warning and the timeout fire together with 0 seconds left.
        this.almostTimeoutTime = Math.max(timeoutTime - 15, Math.min(timeoutTime, 5)); // Math.max and Math.min are
        // used simultaneously to prevent
        // an edge case if timeoutTime < 15, which would manifest itself in almostTimeoutTime being negative.

        String lobbyThreadName = Thread.currentThread().getName();
        // The thread name is taken from whichever thread calls the constructor, so timer threads
        // can be traced back to their lobby in logs.
        ThreadFactory threadFactory = r -> new Thread(r, lobbyThreadName + "-timeoutTimer");
        this.timer = Executors.newSingleThreadScheduledExecutor(threadFactory);
    }

    /**
     * Spectators fall through to the last case, which only logs a warning and schedules nothing.
     */
    public void refreshTimer(final Participant participant) {
        Logger.debug("Refreshing turnTimer for participant of type '{}'", participant.type);

        switch (participant.type) {
            case PlayerOne -> {
                Logger.trace("Was playerOne, refreshing...");

                // cancel(false) lets a callback that is already running finish. Cancelling a
                // future that has already completed does nothing, so this is harmless after a
                // timeout.
                if (this.player1AlmostTimeout != null) this.player1AlmostTimeout.cancel(false);
                this.player1AlmostTimeout = timer.schedule(() -> {
                    // This passes the gap between the two delays, for example 60 - 45 = 15.
                    almostTimeoutCallback.accept(participant, timeoutTime - almostTimeoutTime);
                    return participant;
                }, almostTimeoutTime, TimeUnit.SECONDS);

                if (this.player1Timeout != null) this.player1Timeout.cancel(false);
                this.player1Timeout = timer.schedule(() -> {
                    timeoutCallback.accept(participant);
                    return participant;
                }, timeoutTime, TimeUnit.SECONDS);
            }
            case PlayerTwo -> {
                Logger.trace("Was playerTwo, refreshing...");

                if (this.player2AlmostTimeout != null) this.player2AlmostTimeout.cancel(false);
                this.player2AlmostTimeout = timer.schedule(() -> {
                    almostTimeoutCallback.accept(participant, timeoutTime - almostTimeoutTime);
                    return participant;
                }, almostTimeoutTime, TimeUnit.SECONDS);

                if (this.player2Timeout != null) this.player2Timeout.cancel(false);
                this.player2Timeout = timer.schedule(() -> {
                    timeoutCallback.accept(participant);
                    return participant;
                }, timeoutTime, TimeUnit.SECONDS);
            }
            case Spectator -> Logger.warn("Timeout called on spectator '{}'. This is probably a bug.",
                    participant.id.getName());
        }
    }

    /**
     * Stops the warnings and timeouts of both players, prevents their callbacks from being executed,
     * and ends the timer's thread.
     */
    public void clear() {
        Logger.trace("Clearing timeoutTimer");
        if (this.player1AlmostTimeout != null) this.player1AlmostTimeout.cancel(false);
        if (this.player1Timeout != null) this.player1Timeout.cancel(false);
        if (this.player2AlmostTimeout != null) this.player2AlmostTimeout.cancel(false);
        if (this.player2Timeout != null) this.player2Timeout.cancel(false);
        // The futures are cancelled first because the executor's default policy still runs delayed
        // tasks that were queued before shutdown. Cancelled tasks are not run.
        this.timer.shutdown();
    }
}
