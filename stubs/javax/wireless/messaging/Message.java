// Stand-in for JSR-120 (WMA) Message: only what SmsComposer calls.
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);
}
