/*
 * Says whether a client wants a game and in which role; startGame must be non-null while role may
 * stay null, as LobbyTest's refusal sends it.
 */
package uulm.teamname.marvelous.gamelibrary.messages.client;

import jakarta.validation.constraints.NotNull;

import uulm.teamname.marvelous.gamelibrary.messages.BasicMessage;
import uulm.teamname.marvelous.gamelibrary.messages.MessageType;
import uulm.teamname.marvelous.gamelibrary.messages.RoleEnum;

public class PlayerReadyMessage extends BasicMessage {
    @NotNull
    public Boolean startGame;
    public RoleEnum role;

    public PlayerReadyMessage() {
        messageType = MessageType.PLAYER_READY;
    }
}
