/*
 * Groups three Retrofit interfaces, each with one asynchronous doRegister that posts its model as
 * JSON to /user/register, /user/device or /user/verify.
 */
package imok.app.com.imok.rest.endpoints;

import imok.app.com.imok.rest.models.DeviceModel;
import imok.app.com.imok.rest.models.UserModel;
import imok.app.com.imok.rest.models.VerifyModel;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

public interface UserEndpoint {

    public interface Register {

        @POST("/user/register")
        void doRegister(@Body UserModel userModel, Callback<Void> callback);
    }

    public interface Device {

        @POST("/user/device")
        void doRegister(@Body DeviceModel deviceModel, Callback<Void> callback);
    }

    public interface Verify {

        @POST("/user/verify")
        void doRegister(@Body VerifyModel verifyModel, Callback<Void> callback);
    }
}
