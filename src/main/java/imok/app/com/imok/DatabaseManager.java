/*
 * Keeps the app's local SQLite data in one database: the user, anjo contacts, preferences,
 * received messages, safe and dangerous places, and groups. Each table gets its own create, read,
 * update and delete methods. Each reads rows into model objects by looking up the column-name
 * constants declared here. Most methods get a connection from the helper and leave it open, but
 * createGroup, closeDB and restoreAllDangerousPlaces close it, and the next call reopens it.
 * Raising DB_VERSION runs onUpgrade, which rebuilds only the preferences and messages tables.
 * Message reads join the anjo table on phone number to fill in the sender's name.
 */
package imok.app.com.imok;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * One instance stands for the database file named by DB_NAME. SQLiteOpenHelper keeps the opened
 * connection and hands it back from getReadableDatabase and getWritableDatabase, so the methods
 * below share that handle.
 */
public class DatabaseManager extends SQLiteOpenHelper {
    // Database Name
    private static final String DB_NAME = "imOkDatabase";

    // Tabelas
    private static final String TABLE_USER = "user";
    /**
     * Table names are joined straight into the SQL strings, so renaming one also renames the table
     * in new databases. Existing databases keep the old table.
     */
    private static final String TABLE_ANJO = "anjo";
    private static final String TABLE_PREFS = "preferences";
    private static final String TABLE_MESSAGES = "messages";
    private static final String TABLE_SAFEPLACE = "safeplaces";
    private static final String TABLE_GROUP = "grupo";
    private static final String KEY_ID = "id";
    /**
     * DATE_RECEIVED and KEY_CREATED_AT must keep the same value. The messages table declares its
     * timestamp column through DATE_RECEIVED, but createMessage writes it through KEY_CREATED_AT.
     */
    private static final String DATE_RECEIVED = "created_at";
    private static final String KEY_CREATED_AT = "created_at";
    /**
     * This is a stored messages column, and getMessages also uses the same name as the alias for
     * the joined anjo name.
     */
    private static final String MESSAGE_FROM_NAME  =  "nameFrom";

    private Context context;

    // Campos das Tabelas
    private static final String USER_PHONE = "phone";
    private static final String USER_NAME = "name";

    private static final String GROUP_NAME = "name";
    private static final String GROUP_ENABLED = "enabled";
    private static final String GROUP_MEMBERS = "members";

    /**
     * In the anjo table this is a plain VARCHAR with no unique constraint, and id is the key.
     * Lookups by phone therefore read only the first matching row.
     */
    private static final String ANJO_PHONE_PK = "phone";
    /**
     * getAllAnjos sorts by the literal column name "nome", so it has to change together with this
     * value.
     */
    private static final String ANJO_NAME = "nome";
    private static final String ANJO_USER_FK = "user";
    private static final String ANJO_FOTO = "foto";
    /**
     * Databases created before version 28 get this column through onUpgrade. Rows that existed
     * then read as 0 because of the column default.
     */
    private static final String ANJO_IOKAY = "iokay";

    /**
     * Latitude and longitude are stored as text, and restoreAllDangerousPlaces compares them with
     * String.equals. The exact text written matters, not just the numeric value.
     */
    private static final String SAFEPLACE_LAT  = "latitude";
    private static final String SAFEPLACE_LONG  = "longitude";
    private static final String SAFEPLACE_RANGE  = "range";
    /**
     * restoreAllDangerousPlaces treats rows with value 0 here as already stored dangerous places.
     * Any other value is ignored during its duplicate check.
     */
    private static final String SAFEPLACE_ISSAFE  = "issafe";

    private static final String PREF_USER_FK  = "user";
    private static final String PREF_OKMSG  = "okMsg";
    private static final String PREF_BADMSG  = "badMsg";
    /**
     * This column holds the value from Preferences.getPrioritario and is read back into
     * setPrioritario.
     */
    private static final String PREF_ANJO_FK  = "anjoMasterPhone";
    private static final String PREF_NUM_VERDE  = "numVerde";
    private static final String PREF_NUM_AMARELO  = "numAmarelo";
    private static final String PREF_NUM_VERMELHO  = "numVermelho";
    private static final String PREF_HIDE_ALERTA  = "hideAlertas";
    private static final String PREF_ENVIAR  = "enviarBatteria";
    private static final String PREF_EMERGENCY  = "emergencyNumber";
    private static final String PREF_ENVIAR_CHEGUEI  = "eviarCheguei";
    private static final String PREF_SSID  = "homeSSID";
    private static final String PREF_TEMPO_REPETICAO = "tempoRepeticao";
    private static final String PREF_MINIMIZE_APPLICATION_EMERGENCY = "minimizeApplicationOnEmergency";
    /**
     * This is the only preferences column with a schema default (1). The default is only used when
     * an insert leaves the column out.
     */
    private static final String PREF_KEEP_LOCATION = "keepLocation";

    /**
     * Sender phone number. getMessages and getMessage join it to the anjo phone column to look up
     * a display name.
     */
    private static final String MESSAGE_FROM  = "senderFrom";
    private static final String MESSAGE_TEXT  = "text";
    private static final String MESSAGE_LATITUDE  = "latitude";
    private static final String MESSAGE_LONGITUDE  = "longitude";
    /**
     * SQLite has no separate boolean storage, so this value comes back as an integer. The readers
     * map any value above 0 to true.
     */
    private static final String MESSAGE_REQUEST_SITUATION  = "requestSituation";
    private static final String MESSAGE_ALERT_LEVEL  = "alert_level";

    /**
     * Any increase here makes onUpgrade run on existing installs, and that wipes the stored
     * preferences and messages.
     */
    private static final int DB_VERSION = 36;

    // Create Table
    private static final String CREATE_TABLE_GROUP_QUERY =
            "CREATE TABLE IF NOT EXISTS " + TABLE_GROUP + "(" + KEY_ID + " INTEGER PRIMARY KEY," + GROUP_NAME + " TEXT,"
                    + GROUP_ENABLED + " INTEGER,"
                    + GROUP_MEMBERS + " TEXT,"
                    + KEY_CREATED_AT + " DATETIME " + ")";

    /**
     * INTEGER PRIMARY KEY makes id an alias for the rowid, so SQLite fills it on insert.
     * createUser never sets created_at, and it has no default, so it stays null.
     */
    private static final String CREATE_TABLE_USER_QUERY =
            "CREATE TABLE IF NOT EXISTS " + TABLE_USER + "(" + KEY_ID + " INTEGER PRIMARY KEY," + USER_PHONE + " VARCHAR,"
                                                             + USER_NAME + " TEXT,"
                                                             + KEY_CREATED_AT + " DATETIME " + ")";

    /**
     * The iokay default of 0 here matches the column that onUpgrade adds for old databases. New
     * and upgraded tables therefore end up with the same column.
     */
    private static final String CREATE_TABLE_ANJO_QUERY =
            "CREATE TABLE IF NOT EXISTS " + TABLE_ANJO + " (" + KEY_ID + " INTEGER PRIMARY KEY," + ANJO_PHONE_PK + " VARCHAR,"
                                                              + ANJO_NAME + " TEXT,"
                                                              + ANJO_USER_FK + " TEXT,"
                                                              + ANJO_IOKAY + " INTEGER DEFAULT 0,"
                                                              + ANJO_FOTO + " BLOB,"
                                                              + KEY_CREATED_AT + " DATETIME " + ")";

    /**
     * This is the only table with AUTOINCREMENT. SQLite does not reuse ids of deleted safe places,
     * whereas the other tables may reuse the highest rowid after a delete.
     */
    private static final String CREATE_TABLE_SAFEPLACE_QUERY =
            "CREATE TABLE IF NOT EXISTS " + TABLE_SAFEPLACE + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                                                                   + SAFEPLACE_LAT + " VARCHAR,"
                                                                   + SAFEPLACE_LONG + " VARCHAR,"
                                                                   + SAFEPLACE_ISSAFE + " INTEGER,"
                                                                   + SAFEPLACE_RANGE + " INTEGER,"
                                                                   + KEY_CREATED_AT + " DATETIME " + ")";


    /**
     * Only one row is ever read, by getPreferences, and updatePrefs targets a row by id. The
     * expected flow is one createPrefs, then read the row to learn its id, then update it.
     */
    private static final String CREATE_TABLE_PREFS_QUERY =
            "CREATE TABLE IF NOT EXISTS " + TABLE_PREFS + " (" + KEY_ID + " INTEGER PRIMARY KEY,"
                                                               + PREF_USER_FK + " TEXT,"
                                                               + PREF_OKMSG + " TEXT,"
                                                               + PREF_BADMSG + " TEXT,"
                                                               + PREF_ANJO_FK + " TEXT,"
                                                               + PREF_EMERGENCY + " TEXT,"
                                                               + PREF_NUM_VERDE + " INTEGER,"
                                                               + PREF_NUM_AMARELO + " INTEGER,"
                                                               + PREF_NUM_VERMELHO + " INTEGER,"
                                                               + PREF_HIDE_ALERTA + " INTEGER,"
                                                               + PREF_ENVIAR + " INTEGER,"
                                                               + PREF_ENVIAR_CHEGUEI + " INTEGER,"
                                                               + PREF_SSID + " TEXT,"
                                                               + PREF_TEMPO_REPETICAO + " INTEGER,"
                                                               + PREF_MINIMIZE_APPLICATION_EMERGENCY + " INTEGER,"
                                                               + PREF_KEEP_LOCATION + " INTEGER DEFAULT 1,"
                                                               + KEY_CREATED_AT + " DATETIME " + ")";
    /**
     * CURRENT_TIMESTAMP yields UTC text in the same yyyy-MM-dd HH:mm:ss form the readers parse.
     * createMessage, however, always writes its own local-time string instead.
     */
    private static final String CREATE_TABLE_MESSAGES_QUERY =
            "CREATE TABLE IF NOT EXISTS " + TABLE_MESSAGES + " (" + KEY_ID + " INTEGER PRIMARY KEY,"
                                                                  + MESSAGE_FROM + " VARCHAR,"
                                                                  + MESSAGE_FROM_NAME + " VARCHAR,"
                                                                  + MESSAGE_TEXT + " TEXT,"
                                                                  + MESSAGE_LATITUDE + " DECIMAL(10,6),"
                                                                  + MESSAGE_LONGITUDE + " DECIMAL(10,6),"
                                                                  + MESSAGE_REQUEST_SITUATION + " BOOLEAN,"
                                                                  + MESSAGE_ALERT_LEVEL + " INTEGER,"
                                                                  + DATE_RECEIVED + " DATETIME DEFAULT CURRENT_TIMESTAMP" + ")";

    /**
     * The database file is not opened here. It is opened on the first getReadableDatabase or
     * getWritableDatabase call, and onCreate or onUpgrade runs at that point.
     */
    public DatabaseManager(Context applicationContext) {
        super(applicationContext, DB_NAME, null, DB_VERSION);
        context = applicationContext;
    }

    /**
     * The framework calls this when the database file does not exist yet, and onUpgrade also calls
     * it. IF NOT EXISTS lets the tables that survived an upgrade stay untouched while the dropped
     * ones are rebuilt.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_USER_QUERY);
        db.execSQL(CREATE_TABLE_ANJO_QUERY);
        db.execSQL(CREATE_TABLE_PREFS_QUERY);
        db.execSQL(CREATE_TABLE_MESSAGES_QUERY);
        db.execSQL(CREATE_TABLE_SAFEPLACE_QUERY);
        db.execSQL(CREATE_TABLE_GROUP_QUERY);
    }

    /**
     * Any upgrade keeps the user, anjo, safeplaces and grupo rows and loses all preferences and
     * messages. For example, going from 27 to 36 adds iokay, drops the two tables and recreates
     * them empty. A database that lacks grupo gets it created here through onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // A database older than 28 gets the iokay column, since CREATE IF NOT EXISTS leaves the
        // old anjo table as it is.
        if(oldVersion < 28 && newVersion >= 28) {
            // This runs only when crossing version 28, because adding a column that already exists
            // makes ALTER TABLE fail.
            sqLiteDatabase.execSQL("ALTER TABLE anjo ADD COLUMN iokay INTEGER DEFAULT 0");
        }
        // The preferences and messages tables are dropped on every version increase, not just
        // specific ones, so their rows never survive an upgrade.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_PREFS);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);

        // Create tables again
        onCreate(sqLiteDatabase);
    }

    /**
     * The row id, or -1 on failure, returned by insert is discarded. Nothing prevents a second
     * user row, and getUser only reads the first row it gets back.
     */
    public void createUser(User user) {
         // Get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(USER_PHONE, user.getPhoneNumber());
        contentValues.put(USER_NAME, user.getName());
        db.insert(TABLE_USER, null, contentValues);

    }

    /**
     * enabled is stored as 1 or 0, and readers turn any nonzero value into true. The method
     * returns the new row id, or -1 when the insert fails.
     */
    public long createGroup( Group group) {
        // Get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(GROUP_NAME, group.getName());

        if (group.isEnabled()) {
            contentValues.put(GROUP_ENABLED, 1);
        } else {
            contentValues.put(GROUP_ENABLED, 0);
        }
        contentValues.put(GROUP_MEMBERS, group.getMembers());
        long result = db.insert(TABLE_GROUP, null, contentValues);
        // This closes the shared helper connection. It works because every later method calls
        // getReadableDatabase or getWritableDatabase again, which reopens it.
        db.close();
        return result;
    }
    /**
     * There is no duplicate check on phone. Inserting the same number twice creates two rows, and
     * the LEFT JOIN in getMessages then returns each message from that sender twice.
     */
    public void createAnjo(Anjo anjo) {

        // Get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(ANJO_PHONE_PK, anjo.getPhoneNumber());
        contentValues.put(ANJO_NAME, anjo.getName());
        contentValues.put(ANJO_USER_FK, anjo.getUser());
        contentValues.put(ANJO_FOTO, anjo.getFoto());
        contentValues.put(ANJO_IOKAY, anjo.getIokay());
        db.insert(TABLE_ANJO, null, contentValues);

    }


    /**
     * The returned id comes from AUTOINCREMENT, or is -1 on failure. insertAllDangerousPlaces and
     * restoreAllDangerousPlaces both call this and ignore the value.
     */
    public long createSafeplace(SafePlace safePlace) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(SAFEPLACE_LAT, safePlace.getLatitude());
        contentValues.put(SAFEPLACE_LONG, safePlace.getLongitude());
        contentValues.put(SAFEPLACE_RANGE, safePlace.getRange());
        contentValues.put(SAFEPLACE_ISSAFE, safePlace.getIssafe());

        long id = db.insert(TABLE_SAFEPLACE, null, contentValues);
        return id;
    }

    /**
     * The method returns the new row id cast to int, so a failed insert still returns -1. The date
     * is always written explicitly, so the column default is never used for these rows.
     */
    public int createMessage(Message message) {

        // Get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put(MESSAGE_FROM, message.getFrom());
        contentValues.put(MESSAGE_TEXT, message.getText());
        contentValues.put(MESSAGE_LATITUDE, message.getLatitude());
        contentValues.put(MESSAGE_LONGITUDE, message.getLongitude());
        contentValues.put(MESSAGE_FROM_NAME, message.getFromName());
        contentValues.put(MESSAGE_REQUEST_SITUATION, message.isRequestSituation());
        contentValues.put(MESSAGE_ALERT_LEVEL, message.getAlertLevel());
        // The pattern must match the one parsed in getMessages and getMessage. The Date is
        // formatted in the device's default time zone, so stored times are local, not UTC.
        String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(message.getDate());
        contentValues.put(KEY_CREATED_AT, dateStr);

        long result = db.insert(TABLE_MESSAGES, null, contentValues);
        return (int) result;
    }

    /**
     * No id is set, so SQLite assigns one. Callers need getPreferences to learn that id before
     * updatePrefs can match the row.
     */
    public void createPrefs(Preferences prefs) {

        // Get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put(PREF_OKMSG, prefs.getOkMsg());
        contentValues.put(PREF_BADMSG, prefs.getBadMsg());
        contentValues.put(PREF_ANJO_FK, prefs.getPrioritario());
        contentValues.put(PREF_USER_FK, prefs.getUser());
        contentValues.put(PREF_NUM_VERDE, prefs.getNumVerde());
        contentValues.put(PREF_NUM_AMARELO, prefs.getNumAmarelo());
        contentValues.put(PREF_NUM_VERMELHO, prefs.getNumVermelho());
        contentValues.put(PREF_HIDE_ALERTA, prefs.getHideAlerta());
        contentValues.put(PREF_ENVIAR, prefs.getEnviarBatteria());
        contentValues.put(PREF_EMERGENCY, prefs.getEmergencyNumber());
        contentValues.put(PREF_ENVIAR_CHEGUEI, prefs.getEnviarCheguei());
        contentValues.put(PREF_SSID, prefs.getHomeSSID());
        contentValues.put(PREF_TEMPO_REPETICAO, prefs.getTempoRepeticao());
        contentValues.put(PREF_MINIMIZE_APPLICATION_EMERGENCY, prefs.getMinimizeApplicationOnEmergency());
        contentValues.put(PREF_KEEP_LOCATION, prefs.getKeepLocation());

        db.insert(TABLE_PREFS, null, contentValues);

    }

    /**
     * When the table is empty this returns a blank User, never null, so callers cannot tell "no
     * user" apart by a null check. With several rows, the row chosen has no ORDER BY to fix it.
     */
    public User getUser() {

        // Query and Cursor
        String query = "SELECT * FROM " + TABLE_USER;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        // Object to store queried information
        User user = new User();

        // Makes sure there is an entry (SHOULD ONLY BE ONE)
        int count = cursor.getCount();
        if (count > 0) {
            cursor.moveToFirst();
            user.setName(cursor.getString(cursor.getColumnIndex(USER_NAME)));
            user.setPhoneNumber(cursor.getString(cursor.getColumnIndex(USER_PHONE)));
            user.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
        }
        cursor.close();

        // Return result
        return user;
    }

    /**
     * Returns null when no row has this id. The id is a long, so concatenating it into the SQL
     * cannot inject text.
     */
    public Group getGroupById(long groupId) {


        // Query and Cursor
        String query = "SELECT * FROM " + TABLE_GROUP + " WHERE id = "+groupId;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        // Object to store queried information
        Group group = null;

        // Makes sure there is an entry (SHOULD ONLY BE ONE)
        int count = cursor.getCount();
        if (count > 0) {
            cursor.moveToFirst();
            group = new Group();
            group.setId(cursor.getLong(cursor.getColumnIndex(KEY_ID)));
            group.setName(cursor.getString(cursor.getColumnIndex(GROUP_NAME)));

            // Any nonzero stored value counts as enabled, not only 1.
            if (cursor.getInt(cursor.getColumnIndex(GROUP_ENABLED)) == 0) {
                group.setEnabled(false);
            } else {
                group.setEnabled(true);
            }
            group.setMembers(cursor.getString(cursor.getColumnIndex(GROUP_MEMBERS)));
        }
        cursor.close();
        // Return result
        return group;
    }

    /**
     * Returns a blank Anjo, never null, when no phone matches, unlike getAnjoByNumber, which
     * returns null.
     */
    public Anjo getAnjo(String number){
        // Query and Cursor
        String query = "SELECT * FROM " + TABLE_ANJO + " WHERE phone = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        // String.valueOf turns a null number into the text "null", so a null argument searches for
        // that literal phone instead of matching nothing.
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(number)});

        // Object to store queried information
        Anjo anjo = new Anjo();

        // Makes sure there is an entry (SHOULD ONLY BE ONE)
        int count = cursor.getCount();
        if (count > 0) {
            cursor.moveToFirst();
            anjo.setName(cursor.getString(cursor.getColumnIndex(ANJO_NAME)));
            anjo.setPhoneNumber(cursor.getString(cursor.getColumnIndex(ANJO_PHONE_PK)));
            anjo.setUser(cursor.getString(cursor.getColumnIndex(ANJO_USER_FK)));
            anjo.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
            anjo.setFoto(cursor.getBlob(cursor.getColumnIndex(ANJO_FOTO)));
            anjo.setIokay(cursor.getInt(cursor.getColumnIndex(ANJO_IOKAY)));

        }
        cursor.close();

        // Return result
        return anjo;
    }

    /**
     * Returns null when the id is missing, unlike getAnjo. It maps the same six fields.
     */
    public Anjo getAnjoById(long anjoId){
        // Query and Cursor
        String query = "SELECT * FROM " + TABLE_ANJO + " WHERE id = "+anjoId;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        // Object to store queried information
        Anjo anjo = null;

        // Makes sure there is an entry (SHOULD ONLY BE ONE)
        int count = cursor.getCount();
        if (count > 0) {
            cursor.moveToFirst();
            anjo = new Anjo();
            anjo.setName(cursor.getString(cursor.getColumnIndex(ANJO_NAME)));
            anjo.setPhoneNumber(cursor.getString(cursor.getColumnIndex(ANJO_PHONE_PK)));
            anjo.setUser(cursor.getString(cursor.getColumnIndex(ANJO_USER_FK)));
            anjo.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
            anjo.setFoto(cursor.getBlob(cursor.getColumnIndex(ANJO_FOTO)));
            anjo.setIokay(cursor.getInt(cursor.getColumnIndex(ANJO_IOKAY)));

        }
        cursor.close();
        // Return result
        return anjo;
    }

    /**
     * Except for returning null on no match, this reads rows exactly as getAnjo does. Any change
     * to the anjo mapping has to be made in getAnjo, getAnjoById, getAnjoByNumber and getAllAnjos.
     */
    public Anjo getAnjoByNumber(String number) {
        // Query and Cursor
        String query = "SELECT * FROM " + TABLE_ANJO + " WHERE phone = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(number)});

        // Object to store queried information
        Anjo anjo = new Anjo();

        // Makes sure there is an entry (SHOULD ONLY BE ONE)
        int count = cursor.getCount();
        if (count > 0) {
            cursor.moveToFirst();
            anjo.setName(cursor.getString(cursor.getColumnIndex(ANJO_NAME)));
            anjo.setPhoneNumber(cursor.getString(cursor.getColumnIndex(ANJO_PHONE_PK)));
            anjo.setUser(cursor.getString(cursor.getColumnIndex(ANJO_USER_FK)));
            anjo.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
            anjo.setFoto(cursor.getBlob(cursor.getColumnIndex(ANJO_FOTO)));
            anjo.setIokay(cursor.getInt(cursor.getColumnIndex(ANJO_IOKAY)));
        }
        else{
            // The blank Anjo built above is discarded so that a missing phone gives null.
            anjo = null;
        }
        cursor.close();
        // Return result
        return anjo;

    }

    /**
     * Returns every message, newest first by id. The LEFT JOIN keeps messages from numbers with no
     * anjo row. For those, IFNULL gives '' as the name, where a plain join would have dropped the
     * message.
     */
    public List<Message> getMessages() {
        List<Message> messages = new ArrayList<Message>();

        // Query
        SQLiteDatabase db = this.getReadableDatabase();
        // A new SimpleDateFormat is built per call and used only on this thread's loop, so the
        // instance is never shared.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // The joined anjo name is aliased nameFrom, and Message.nameFrom is selected under that
        // same name too. Reading by MESSAGE_FROM_NAME returns whichever index getColumnIndex
        // resolves.
        String query =   "SELECT  " +
                "Message."+KEY_ID+" ," +
                "Message."+MESSAGE_FROM+" ,"+
                "IFNULL(Anjo."+ANJO_NAME+",'') " +MESSAGE_FROM_NAME + " ,"+
                "Message."+MESSAGE_TEXT+" ,"+
                "Message."+MESSAGE_LATITUDE+" ,"+
                "Message."+MESSAGE_LONGITUDE+" ,"+
                "Message."+MESSAGE_FROM_NAME+" ,"+
                "Message."+MESSAGE_REQUEST_SITUATION+" ,"+
                "Message."+MESSAGE_ALERT_LEVEL+" ,"+
                "Message."+ DATE_RECEIVED + " " +
                "FROM " + TABLE_MESSAGES +" Message " +
                " LEFT JOIN "+TABLE_ANJO+" Anjo ON Anjo."+ANJO_PHONE_PK+" = Message."+MESSAGE_FROM+
                " ORDER BY Message.id DESC";


        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                Message message = new Message();
                message.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
                message.setFrom(cursor.getString(cursor.getColumnIndex(MESSAGE_FROM)));
                message.setFromName(cursor.getString(cursor.getColumnIndex(MESSAGE_FROM_NAME)));
                message.setText(cursor.getString(cursor.getColumnIndex(MESSAGE_TEXT)));
                message.setLatitude(cursor.getDouble(cursor.getColumnIndex(MESSAGE_LATITUDE)));
                message.setLongitude(cursor.getDouble(cursor.getColumnIndex(MESSAGE_LONGITUDE)));
                message.setAlertLevel(cursor.getInt(cursor.getColumnIndex(MESSAGE_ALERT_LEVEL)));
                // A stored requestSituation of 0 or null reads as false, and any positive integer
                // reads as true.
                message.setRequestSituation(cursor.getInt(cursor.getColumnIndex(MESSAGE_REQUEST_SITUATION)) > 0);
                String dateStr = cursor.getString(cursor.getColumnIndex(DATE_RECEIVED));
                Log.d("DATE", dateStr);
                // Any exception from parsing is caught here, not only ParseException, so an
                // unreadable created_at never aborts the whole list.
                try {
                    Date date = format.parse(dateStr);
                    message.setDate(date);
                } catch (Exception e) {
                    e.printStackTrace();
                    // The fallback is the time of this read, so an unparsable message shows a
                    // different date on every call.
                    message.setDate(new Date());
                }
                messages.add(message);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return messages;
    }

    /**
     * There is no ORDER BY, so group order is whatever SQLite returns. An empty table gives an
     * empty list, not null.
     */
    public ArrayList<Group> getAllGroups() {
        String query = "SELECT * FROM " + TABLE_GROUP;

        ArrayList<Group> groups = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                Group group = new Group();
                group.setId(cursor.getLong(cursor.getColumnIndex(KEY_ID)));
                if (cursor.getInt(cursor.getColumnIndex(GROUP_ENABLED)) == 0) {
                    group.setEnabled(false);
                } else {
                    group.setEnabled(true);
                }
                group.setMembers(cursor.getString(cursor.getColumnIndex(GROUP_MEMBERS)));
                group.setName(cursor.getString(cursor.getColumnIndex(GROUP_NAME)));
                groups.add(group);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return groups;
    }

    /**
     * When the id is not found this returns a blank Message, not null. The sender name here uses
     * the alias FromName, and the stored nameFrom column is not selected at all.
     */
    public Message getMessage(int messageId) {

        // Query
        SQLiteDatabase db = this.getReadableDatabase();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String query =   "SELECT  " +
                "Message."+KEY_ID+" ," +
                "Message."+MESSAGE_FROM+" ,"+
                "IFNULL(Anjo."+ANJO_NAME+",'') FromName ,"+
                "Message."+MESSAGE_TEXT+" ,"+
                "Message."+MESSAGE_LATITUDE+" ,"+
                "Message."+MESSAGE_LONGITUDE+" ,"+
                "Message."+MESSAGE_REQUEST_SITUATION+" ,"+
                "Message."+MESSAGE_ALERT_LEVEL+" ,"+
                "Message."+ DATE_RECEIVED + " " +
                "FROM " + TABLE_MESSAGES +" Message " +
                " LEFT JOIN "+TABLE_ANJO+" Anjo ON Anjo."+ANJO_PHONE_PK+" = Message."+MESSAGE_FROM+ " " +
                "WHERE Message.id = " + messageId +" " +
                "ORDER BY Message.id DESC";

        Cursor cursor = db.rawQuery(query, null);
        Message message = new Message();
        if (cursor.moveToFirst()) {
            message.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
            message.setFrom(cursor.getString(cursor.getColumnIndex(MESSAGE_FROM)));
            // This name must match the FromName alias in the query above, or getColumnIndex finds
            // no column.
            message.setFromName(cursor.getString(cursor.getColumnIndex("FromName")));
            message.setText(cursor.getString(cursor.getColumnIndex(MESSAGE_TEXT)));
            message.setLatitude(cursor.getDouble(cursor.getColumnIndex(MESSAGE_LATITUDE)));
            message.setLongitude(cursor.getDouble(cursor.getColumnIndex(MESSAGE_LONGITUDE)));
            message.setAlertLevel(cursor.getInt(cursor.getColumnIndex(MESSAGE_ALERT_LEVEL)));
            message.setRequestSituation(cursor.getInt(cursor.getColumnIndex(MESSAGE_REQUEST_SITUATION)) > 0);
            String dateStr =  cursor.getString(cursor.getColumnIndex(DATE_RECEIVED));
            try {
                Date date = format.parse(dateStr);
                message.setDate(date);
            } catch (ParseException e) {
                message.setDate(new Date());
            }
        }
        cursor.close();
        return message;
    }

    /**
     * Sorted by the stored name text using SQLite's default binary collation, so upper-case names
     * sort before lower-case ones.
     */
    public List<Anjo> getAllAnjos() {
        String query = "SELECT * FROM " + TABLE_ANJO +  " ORDER BY nome"  ;

        List<Anjo> anjos = new ArrayList<Anjo>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                Anjo anjo = new Anjo();
                anjo.setName(cursor.getString(cursor.getColumnIndex(ANJO_NAME)));
                anjo.setPhoneNumber(cursor.getString(cursor.getColumnIndex(ANJO_PHONE_PK)));
                anjo.setUser(cursor.getString(cursor.getColumnIndex(ANJO_USER_FK)));
                anjo.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
                anjo.setFoto(cursor.getBlob(cursor.getColumnIndex(ANJO_FOTO)));
                anjo.setIokay(cursor.getInt(cursor.getColumnIndex(ANJO_IOKAY)));
                anjos.add(anjo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return anjos;
    }

    /**
     * Reads every safe place, both safe and dangerous, with no ORDER BY.
     */
    public List<SafePlace> getAllplaces() {
        String query = "SELECT * FROM " + TABLE_SAFEPLACE ;

        // restoreAllDangerousPlaces casts this result to ArrayList, so the list built here must
        // stay an ArrayList.
        List<SafePlace> places = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                SafePlace place = new SafePlace();
                place.setLatitude(cursor.getString(cursor.getColumnIndex(SAFEPLACE_LAT)));
                place.setLongitude(cursor.getString(cursor.getColumnIndex(SAFEPLACE_LONG)));
                place.setRange(cursor.getInt(cursor.getColumnIndex(SAFEPLACE_RANGE)));
                place.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
                place.setIssafe(cursor.getInt(cursor.getColumnIndex(SAFEPLACE_ISSAFE)));
                places.add(place);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return places;
    }


    /**
     * Returns null when the table is empty, for example just after an upgrade dropped it. Callers
     * must check for null before using the result.
     */
    public Preferences getPreferences() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_PREFS, null);
        Preferences prefs = null;

        int count = cursor.getCount();
        if (count > 0) {
            cursor.moveToFirst();
            prefs = new Preferences();
            prefs.setUser(cursor.getString(cursor.getColumnIndex(PREF_USER_FK)));
            prefs.setBadMsg(cursor.getString(cursor.getColumnIndex(PREF_BADMSG)));
            prefs.setOkMsg(cursor.getString(cursor.getColumnIndex(PREF_OKMSG)));
            prefs.setPrioritario(cursor.getString(cursor.getColumnIndex(PREF_ANJO_FK)));
            prefs.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
            prefs.setNumVerde(cursor.getInt(cursor.getColumnIndex(PREF_NUM_VERDE)));
            prefs.setNumAmarelo(cursor.getInt(cursor.getColumnIndex(PREF_NUM_AMARELO)));
            prefs.setNumVermelho(cursor.getInt(cursor.getColumnIndex(PREF_NUM_VERMELHO)));
            prefs.setHideAlerta(cursor.getInt(cursor.getColumnIndex(PREF_HIDE_ALERTA)));
            prefs.setEnviarBatteria(cursor.getInt(cursor.getColumnIndex(PREF_ENVIAR)));
            prefs.setEmergencyNumber(cursor.getString(cursor.getColumnIndex(PREF_EMERGENCY)));
            prefs.setHomeSSID(cursor.getString(cursor.getColumnIndex(PREF_SSID)));
            prefs.setEnviarCheguei(cursor.getInt(cursor.getColumnIndex(PREF_ENVIAR_CHEGUEI)));
            prefs.setTempoRepeticao(cursor.getInt(cursor.getColumnIndex(PREF_TEMPO_REPETICAO)));
            prefs.setMinimizeApplicationOnEmergency(cursor.getInt(cursor.getColumnIndex(PREF_MINIMIZE_APPLICATION_EMERGENCY)));
            prefs.setKeepLocation(cursor.getInt(cursor.getColumnIndex(PREF_KEEP_LOCATION)));
        }
        cursor.close();
        return prefs;
    }


    /**
     * Returns the number of rows changed. That is 0 when the user's id has no row, for example a
     * blank User from getUser whose id was never set.
     */
    public int updateUser(User user) {
        // updating row
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(USER_NAME, user.getName());
        values.put(USER_PHONE, user.getPhoneNumber());

        return db.update(TABLE_USER, values, KEY_ID + " = ?", new String[]{String.valueOf(user.getId())});

    }

    /**
     * Every stored field is rewritten from the object, photo included. An Anjo with a null foto
     * clears the stored picture.
     */
    public int updateAnjo(Anjo anjo){
        // updating row
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ANJO_NAME, anjo.getName());
        values.put(ANJO_PHONE_PK, anjo.getPhoneNumber());
        values.put(ANJO_USER_FK, anjo.getUser());
        values.put(ANJO_FOTO, anjo.getFoto());
        values.put(ANJO_IOKAY, anjo.getIokay());
        return db.update(TABLE_ANJO, values, KEY_ID + " = ?", new String[]{String.valueOf(anjo.getId())});

    }

    /**
     * The update count is discarded, so callers cannot tell whether the group id matched a row.
     */
    public void updateGroup(Group group) {
        // updating row
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put(GROUP_NAME, group.getName());
        if (group.isEnabled()) {
            values.put(GROUP_ENABLED, 1);
        } else {
            values.put(GROUP_ENABLED, 0);
        }

        values.put(GROUP_MEMBERS, group.getMembers());
        db.update(TABLE_GROUP, values, KEY_ID + " = ?", new String[]{String.valueOf(group.getId())});
    }

    /**
     * Only the group's id is used to find the row, and the other fields are ignored.
     */
    public void deleteGroup(Group group) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_GROUP, KEY_ID + " = ?", new String[]{String.valueOf(group.getId())});
    }

    /**
     * Matches on prefs.getId(), so the object must come from getPreferences, or carry its id, for
     * any row to change. The method returns the count of rows updated.
     */
    public int updatePrefs(Preferences prefs) {

        // updating row
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(PREF_ANJO_FK, prefs.getPrioritario());
        values.put(PREF_USER_FK, prefs.getUser());
        values.put(PREF_OKMSG, prefs.getOkMsg());
        values.put(PREF_BADMSG, prefs.getBadMsg());
        values.put(PREF_NUM_VERDE, prefs.getNumVerde());
        values.put(PREF_NUM_AMARELO, prefs.getNumAmarelo());
        values.put(PREF_NUM_VERMELHO, prefs.getNumVermelho());
        values.put(PREF_HIDE_ALERTA, prefs.getHideAlerta());
        values.put(PREF_ENVIAR, prefs.getEnviarBatteria());
        values.put(PREF_EMERGENCY, prefs.getEmergencyNumber());
        values.put(PREF_ENVIAR_CHEGUEI,prefs.getEnviarCheguei());
        values.put(PREF_SSID, prefs.getHomeSSID());
        values.put(PREF_TEMPO_REPETICAO,prefs.getTempoRepeticao());
        values.put(PREF_MINIMIZE_APPLICATION_EMERGENCY, prefs.getMinimizeApplicationOnEmergency());
        values.put(PREF_KEEP_LOCATION,prefs.getKeepLocation());

        return db.update(TABLE_PREFS, values, KEY_ID + " = ?", new String[]{String.valueOf(prefs.getId())});
    }

    /**
     * Messages already stored from this phone stay. Afterwards they show an empty sender name
     * through the LEFT JOIN.
     */
    public void deleteAnjo(long anjoId) {
        // Delete Anjo
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_ANJO, KEY_ID + " = ?", new String[]{String.valueOf(anjoId)});
    }

    /**
     * getReadableDatabase opens the database if it is closed, so this call may open a connection
     * just to close it. Later method calls reopen it.
     */
    public void closeDB() {
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen()) {
            db.close();
        }

    }

    /**
     * Deletes by id only. Returns nothing, so a missing id passes silently.
     */
    public void deleteUser(long userId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_USER, KEY_ID + " = ?", new String[]{String.valueOf(userId)});

    }

    /**
     * AUTOINCREMENT means the deleted id is not handed out again to a later safe place.
     */
    public void deleteSafeplace(long placeId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_SAFEPLACE, KEY_ID + " = ?", new String[]{String.valueOf(placeId)});
    }

    /**
     * Loads every message through getMessages, then issues one DELETE per id without a
     * transaction, so an interruption can leave some messages behind. Ids repeated by the join
     * just delete nothing the second time.
     */
    public void deleteMessages() {
        List<Message> messages = getMessages();
        SQLiteDatabase db = this.getWritableDatabase();

        for (Message message : messages) {
            db.delete(TABLE_MESSAGES, KEY_ID + " = ?", new String[]{String.valueOf(message.getId())});
        }
    }

    /**
     * A null messageId becomes the text "null", which matches no id. The getMessages result here
     * is not used.
     */
    public void deleteMessage(Long messageId) {
        getMessages();
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_MESSAGES, KEY_ID + " = ?", new String[]{String.valueOf(messageId)});
    }

    /**
     * Removing the only preferences row makes getPreferences return null until createPrefs runs
     * again.
     */
    public void deletePrefs(long prefId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_PREFS, KEY_ID + " = ?", new String[]{String.valueOf(prefId)});
    }

    /**
     * Inserts every place from DangerousPlaces without checking what is stored. Each call adds
     * another copy of the whole set, which restoreAllDangerousPlaces avoids.
     */
    public void insertAllDangerousPlaces(Context context) {
        DangerousPlaces mDangerousPlaces = new DangerousPlaces(context);
        ArrayList<SafePlace> places = mDangerousPlaces.getDangerousPlaces();
        Iterator<SafePlace> itPlaces = places.iterator();
        while (itPlaces.hasNext()) {
            SafePlace place = itPlaces.next();
            createSafeplace(place);
        }
    }

    /**
     * Re-inserts only the dangerous places not already stored. A place counts as present when a
     * row with issafe 0 has the same latitude and longitude text. Example: a stored row
     * "10.5"/"20.1" with issafe 0 skips a place with that text, but the same text with issafe 1,
     * or "10.50", is inserted.
     */
    public void restoreAllDangerousPlaces(Context context) {
        DangerousPlaces mDangerousPlaces = new DangerousPlaces(context);
        ArrayList<SafePlace> places = mDangerousPlaces.getDangerousPlaces();
        ArrayList<SafePlace> placesBD = (ArrayList<SafePlace>) getAllplaces();
        Log.d("PLACE", "SIZE DANGER: " + places.size() + " SIZE BD: " + placesBD.size());
        Iterator<SafePlace> itPlaces = places.iterator();
        while (itPlaces.hasNext()) {
            // Reset for each candidate place, and cleared only when a stored dangerous row matches
            // it.
            boolean placeFirstInstance = true;
            SafePlace place = itPlaces.next();
            Iterator<SafePlace> itPlacesBD = placesBD.iterator();
            while (itPlacesBD.hasNext()) {
                SafePlace placeBD = itPlacesBD.next();
                // Rows with any other issafe value are not compared, so a place saved under the
                // other flag does not block the insert.
                if (placeBD.getIssafe() == 0) {
                    // This is plain text equality on the stored strings, with no numeric
                    // tolerance.
                    if (place.getLatitude().equals(placeBD.getLatitude()) && place.getLongitude().equals(placeBD.getLongitude())) {
                        placeFirstInstance = false;
                        // The first match is enough, so scanning the remaining stored rows is
                        // skipped.
                        break;
                    }
                }
            }
            if (placeFirstInstance) {
                createSafeplace(place);
                Log.d("PLACE", "Refrehsing bad place");

            }
        }
        // This closes the shared connection once all inserts are done. The next method call
        // reopens it.
        closeDB();
    }

}
