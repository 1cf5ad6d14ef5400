/*
 * Creates a random five-digit code for each instance, sends it by SMS either directly or through
 * `TwiiloHelper`, and checks a code the user types back. It also checks that a phone number is
 * non-empty and all digits.
 */
package imok.app.com.imok;

import android.content.Context;
import android.telephony.SmsManager;
import android.util.Log;

import java.security.SecureRandom;
import java.util.Locale;

import imok.app.com.imok.rest.TwiiloHelper;

public class NumberValidator {
    private String Fcode;
    private String MSG;
    private boolean isSent;

    public static final String MASTER_KEY = "16180";

    public NumberValidator(Context context) {
        this.MSG = context.getResources().getString(R.string.verification_message_pr);
        this.isSent = false;
        // five-digit verification code
        this.Fcode = String.format(Locale.US, "%05d", new SecureRandom().nextInt(100000));
    }

    public String getFcode() {
        return this.Fcode;
    }

    /**
     * Null or empty input is always rejected; otherwise the input must match the stored code
     * exactly as a string, leading zeros included.
     */
    public boolean verify(String pCode) {

        if (pCode == null || pCode.length() == 0)
            return false;

        return this.Fcode.equals(pCode);
    }

    public void sendCode(String pPhoneNumber, String ppv_nome, String prefix) {
        SmsManager smsManager = SmsManager.getDefault();
        // The text reads prefix, name, the verification message and the code, joined by spaces,
        // split into SMS-sized parts.
        smsManager.sendMultipartTextMessage(pPhoneNumber, null, smsManager.divideMessage(prefix + " " + ppv_nome + " " + this.MSG + " " + this.Fcode), null, null);
    }

    public void sendCodeByTwiilo(String pPhoneNumber, String ppv_nome, String prefix) {

        // Unlike `sendCode`, this text has only the prefix and the code, without the name or the
        // verification message.
        String msg = prefix + " " + this.Fcode;
        TwiiloHelper twiiloHelper = new TwiiloHelper(pPhoneNumber, msg);
        twiiloHelper.execute();
    }

    /**
     * Returns "" when the number is valid. A number that `Long.parseLong` cannot read, for example
     * because it has letters or more than 19 digits, gets the only-numbers message. The empty
     * check runs last, so an empty number reports "required" instead.
     */
    public String validatePhoneNumber(Context context, String phoneNumber) {
        String error = "";
        String er = context.getString(R.string.only_numbers_allowed);

        Log.d("AA",phoneNumber);

        try {
            //Teste normal, só numeros
            Long.parseLong(phoneNumber);
        } catch (NumberFormatException ex) {
            error = er;
        }


        //Fone não está preenchido
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            error = context.getString(R.string.phone_number_required);
        }

        return error;
    }
}
