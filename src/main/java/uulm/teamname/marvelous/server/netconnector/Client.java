package uulm.teamname.marvelous.server.netconnector;

import java.util.Optional;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;

import uulm.teamname.marvelous.gamelibrary.messages.BasicMessage;
import uulm.teamname.marvelous.gamelibrary.messages.ErrorMessage;

/**
 * describes a Client who is connected to the server, but hasn't necessarily
 * authenticated yet
 */
public class Client {

    public final WebSocket socket;
    private SUID id;
    private ClientState state;

    // CONSTRUCTOR AND METHODS
    public Client(WebSocket socket) {
        state = ClientState.Blank;
        this.socket = socket;
    }

    /**
     * Sends an error message to the client
     *
     * @param error whats wrong
     */
    public boolean sendError(String error) {
        ErrorMessage errorMessage = new ErrorMessage();
        errorMessage.message = error;
        return sendMessage(errorMessage);
    }

    public boolean sendMessage(BasicMessage message) {
        // null check; a closed socket cannot send
        if (this.socket == null || !this.socket.isOpen()) return false;
        // make JSON string
        Optional<String> data = UserManager.getInstance().json.stringify(message);
        // parsing error handling
        if (data.isEmpty()) {
            // Error should be obvious, as we are creating the messages ourselves
            return false;
        }
        // send; a socket that closed since the check cannot send either
        try {
            this.socket.send(data.get());
        } catch (WebsocketNotConnectedException e) {
            return false;
        }
        return true;
    }

    // GETTER AND SETTER

    /**
     * Getter
     *
     * @return the socket
     */
    public WebSocket getSocket() {
        return socket;
    }

    /**
     * Getter
     *
     * @return the state
     */
    public ClientState getState() {
        return state;
    }

    /**
     * Getter
     *
     * @return the SUID
     */
    public SUID getId() {
        return id;
    }

    /**
     * Setter
     *
     * @param id the SUID to set
     */
    public void setId(SUID id) {
        this.id = id;
    }

    /**
     * Setter
     *
     * @param state the ClientState to set
     */
    public void setState(ClientState state) {
        this.state = state;
    }
}
