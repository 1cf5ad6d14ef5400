/*
 * Carries the device details posted as the JSON body to /user/device; each @SerializedName maps a
 * field to the capitalized key the server reads.
 */
package imok.app.com.imok.rest.models;

import com.google.gson.annotations.SerializedName;

public class DeviceModel {

    public static final String OPERATIONAL_SYSTEM_TOKEN = "A";

    @SerializedName("UniqueValue")
    private String uniqueValue;

    @SerializedName("OperationalSystem")
    private String operationalSystem;

    @SerializedName("PhoneNumber")
    private String phoneNumber;

    /**
     * Every field starts null until its setter is called, and Gson with default settings omits
     * null fields from the JSON it writes.
     */
    public DeviceModel() {

    }

    public String getUniqueValue() {
        return uniqueValue;
    }

    public void setUniqueValue(String uniqueValue) {
        this.uniqueValue = uniqueValue;
    }

    public String getOperationalSystem() {
        return operationalSystem;
    }

    public void setOperationalSystem(String operationalSystem) {
        this.operationalSystem = operationalSystem;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
