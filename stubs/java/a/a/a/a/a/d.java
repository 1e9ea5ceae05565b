// Stand-in for the toast library's message (a.a.a.a.a.d): hands on to Crouton 1.8.5.
package a.a.a.a.a;

import android.app.Activity;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class d {
	private final Crouton crouton;

	private d(Crouton crouton) {
		this.crouton = crouton;
	}

	/** A message in the activity's window; b() shows it. */
	public static d a(Activity activity, CharSequence text, Style style) {
		return new d(Crouton.makeText(activity, text, style));
	}

	/** Removes every message, shown or waiting. */
	public static void a() {
		Crouton.cancelAllCroutons();
	}

	public void b() {
		crouton.show();
	}
}
