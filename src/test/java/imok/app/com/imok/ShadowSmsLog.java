package imok.app.com.imok;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Keeps every SMS the app sends (Robolectric's own shadow keeps only the last). */
@Implements(SmsManager.class)
public class ShadowSmsLog extends ShadowSmsManager {

    /** Each sent SMS as {destination, text, service centre, parts}; a long text goes in parts. */
    public static final List<String[]> sent = new ArrayList<>();

    @Implementation
    protected void sendTextMessage(String destinationAddress, String scAddress, String text,
            PendingIntent sentIntent, PendingIntent deliveryIntent) {
        synchronized (sent) {
            sent.add(new String[]{destinationAddress, text, scAddress, null});
        }
    }

    @Implementation
    protected void sendMultipartTextMessage(String destinationAddress, String scAddress,
            ArrayList<String> parts, ArrayList<PendingIntent> sentIntents,
            ArrayList<PendingIntent> deliveryIntents) {
        synchronized (sent) {
            sent.add(new String[]{destinationAddress, String.join("", parts), scAddress, "parts"});
        }
    }

    /** The phone's one SIM, so that the framework's own divideMessage can run. */
    @Implementation
    protected int getSubscriptionId() {
        return 1;
    }

    public static void reset() {
        synchronized (sent) {
            sent.clear();
        }
    }

    /**
     * The numbers texted so far, waiting (main looper idled) until at least n were sent. Each SMS
     * leaves the service centre to the phone (null), as any other address fails to send, and a
     * text sent whole fits in one SMS, as a longer one is not delivered.
     */
    public static List<String> awaitNumbers(int n) throws InterruptedException {
        for (int i = 0; i < 200 && size() < n; i++) {
            AppTestSupport.idle();
            Thread.sleep(25);
        }
        AppTestSupport.idle();
        List<String> numbers = new ArrayList<>();
        synchronized (sent) {
            for (String[] sms : sent) {
                assertNull(sms[2]);
                assertTrue(sms[3] != null || SmsManager.getDefault().divideMessage(sms[1]).size() == 1);
                numbers.add(sms[0]);
            }
        }
        return numbers;
    }

    private static int size() {
        synchronized (sent) {
            return sent.size();
        }
    }
}
