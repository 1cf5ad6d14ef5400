/*
 * One contact as the server's JSON holds it, under the keys Name and PhoneNumber; only the phone
 * number can be read back.
 */
package imok.app.com.imok.rest.models;

import com.google.gson.annotations.SerializedName;

public class UserModel {

    @SerializedName("Name")
    private String name;

    @SerializedName("PhoneNumber")
    private String phoneNumber;

    public UserModel() {

    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
