/*
 * Holds static fields that activities, services and controllers read and write to share state,
 * such as the alert button, the billing helper, the Bluetooth tag connection and the
 * crash-detector flag. Each value lasts only as long as the process and is never saved.
 */
package imok.app.com.imok;

import android.widget.Button;
import android.widget.TextView;

import imok.app.com.imok.premium.TagView;
import imok.app.com.imok.services.BluetoothLEService;
import imok.app.com.imok.util.IabHelper;

import java.util.List;

/**
 * Contem as informacoes que sao repassadas como dados estaticos
 * entre as activities
 *
 */
public class DataContext {

    public static Button vermelho;
    static List<Long> ids;
    public static boolean callingTime;
    public static TagView tagView;
    static TextView precision;
    static IabHelper mHelper;
    
    public static String BLE_uuid;
    public static boolean itagConnected = false;
    
    public static boolean carCrashDetector = false;
    
    static boolean locating = false;
    public static boolean exitedApp = false;

    /**
     * DescricaoTelaAlertasActivity sets this back to false as soon as it is created.
     */
    static boolean showHelpActivity = false;
 // Bluetooth global objects
    
    public static ImokController imokController;
    public static BluetoothLEService bluetoothLEService;
    static boolean payed = false;
    
    public static boolean preferencesBluetotoothOnClickSeted = false;
}
