/*
 * Callback interface whose implementer receives direct messages, room messages, nudges and
 * incoming calls as plain string fields.
 */
package mobile;

public interface NotificationHandler {
    void onDirectMessage(String senderID, String senderName, String message);
    void onRoomMessage(String roomID, String senderID, String senderName, String message);
    void onNudge(String senderID, String senderName);
    /**
     * The call type arrives as a free string, and this interface does not restrict its values.
     */
    void onIncomingCall(String callID, String callerName, String callType);
}
