/*
 * One chat message as stored under a messages node. The database writes and reads it through its
 * public getters and setters and needs the no-argument constructor; id is the sender's car string
 * and latitude/longitude are set only by area chats with a position, and stay null otherwise.
 */
package torrivia.chatmycar.Chat;

public class Message {

    private String text;
    private String id;
    private String uid;
    private String name;
    private String photoUrl;
    private Double latitude;
    private Double longitude;

    public Message() {
    }

    public Message(String text, String id, String uid, String name, String photoUrl) {
        this.text = text;
        this.id = id;
        this.uid = uid;
        this.name = name;
        this.photoUrl = photoUrl;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }
}
