/*
 * Turns an incoming link into an activity launch. The first path segment picks run or sketch, and
 * the second is passed on as the "multiplay" extra. Any other first segment just closes this
 * screen.
 */
package nl.dorretix.figurerunning;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class LinkHandler extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		// The link must have at least two path segments; with fewer, get throws.
		String what = uri.getPathSegments().get(0);
		String multiplayId = uri.getPathSegments().get(1);
		
		Intent intent = null;
		if ("run".equals(what)) {
			// The run case opens the map with the logging, recording and continue flags, reusing
			// an existing map activity and staying out of recents.
			intent = new Intent(this, FigureRunningMapActivity.class);
			intent.putExtra("logger", true);
			intent.putExtra("record", true);
			intent.putExtra("continueFigure", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		} else if ("sketch".equals(what)) {
			intent = new Intent(this, SketchActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		} else {
			finish();
			return;
		}
		
		intent.putExtra("multiplay", multiplayId);
		
		startActivity(intent);
		finish();
	}
}
