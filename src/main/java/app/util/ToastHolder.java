/*
 * Keeps one shared, publicly writable static Toast reference, initially null.
 */
package app.util;

import android.widget.Toast;

public final class ToastHolder {

    public static Toast toast;


}
