/*
 * Declares the app's own C2D_MESSAGE permission name as a constant.
 */
package imok.app.com.imok;

public final class Manifest { 
    public static final class permission {
        public static final String C2D_MESSAGE = "imok.app.com.imok.permission.C2D_MESSAGE";
    } 
}
