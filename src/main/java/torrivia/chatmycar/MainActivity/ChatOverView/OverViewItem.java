/*
 * One entry of a car's chat overview under cars/chats/<car>/<chat id>. postId is set only for
 * area chat threads; timeInMillis is stored negated so ascending order lists the newest first, and
 * an entry that holds only newMessages reads as 0 there. newMessages is raised by a transaction,
 * which stores it as a Long.
 */
package torrivia.chatmycar.MainActivity.ChatOverView;

public class OverViewItem {

    private String name;
    private String text;
    private long timeInMillis;
    private String postId;
    private String userId;
    private long newMessages;

    public OverViewItem() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getTimeInMillis() {
        return timeInMillis;
    }

    public void setTimeInMillis(long timeInMillis) {
        this.timeInMillis = timeInMillis;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getNewMessages() {
        return newMessages;
    }

    public void setNewMessages(long newMessages) {
        this.newMessages = newMessages;
    }
}
