/*
 * Shows long toasts one at a time, cancelling the previous toast before showing the new one.
 */
package nl.dorretix.figurerunning.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
	public static Toast toast;
	
	public static synchronized void showToast(Context context, CharSequence text) {
		if(toast != null) {
			toast.cancel();
		}
		
		toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		toast.show();		
	}
}
