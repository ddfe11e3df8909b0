/*
 * Answers a character selection; LobbyTest expects selectionComplete to be false while the lobby's
 * other player has not yet chosen.
 */
package uulm.teamname.marvelous.gamelibrary.messages.server;

import uulm.teamname.marvelous.gamelibrary.messages.BasicMessage;
import uulm.teamname.marvelous.gamelibrary.messages.MessageType;

public class ConfirmSelectionMessage extends BasicMessage {
    public boolean selectionComplete;

    public ConfirmSelectionMessage() {
        messageType = MessageType.CONFIRM_SELECTION;
    }
}
