/*
 * Holds one user's settings as plain fields with getters and setters and no other logic.
 * PreferencesFragment gets one from DatabaseManager.getPreferences, changes a single field and
 * stores the whole object again with updatePrefs. The flags are ints, not booleans, and they do
 * not all read the same way: enviarBatteria and enviarCheguei mean "on" at 0, while hideAlerta,
 * minimizeApplicationOnEmergency and keepLocation mean "on" at 1. Each constructor fills a
 * different set of fields, and the fields it skips keep Java defaults: null for strings and 0 for
 * ints.
 */
package imok.app.com.imok;

import android.content.Context;

public class Preferences {

    private String user;
    private String prioritario;
    /**
     * The no-argument and Context constructors set these counters to zero, and nothing else in
     * this class changes them except their setters.
     */
    private int numVerde;
    private int numAmarelo;
    private int numVermelho;
    private String okMsg, badMsg;

    /**
     * Holds 1 while the fragment's hide switch is checked and 0 otherwise.
     */
    private int hideAlerta;
    /**
     * 0 means battery messages are sent (MainScreen); the fragment's switch shows checked for 0.
     */
    private int enviarBatteria;
    /**
     * Works like hideAlerta: the fragment shows the switch checked only when the value is exactly
     * 1.
     */
    private int minimizeApplicationOnEmergency;

    /**
     * Holds 1 when the switch is checked. No constructor sets it, so every new object starts at 0.
     */
    private int keepLocation;

    //SSID
    private String homeSSID;
    //Emergency
    private String emergencyNumber;

    /**
     * Same sense as enviarBatteria: 0 sends (IokayWifiListenerService), shown checked.
     */
    private int enviarCheguei;
    //tempo de repeticao da mensagem
    private int tempoRepeticao;

    /**
     * Only the id constructor and setId assign this field.
     */
    private int id;

    private static String OK;
    private static String BAD;
    public static final String REGISTRATION_COMPLETE = "imok.app.com.imok.registrationComplete";
    public static final String GCM_SEND_TOKEN_TO_SERVER = "imok.app.com.imok.GCM_SEND_TOKEN_TO_SERVER";
    public static final String GCM_USER_REGISTRETED = "imok.app.com.imok.GCM_USER_REGISTRETED";
    public static final String GCM_TOKEN = "imok.app.com.imok.GCM_TOKEN";

    /**
     * Leaves every int flag at 0, so enviarBatteria and enviarCheguei read as "send", which is the
     * opposite of the 1 the Context constructor stores. homeSSID and emergencyNumber stay null and
     * tempoRepeticao stays 0.
     */
    public Preferences() {
        super();
        this.user = null;
        this.badMsg = null;
        this.okMsg = null;
        this.prioritario = null;
        this.numAmarelo = 0;
        this.numVerde = 0;
        this.numVermelho = 0;
    }

    /**
     * Sets only the four strings. The counters and flags keep 0, and homeSSID and emergencyNumber
     * stay null.
     */
    public Preferences(String user, String prioritario, String okMsg, String badMsg) {
        super();
        this.user = user;
        this.badMsg = badMsg;
        this.okMsg = okMsg;
        this.prioritario = prioritario;
    }

    /**
     * Defaults for a new user: texts come from app resources, "empty" stands for no priority
     * contact, messages repeat every 45, and battery and arrival messages start off (1).
     */
    public Preferences(String user, Context context) {
        super();
        this.user = user;
        this.prioritario = "empty";
        this.okMsg = context.getResources().getString(R.string.okMsg);
        this.badMsg = context.getResources().getString(R.string.badMsg);
        this.homeSSID = "";
        this.numAmarelo = 0;
        this.numVerde = 0;
        this.numVermelho = 0;
        this.hideAlerta = 0;
        this.enviarBatteria = 1;
        this.emergencyNumber = context.getResources().getString(R.string.policia);
        this.enviarCheguei = 1;
        this.tempoRepeticao = 45;
        this.minimizeApplicationOnEmergency = 0;
    }

    /**
     * okMsg and badMsg come from the static OK and BAD fields rather than from arguments.
     */
    public Preferences(String user, String prioritario, int id) {
        super();
        this.user = user;
        this.prioritario = prioritario;
        this.okMsg = OK;
        this.badMsg = BAD;
        this.id = id;
    }

    public String getEmergencyNumber() {
        return emergencyNumber;
    }

    public void setEmergencyNumber(String emergencyNumber) {
        this.emergencyNumber = emergencyNumber;
    }
    public int getNumVerde() {
        return numVerde;
    }

    public void setNumVerde(int numVerde) {
        this.numVerde = numVerde;
    }

    public int getNumAmarelo() {
        return numAmarelo;
    }

    public void setNumAmarelo(int numAmarelo) {
        this.numAmarelo = numAmarelo;
    }

    public int getNumVermelho() {
        return numVermelho;
    }

    public void setNumVermelho(int numVermelho) {
        this.numVermelho = numVermelho;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPrioritario() {
        return prioritario;
    }

    public void setPrioritario(String prioritario) {
        this.prioritario = prioritario;
    }

    public String getOkMsg() {
        return okMsg;
    }

    public void setOkMsg(String okMsg) {
        this.okMsg = okMsg;
    }

    public String getBadMsg() {
        return badMsg;
    }

    public void setBadMsg(String badMsg) {
        this.badMsg = badMsg;
    }

    public int getHideAlerta() {
        return hideAlerta;
    }

    /**
     * The value is not checked: the fragment shows hide checked for any value other than 0, for
     * example 2.
     */
    public void setHideAlerta(int hideAlerta) {
        this.hideAlerta = hideAlerta;
    }

    public int getEnviarBatteria() {
        return enviarBatteria;
    }

    /**
     * The value is not range-checked. The fragment shows its switch unchecked only when the value
     * is exactly 1, so 2 would show as checked, which means sending.
     */
    public void setEnviarBatteria(int enviarBatteria) {
        this.enviarBatteria = enviarBatteria;
    }

    public String getHomeSSID() {
        return homeSSID;
    }

    public void setHomeSSID(String homeSSID) {
        this.homeSSID = homeSSID;
    }

    public int getEnviarCheguei() {
        return enviarCheguei;
    }

    public void setEnviarCheguei(int enviarCheguei) {
        this.enviarCheguei = enviarCheguei;
    }

    public int getTempoRepeticao() {
        return tempoRepeticao;
    }

    /**
     * The value is stored as given. The Context constructor starts it at 45, and the other
     * constructors leave it at 0.
     */
    public void setTempoRepeticao(int tempoRepeticao) {
        this.tempoRepeticao = tempoRepeticao;
    }

    public int getMinimizeApplicationOnEmergency() {
        return minimizeApplicationOnEmergency;
    }

    public int getKeepLocation() {
        return keepLocation;
    }

    public void setKeepLocation(int keepLocation) {
        this.keepLocation = keepLocation;
    }

    /**
     * The fragment treats only exactly 1 as checked, so 2 shows unchecked; enviarBatteria reads
     * the other way round.
     */
    public void setMinimizeApplicationOnEmergency(int minimizeApplicationOnEmergency) {
        this.minimizeApplicationOnEmergency = minimizeApplicationOnEmergency;
    }
}
