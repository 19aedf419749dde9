// Stand-in for the WMA API (JSR 120), which MicroEmulator 2.0.4 does not serve:
// only what the MIDlet calls.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
