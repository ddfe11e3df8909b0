/*
 * A client greeting of type HELLO_SERVER; name and deviceID must be non-null, and LobbyTest
 * expects an error when name is missing.
 */
package uulm.teamname.marvelous.gamelibrary.messages.client;

import jakarta.validation.constraints.NotNull;

import uulm.teamname.marvelous.gamelibrary.messages.BasicMessage;
import uulm.teamname.marvelous.gamelibrary.messages.MessageType;

public class HelloServerMessage extends BasicMessage {
    @NotNull
    public String name;
    @NotNull
    public String deviceID;

    public HelloServerMessage() {
        messageType = MessageType.HELLO_SERVER;
    }
}
