// Stand-in for JSR-120 (WMA) MessageConnection: only what SmsComposer calls (close() comes from Connection).
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message message) throws IOException, InterruptedIOException;
}
