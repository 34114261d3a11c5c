// Stand-in for the socket.io client's error type, handed to IOCallback.onError.
package io.socket;

public class SocketIOException extends Exception {
    public SocketIOException(String message) {
        super(message);
    }
}
