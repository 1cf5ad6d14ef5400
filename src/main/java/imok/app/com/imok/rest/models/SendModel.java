/*
 * Gson maps each field to the JSON key in its annotation, for example alert_level to Alert_level.
 * Callers fill the message through the setters and add recipients to the list that getTo returns.
 */
package imok.app.com.imok.rest.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One message for the server to deliver to the listed recipients; it answers with the recipients
 * that still need an SMS.
 */
public class SendModel {

    @SerializedName("From")
    private String from;

    @SerializedName("Text")
    private String text;

    /**
     * Latitude and longitude are doubles and go out as 0 when they are not set.
     */
    @SerializedName("Latitude")
    private double latitude;

    @SerializedName("Longitude")
    private double longitude;

    @SerializedName("RequestSituation")
    private boolean requestSituation;

    @SerializedName("Alert_level")
    private int alert_level;

    /**
     * Starts empty rather than null, so recipients can be added through getTo right away, and a
     * message with no recipients serializes as an empty array.
     */
    @SerializedName("To")
    private List<UserModel> to = new ArrayList<UserModel>();

    public SendModel() {

    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setRequestSituation(boolean requestSituation) {
        this.requestSituation = requestSituation;
    }

    public void setAlert_level(int alert_level) {
        this.alert_level = alert_level;
    }

    public List<UserModel> getTo() {
        return to;
    }
}
