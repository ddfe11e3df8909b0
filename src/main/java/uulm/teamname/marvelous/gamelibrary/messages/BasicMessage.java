package uulm.teamname.marvelous.gamelibrary.messages;

import jakarta.validation.constraints.NotNull;

/**
 * Every message carries its type, which its class's constructor sets.
 */
public abstract class BasicMessage {
    @NotNull
    public MessageType messageType;
}
