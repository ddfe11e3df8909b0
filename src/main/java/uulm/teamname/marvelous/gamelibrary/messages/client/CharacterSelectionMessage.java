package uulm.teamname.marvelous.gamelibrary.messages.client;

import jakarta.validation.constraints.NotNull;

import uulm.teamname.marvelous.gamelibrary.messages.BasicMessage;
import uulm.teamname.marvelous.gamelibrary.messages.MessageType;

public class CharacterSelectionMessage extends BasicMessage {
    /** One flag per offered character, in the order they were offered. */
    @NotNull
    public Boolean[] characters;

    public CharacterSelectionMessage() {
        messageType = MessageType.CHARACTER_SELECTION;
    }
}
