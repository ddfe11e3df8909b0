/*
 * The role a client asks for in its PlayerReadyMessage.
 */
package uulm.teamname.marvelous.gamelibrary.messages;

public enum RoleEnum {
    PLAYER,
    KI,
    SPECTATOR
}
