package welrazo.randomchat.interfaces;

import org.json.JSONObject;

/**
 * Sends the conversation's events to the chat server.
 */
public interface SocketHandler {
    void sendMessage(JSONObject message);
    void sendTyping();
    void sendReadReceipt(String messageId);
}
