/*
 * A message of type ERROR whose message field holds its text.
 */
package uulm.teamname.marvelous.gamelibrary.messages;

public class ErrorMessage extends BasicMessage {
    public String message;

    public ErrorMessage() {
        messageType = MessageType.ERROR;
    }
}
