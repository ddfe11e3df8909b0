/*
 * Builds a plain Request holding only the given type, as the tests do for end-of-turn, pause and
 * disconnect requests.
 */
package uulm.teamname.marvelous.gamelibrary.requests;

public class RequestBuilder {
    private final RequestType type;

    public RequestBuilder(RequestType type) {
        this.type = type;
    }

    public Request buildGameRequest() {
        Request request = new Request();
        request.type = type;
        return request;
    }
}
