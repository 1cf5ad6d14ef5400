/*
 * Feeds push messages into the app through the two ways it receives them: direct delivery or
 * opening of a OneSignal notification, and the background broadcast whose "data" bundle carries
 * the payload as a JSON string under "custom". The tests then check what was stored in the
 * database, which detail screen opened and what it shows. Each test starts from a reset app with a
 * registered user and the main screen launched. That main screen also serves as the context that
 * sends the broadcasts and receives onNewIntent.
 */
package imok.app.com.imok;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static imok.app.com.imok.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: incoming push messages. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Set in the setup before every test; the broadcast tests send from it and the last test hands
     * it a new intent.
     */
    private MainScreen main;

    @Before
    public void appInUse() throws Exception {
        // The reset comes first so the user registered next is the only state the test starts
        // from; the cast makes setup fail unless launching reaches MainScreen.
        reset();
        registerUser("Bia", "+5511911112222");
        main = (MainScreen) next(launch());
    }

    /**
     * Builds a payload with the keys the app reads, with a fixed sender and longitude; latitude is
     * a string so one test can pass "0".
     */
    private static JSONObject payload(String text, String lat, int level) throws Exception {
        return new JSONObject().put("Text", text).put("From", "+5511933334444").put("name", "Ana")
                .put("Latitude", lat).put("Longitude", "-43.21").put("Alert_level", level);
    }

    /**
     * Wraps raw JSON in the notification type that OneSignal.deliver and OneSignal.open take.
     */
    private static OSNotification push(JSONObject data) {
        return new OSNotification(new OSNotificationPayload(data));
    }

    /**
     * Reads the notification posted with id 0, the one the bad-payload test expects; it is null
     * when nothing was posted under that id.
     */
    private static Notification fallback() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(0);
    }

    @Test
    public void aPushWhileTheAppIsInUseIsStoredWithoutLinksAndOpened() throws Exception {
        // The map link inside the text is expected to be cut out together with one of the spaces
        // around it, leaving the two words on either side joined by a single space.
        OneSignal.deliver(push(payload("Estou em perigo! https://maps.google.com/maps?q=-22.95,-43.21 agora", "-22.95", 3)));
        idle();
        List<Message> stored = new DatabaseManager(app()).getMessages();
        assertEquals(1, stored.size());
        assertEquals("Estou em perigo! agora", stored.get(0).getText());
        assertEquals(3, stored.get(0).getAlertLevel());

        // The opened detail must show the sender number and the text without the link.
        Activity detail = opened(MessageDetail.class);
        assertEquals("+5511933334444", ((TextView) detail.findViewById(R.id.txt_from)).getText().toString());
        assertEquals("Estou em perigo! agora", ((TextView) detail.findViewById(R.id.txt_menssage)).getText().toString());
    }

    @Test
    public void thePushBroadcastIsStoredAndOpenedAndLinksStayWithoutAPosition() throws Exception {
        // The broadcast path nests the payload one level deeper, under "a", and sends it as a
        // string; with latitude "0" the stored text is expected to keep its link unchanged.
        JSONObject custom = new JSONObject().put("a", payload("Tudo bem? https://iokay.app/x", "0", 1));
        Bundle data = new Bundle();
        data.putString("custom", custom.toString());
        // With "isActive" true the message is stored and its detail opens, as with a direct
        // delivery.
        data.putBoolean("isActive", true);
        main.sendBroadcast(new Intent("com.onesignal.BackgroundBroadcast.RECEIVE")
                .setPackage(main.getPackageName()).putExtra("data", data));
        idle();
        List<Message> stored = new DatabaseManager(app()).getMessages();
        assertEquals(1, stored.size());
        assertEquals("Tudo bem? https://iokay.app/x", stored.get(0).getText());
        Activity detail = opened(MessageDetail.class);
        assertEquals("Tudo bem? https://iokay.app/x", ((TextView) detail.findViewById(R.id.txt_menssage)).getText().toString());

        // the app not in use: stored, nothing opens
        while (shadowOf(app()).getNextStartedActivity() != null) ;
        // The loop above drained the queue of started activities, so the null check below sees
        // only what this second broadcast starts; with "isActive" false the message is still
        // stored, making two, and nothing opens.
        data.putBoolean("isActive", false);
        main.sendBroadcast(new Intent("com.onesignal.BackgroundBroadcast.RECEIVE")
                .setPackage(main.getPackageName()).putExtra("data", data));
        idle();
        assertEquals(2, new DatabaseManager(app()).getMessages().size());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void aReceivedStatusRequestShowsItsTitleAndNoMap() throws Exception {
        // A status request carries "RequestSituation" and zero coordinates; the detail is expected
        // to show the title and hide the map fragment.
        JSONObject request = new JSONObject().put("From", "+5511988887777").put("Text", "Como você está?")
                .put("Latitude", 0).put("Longitude", 0).put("Alert_level", 4).put("RequestSituation", true);
        OneSignal.deliver(push(request));
        idle();
        MessageDetail detail = (MessageDetail) opened(MessageDetail.class);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.title_message).getVisibility());
        assertTrue(detail.getSupportFragmentManager().findFragmentById(R.id.map).isHidden());

        // The same request sent through the broadcast path must also show the title.
        Bundle data = new Bundle();
        data.putString("custom", new JSONObject().put("a", request).toString());
        data.putBoolean("isActive", true);
        main.sendBroadcast(new Intent("com.onesignal.BackgroundBroadcast.RECEIVE")
                .setPackage(main.getPackageName()).putExtra("data", data));
        idle();
        assertEquals(View.VISIBLE, opened(MessageDetail.class).findViewById(R.id.title_message).getVisibility());

        // With the flag removed and the request delivered again, the title is GONE, so showing it
        // depends only on that key.
        request.remove("RequestSituation");
        OneSignal.deliver(push(request));
        idle();
        assertEquals(View.GONE, opened(MessageDetail.class).findViewById(R.id.title_message).getVisibility());
    }

    @Test
    public void aBadPayloadShowsTheFallbackNotificationAndStoresNothing() throws Exception {
        // A payload with nothing but a text, lacking the sender and position keys, stores nothing
        // and instead posts a notification whose tap intent targets MainScreen.
        OneSignal.deliver(push(new JSONObject().put("Text", "sem remetente")));
        idle();
        Notification n = fallback();
        assertEquals("iOkay", shadowOf(n).getContentText());
        assertEquals(MainScreen.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        Bundle data = new Bundle();
        // An empty "custom" object also falls back, and the notification text then comes from the
        // bundle's "title" entry.
        data.putString("custom", "{}");
        data.putString("title", "Nova mensagem");
        data.putBoolean("isActive", true);
        main.sendBroadcast(new Intent("com.onesignal.BackgroundBroadcast.RECEIVE")
                .setPackage(main.getPackageName()).putExtra("data", data));
        idle();
        assertEquals("Nova mensagem", shadowOf(fallback()).getContentText());
        assertTrue(new DatabaseManager(app()).getMessages().isEmpty());
    }

    @Test
    public void openingAPushShowsTheMatchingStoredMessage() throws Exception {
        OneSignal.deliver(push(payload("Socorro!", "-22.95", 3)));
        OneSignal.deliver(push(payload("Estou bem!", "-22.95", 1)));
        OneSignal.deliver(push(payload("Socorro de novo!", "-22.95", 3)));
        // The fourth push is a copy of a level-3 payload with only the sender changed, so it is
        // the newest at that level but must not be picked when the third one is opened.
        OneSignal.deliver(push(new JSONObject(payload("Outro", "-22.95", 3).toString()).put("From", "+5511900000000")));
        idle();
        while (shadowOf(app()).getNextStartedActivity() != null) ;

        // the push opened is the newest of that sender and level
        OneSignal.open(push(payload("Socorro de novo!", "-22.95", 3)));
        // The app looks up the stored message matching the opened push and shows it, not simply
        // the latest stored one.
        idle();
        Activity detail = opened(MessageDetail.class);
        assertEquals("Socorro de novo!", ((TextView) detail.findViewById(R.id.txt_menssage)).getText().toString());

        // the main screen given a message: the messages tab, then that message
        int id = new DatabaseManager(app()).getMessages().get(0).getId();
        // Whichever message comes first in the list, its id is passed to the main screen, and the
        // detail that opens must show that same message's text.
        Message first = new DatabaseManager(app()).getMessage(id);
        // A "messageId" extra makes the main screen switch the pager to item 0 and then open that
        // message's detail.
        main.onNewIntent(new Intent(main, MainScreen.class).putExtra("messageId", id));
        idle();
        assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        detail = opened(MessageDetail.class);
        assertEquals(first.getText(), ((TextView) detail.findViewById(R.id.txt_menssage)).getText().toString());
    }
}
