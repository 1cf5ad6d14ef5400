/*
 * A form that adds a contact, either as a standalone "anjo" record or as a member of an existing
 * group, depending on the "type" extra. The country-code field is prefilled from the SIM's
 * country, using the `CountryCodes` array of "code,ISO" entries. The `sigla` label shows the
 * matching ISO id and updates as the user types. Saving validates the name and number, strips the
 * formatting, and stores the number as "+" plus the country code plus the local number. The user
 * can also pull a name and mobile number from the contacts picker, or send an SMS invitation to
 * the typed number.
 */
package imok.app.com.imok;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewAnjo extends Activity {

    private EditText nome, cel, country;
    private DatabaseManager bd;
    private Uri uriContact;
    private String contactID;
    private Button save;
    private TextView convidar, sigla;
    /**
     * Messages read once from resources: the short-number warning, the missing-name warning and
     * the invitation text.
     */
    private String cel_curto, convite, nome_preencher;
    private Group group;
    /**
     * 0 means a standalone anjo is saved; any other value means the contact is added to `group`.
     */
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_new_anjo);

        this.nome = (EditText) findViewById(R.id.input_name);
        this.cel = (EditText) findViewById(R.id.editText);
        this.sigla = (TextView) findViewById(R.id.sigla);
        this.country = (EditText) findViewById(R.id.country);
        this.save = (Button) findViewById(R.id.buttonsave);
        this.convidar = (TextView) findViewById(R.id.btn_contact_invite);
        this.cel.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        this.cel_curto = getApplicationContext().getResources().getString(R.string.celular_curto_pr);
        this.nome_preencher = getApplicationContext().getResources().getString(R.string.nome_preencher_pr);
        this.convite = getApplicationContext().getResources().getString(R.string.convite);

        // For example, a SIM country "BR" matches an entry such as "55,BR", so the field gets "55"
        // and the label gets "BR".
        this.country.setText(getCountryZipCode());
        this.sigla.setText(getCountryIdFromCode(getCountryZipCode()));
        this.bd = new DatabaseManager(getApplicationContext());

        type = getIntent().getIntExtra("type", 0);

        // `group` is read only in group mode and stays null otherwise.
        if (type != 0)
            group = (Group) getIntent().getSerializableExtra("group");

        findViewById(R.id.buttonsave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCriar(v);
            }
        });

        findViewById(R.id.btn_contact_import).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickImportar(v);
            }
        });

        findViewById(R.id.btn_contact_invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickConvidar(v);
            }
        });

        findViewById(R.id.btn_contact_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        this.country.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int counter) {
                // Shows "?" when the typed code matches no entry; `clickCriar` refuses to save
                // while the label shows "?".
                sigla.setText(getCountryIdFromCode(s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.new_anjo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Validates the input, builds the full international number, and then either appends the
     * contact to the group's JSON member list or creates an anjo record. Each failed check returns
     * early and leaves the screen open.
     */
    public void clickCriar(View v) {
        cel.setError(null);
        String nome_entrada = this.nome.getText().toString();
        String celular = this.cel.getText().toString();

        //validar número
        NumberValidator numberValidator = new NumberValidator(this);

        // The length test counts the formatted text, including dashes and spaces. When both fields
        // are bad, only the short-number toast shows, because it is checked first.
        if (nome_entrada.isEmpty() || celular.length() < 7) {
            if (celular.length() < 7) {
                Toast.makeText(getApplicationContext(), this.cel_curto, Toast.LENGTH_SHORT).show();
            } else if (nome_entrada.length() < 1) {
                Toast.makeText(getApplicationContext(), this.nome_preencher, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // Removes the dashes, spaces and parentheses that PhoneNumberFormattingTextWatcher inserts,
        // so the number can be parsed as digits.
        if (celular.contains("-")) {
            celular = celular.replace("-", "");
        }

        if (celular.contains(" ")) {
            celular = celular.replace(" ", "");
        }
        celular = celular.replace("(", "").replace(")", "");

        if (sigla.getText().toString().equals("?")) {
            country.setError(getString(R.string.country_required));
            return;
        }


        // Checks the raw field, not the cleaned copy. A "+" is rejected because the country code
        // comes from the separate field.
        if (this.cel.getText().toString().contains("+")) {
            this.cel.setError(this.getString(R.string.number_incorrect));
            return;
        } else {
            // An empty string from the validator means the cleaned number is all digits and not
            // empty.
            String error = numberValidator.validatePhoneNumber(this, celular);

            if (!error.isEmpty()) {
                this.cel.setError(error);
                return;
            }
        }


        String phoneNumberLocal = celular;


        // A leading trunk zero is dropped. For example, country "55" and number "011987654321"
        // become "+5511987654321".
        if (celular.substring(0, 1).equals("0")) {
            phoneNumberLocal = celular.substring(1, celular.length());
        }

        celular = "+" + this.country.getText().toString() + phoneNumberLocal;

        // In group mode the anjo table and preferences are left untouched.
        if (type != 0) {
            addContactToGroup(nome_entrada, celular, group);
            finish();
        } else {
            Anjo anjo = new Anjo();
            anjo.setName(nome_entrada);
            anjo.setPhoneNumber(celular);
            anjo.setFoto(null);
            anjo.setUser("");

            //dados preferencias, prioritario
            List<Anjo> anjosT = bd.getAllAnjos();
            // The first anjo ever saved also becomes the priority contact in preferences.
            if (anjosT.size() == 0) {
                Preferences pf = bd.getPreferences();
                pf.setPrioritario(anjo.getPhoneNumber());
                bd.updatePrefs(pf);
            }

            bd.createAnjo(anjo);
            bd.close();
            finish();
        }
    }

    /**
     * Sends the invitation as a multipart SMS to the number as typed, without country code or
     * cleanup. It then disables the invite control, so only one invitation can be sent while this
     * screen is open.
     */
    public void clickConvidar(View v) {
        String celular = cel.getText().toString();

        if (celular.length() < 7) {
            Toast.makeText(getApplicationContext(), this.cel_curto, Toast.LENGTH_SHORT).show();
            return;
        }

        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendMultipartTextMessage(celular, null, smsManager.divideMessage(this.convite), null, null);
        Toast.makeText(getApplicationContext(), "Convite Enviado!", Toast.LENGTH_SHORT).show();
        this.convidar.setEnabled(false);
        this.convidar.setClickable(false);

    }

    /**
     * Without the READ_CONTACTS permission, this asks for it with request code 4 and returns
     * without opening the picker on this tap.
     */
    public void clickImportar(View v) {
        if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    4);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // Request code 1 is the one `onActivityResult` matches to fill in the form.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        if (reqCode == 1 && resultCode == Activity.RESULT_OK) {
            // Both lookups below read `uriContact`. The number lookup also needs the contact id it
            // finds for itself.
            this.uriContact = data.getData();
            String name = this.retrieveContactName();
            String number = retrieveContactNumber();
            this.nome.setText(name);
            this.cel.setText(number);
        }

    }

    /**
     * Uses two queries. The first reads the `_ID` of the picked contact into `contactID`. The
     * second selects that contact's phone rows whose type is mobile. Only the first matching
     * number is returned; null is returned when the contact has no mobile number.
     */
    private String retrieveContactNumber() {
        String contactNumber = null;

        Cursor cur = getContentResolver().query(this.uriContact,
                new String[]{ContactsContract.Contacts._ID},
                null,
                null,
                null);

        if (cur.moveToFirst()) {
            this.contactID = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
        }
        cur.close();
        // abre consulta de telefone
        cur = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Phone.TYPE + " = " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                new String[]{this.contactID}, null);

        if (cur.moveToFirst()) {
            contactNumber = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        }
        cur.close();
        return contactNumber;
    }

    /**
     * Queries every column of the picked contact and returns the display name from the first row,
     * or null if the cursor is empty.
     */
    private String retrieveContactName() {

        String contactName = null;

        Cursor cur = getContentResolver().query(this.uriContact,
                null,
                null,
                null,
                null);

        if (cur.moveToFirst()) {

            contactName = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

        }

        cur.close();
        return contactName;
    }


    /**
     * Uppercases the SIM's ISO country code and scans the "code,ISO" entries for a match on the
     * second field. It returns the first field of the first match, or "" when nothing matches.
     */
    public String getCountryZipCode() {
        String CountryID = "";
        String CountryZipCode = "";

        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        CountryID = manager.getSimCountryIso().toUpperCase();
        String[] rl = this.getResources().getStringArray(R.array.CountryCodes);
        for (int i = 0; i < rl.length; i++) {
            String[] g = rl[i].split(",");
            if (g[1].trim().equals(CountryID.trim())) {
                CountryZipCode = g[0];
                break;
            }
        }
        return CountryZipCode;
    }

    public String getCountryId() {
        String CountryId = "";

        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        CountryId = manager.getSimCountryIso().toUpperCase();

        return CountryId;
    }

    /**
     * The reverse of `getCountryZipCode`: it matches the trimmed dialing code against the first
     * field and returns the uppercased ISO id, or "?" when no entry matches.
     */
    public String getCountryIdFromCode(String zipCode) {
        String CountryID = "?";

        String[] rl = this.getResources().getStringArray(R.array.CountryCodes);
        for (int i = 0; i < rl.length; i++) {
            String[] g = rl[i].split(",");
            if (g[0].trim().equals(zipCode.trim())) {
                CountryID = g[1].toUpperCase();
                break;
            }
        }
        return CountryID;
    }

    /**
     * The group's members are stored as a JSON array string. This parses the array, appends an
     * object with "name" and "cel", writes the string back and updates the group row. Any
     * exception, such as members that are not valid JSON, shows an "Error" toast instead of
     * saving.
     */
    public void addContactToGroup(String name, String number, Group group) {
        try {
            JSONArray array = new JSONArray(group.getMembers());
            JSONObject object = new JSONObject();

            object.put("name", name);
            object.put("cel", number);
            array.put(object);

            group.setMembers(array.toString());

            DatabaseManager bd = new DatabaseManager(getApplicationContext());
            bd.updateGroup(group);
            bd.closeDB();

        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
        }
    }
}
