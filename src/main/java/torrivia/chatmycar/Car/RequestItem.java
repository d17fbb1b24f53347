/*
 * One row of CarMenu's lists: a join request under cars/request/<plate>/<uid> or a co-driver under
 * cars/carMembers/<plate>/<uid>. name is the requester's email and id the requester's uid.
 */
package torrivia.chatmycar.Car;

public class RequestItem {

    private String name;
    private String id;

    public RequestItem() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
