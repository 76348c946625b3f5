// Stand-in for the device's SMS service (JSR-120 is not served by MicroEmulator): the "sms" protocol
// for Connector.open("sms://NUMBER"), which MicroEmulator's ConnectorImpl loads as
// org.microemu.cldc.<protocol>.Connection. Sending hands the text to a local outbox: a line on System.out.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        address = name;
        return this;
    }

    // Only text messages are sent; a new message is addressed to the connection's address.
    public Message newMessage(String type) {
        Text message = new Text();
        message.setAddress(address);
        return message;
    }

    public void send(Message message) throws IOException {
        Text text = (Text) message;
        String number = text.address.startsWith("sms://") ? text.address.substring(6) : text.address;
        if (!isPhoneNumber(number)) {
            throw new IOException("not a phone number: " + text.address);
        }
        System.out.println("SMS to " + number + ": " + text.payload);
    }

    public void close() {
    }

    // Digits with an optional leading '+'.
    private static boolean isPhoneNumber(String number) {
        int start = number.startsWith("+") ? 1 : 0;
        if (number.length() == start) {
            return false;
        }
        for (int i = start; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    static final class Text implements TextMessage {
        String address;
        String payload;

        public void setAddress(String address) {
            this.address = address;
        }

        public void setPayloadText(String text) {
            payload = text;
        }
    }
}
