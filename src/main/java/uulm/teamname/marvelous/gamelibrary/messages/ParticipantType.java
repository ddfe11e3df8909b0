/*
 * The place a client holds in a game, sent as GameStructureMessage's assignment.
 */
package uulm.teamname.marvelous.gamelibrary.messages;

public enum ParticipantType {
    PlayerOne,
    PlayerTwo,
    Spectator
}
