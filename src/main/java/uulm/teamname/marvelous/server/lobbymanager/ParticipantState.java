/*
 * Lobby participant stages: assigned, characters chosen, then playing the game.
 */
package uulm.teamname.marvelous.server.lobbymanager;

public enum ParticipantState {
    Assigned,
    Selected,
    /**
     * Requests are forwarded only in this state.
     */
    Playing
}
