package welrazo.randomchat.interfaces;

/**
 * What the conversation screen asks of the activity that hosts it.
 */
public interface UserInteractionHandler {
    void updateTitle(String title);
    int getPartnerConvoLength();
    void onPremiumMatch();
    void onUserNext();
    void onReportUser();
    void onUserLeaveChat();
}
