/*
 * Lets background callbacks show toasts by posting each one to a Handler on the main looper. The
 * context is only used when a posted toast runs, so an activity can create this in a field
 * initializer.
 */
package it.pelranex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastHandler {

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public ToastHandler(Context context) {
        mContext = context;
    }

    // callable from any thread: the toast is shown on the main looper
    public void showToast(final String message, final int duration) {
        mHandler.post(() -> Toast.makeText(mContext, message, duration).show());
    }
}
