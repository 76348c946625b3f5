// Stand-in for JSR-120 (WMA) TextMessage: only what SmsComposer calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);
}
