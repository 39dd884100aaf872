/*
 * Declares one callback that receives a PinField and the entered pin string.
 */
package app.shortcut;

import lt.lanlelin.protegus_gator.PinField;

public interface PinCallback {
    void onPinEntered(PinField pinField, String pin);
}
