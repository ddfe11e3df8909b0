package uulm.teamname.marvelous.server.lobby;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.tinylog.Logger;

import uulm.teamname.marvelous.gamelibrary.messages.ParticipantType;
import uulm.teamname.marvelous.server.lobbymanager.Participant;

/**
 * A single timer is shared by both players. Starting a turn cancels the previous one, so at most
 * one timeout is pending.
 */
public class TurnTimeoutTimer {

    private final ScheduledExecutorService timer;
    private final Consumer<Participant> callback;
    private final int maxRoundTime;
    private ScheduledFuture<Participant> current;

    /**
     * Initializes with the absolute maximum time for a turn in seconds
     * after which the timer will elapse and the specified callback function will be called.
     *
     * @param maxRoundTime The time in seconds for a player. This is an absolute time-limit.
     * @param callback     The function, called when the turn times out.
     */
    public TurnTimeoutTimer(final int maxRoundTime, final Consumer<Participant> callback) {
        String lobbyThreadName = Thread.currentThread().getName();
        ThreadFactory threadFactory = r -> new Thread(r, lobbyThreadName + "-TurnTimerThread");
        this.timer = Executors.newSingleThreadScheduledExecutor(threadFactory);

        this.maxRoundTime = maxRoundTime;
        this.callback = callback;
    }

    /**
     * Starts the timer when invoked.
     */
    public void startTurnTimer(final Participant participant) {
        // This throws before clear(), so a call for a spectator leaves the running turn timer
        // untouched.
        if (participant.type == ParticipantType.Spectator)
            throw new IllegalStateException("Spectators don't have TurnTime");

        // Cancelling first keeps the previous player's timeout from firing after the turn has
        // moved on.
        clear();

        Logger.debug("Starting turn timer for participant '{}' with role {}",
                participant.id.getName(), participant.type);
        this.current = this.timer.schedule(() -> {
            callback.accept(participant);
            return participant;
        }, this.maxRoundTime, TimeUnit.SECONDS);
    }

    /**
     * Stops the timer, prevents the callback from being executed.
     */
    public void clear() {
        Logger.trace("Clearing timer");
        if (this.current != null) {
            // cancel(true) also interrupts the callback if it is already running. Cancelling a
            // finished or cancelled future has no effect.
            this.current.cancel(true);
        }
    }

    /**
     * Stops the timer for good, once its lobby has ended, and ends the timer's thread.
     */
    public void shutdown() {
        clear();
        this.timer.shutdown();
    }
}
