/*
 * Two no-argument callbacks, one to switch on and one to switch off.
 */
package imok.app.com.imok.listeners;

public interface MyTimeListener {
    void setON();
    void setOff();
}
