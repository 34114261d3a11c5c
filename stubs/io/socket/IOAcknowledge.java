// Stand-in for the socket.io client's acknowledge handle; the room server stand-in sends no acks.
package io.socket;

public interface IOAcknowledge {
    void ack(Object... args);
}
