/*
 * Retrofit interface for posting a SendModel as JSON to /messages/send; the void return with a
 * Callback makes the call asynchronous, delivering a list of UserModel.
 */
package imok.app.com.imok.rest.endpoints;

import imok.app.com.imok.rest.models.SendModel;
import imok.app.com.imok.rest.models.UserModel;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

public interface MessagesEndpoint {

    public interface Sender {

        @POST("/messages/send")
        void SendMessage(@Body SendModel SendModel, Callback<List<UserModel>> callback);
    }
}
