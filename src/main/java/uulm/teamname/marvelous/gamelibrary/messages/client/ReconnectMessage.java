/*
 * Carries the required reconnect flag; LobbyTest sends true after greeting again with its name and
 * device ID to return to its game.
 */
package uulm.teamname.marvelous.gamelibrary.messages.client;

import jakarta.validation.constraints.NotNull;

import uulm.teamname.marvelous.gamelibrary.messages.BasicMessage;
import uulm.teamname.marvelous.gamelibrary.messages.MessageType;

public class ReconnectMessage extends BasicMessage {
    @NotNull
    public Boolean reconnect;

    public ReconnectMessage() {
        messageType = MessageType.RECONNECT;
    }
}
