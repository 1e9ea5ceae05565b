// Stand-in for the toast library's styles (a.a.a.a.a.i): hands on to Crouton 1.8.5's Style.
package a.a.a.a.a;

import de.keyboardsurfer.android.widget.crouton.Style;

public class i {
	public static final Style c = Style.INFO;
}
