package uulm.teamname.marvelous.server.netconnector;

/**
 * The state client can be in
 */

public enum ClientState {
    /**
     * Fresh Connection
     */
    Blank,
    /**
     * Client is ready to connect
     */
    Ready,
    /**
     * Client is now in a lobby
     */
    Assigned,
    /**
     * Client is in reconnect state
     */
    Reconnect,
    /**
     * Client is playing the game
     */
    Playing
}
