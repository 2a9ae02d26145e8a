package si.garratia.paywall.townnews;

/** The user TownNews authenticated: its id and screen name (sent as screen_name or screenname). */
public class AuthenticationResponse extends BaseResponse {

    private String id;
    private String screen_name;
    private String screenname;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getScreen_name() {
        return screen_name;
    }

    public void setScreen_name(String screen_name) {
        this.screen_name = screen_name;
    }

    public String getScreenname() {
        return screenname;
    }

    public void setScreenname(String screenname) {
        this.screenname = screenname;
    }
}
