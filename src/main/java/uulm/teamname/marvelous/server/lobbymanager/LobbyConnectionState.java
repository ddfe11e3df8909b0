package uulm.teamname.marvelous.server.lobbymanager;

/**
 * Starts Waiting, becomes Started in run(), and terminate() sets Aborted from either state.
 */
public enum LobbyConnectionState {
    /**
     * The lobby is waiting for participants to connect
     */
    Waiting,

    /**
     * The game has started
     */
    Started,

    /**
     * The lobby has "crashed" and dropped all members
     */
    Aborted
}
