package nl.dorretix.figurerunning.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

/**
 * The hidden TabHost that MapTabFragment builds in code; its one tab holds the hosted map activity.
 */
public class MapTabHost extends TabHost {

	public MapTabHost(MapTabFragment fragment, Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
