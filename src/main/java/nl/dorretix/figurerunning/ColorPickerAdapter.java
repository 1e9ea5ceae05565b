/*
 * Supplies a list or grid with one ImageView per drawable id, each showing a color swatch. Only
 * the first enabledCount positions can be chosen. getView asks isEnabled and sets the view's
 * enabled state. The drawable built by buildStateDrawable then shows the swatch with a pressed
 * mask on top, the plain swatch, or a locked image, depending on that state.
 */
package nl.dorretix.figurerunning;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.figurerunning.app.R;

public class ColorPickerAdapter extends BaseAdapter {

	private final int[] drawableIds;
	private final Context context;
	private final LayoutInflater inflater;
	/**
	 * Positions below this count are selectable. With 8 ids and enabledCount 5, positions 5 to 7
	 * are disabled; a count at or above the array length enables every item.
	 */
	private final int enabledCount;

	public ColorPickerAdapter(Context context, int[] drawableIds
            , int enabledCount) {
		this.drawableIds = drawableIds;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.enabledCount = enabledCount;
	}

	@Override
	public int getCount() {
		return drawableIds.length;
	}

	@Override
	public Object getItem(int position) {
		return drawableIds[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return position < enabledCount;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		if (convertView == null) {
			// The layout's root must be an ImageView, because the result is cast to one below.
			v = inflater.inflate(R.layout.single_color, null);
		} else {
			v = convertView;
		}

		ImageView iv = (ImageView) v;
		iv.setImageDrawable(buildStateDrawable(drawableIds[position]));
        iv.setEnabled(isEnabled(position));

		return v;
	}

	private Drawable buildStateDrawable(int drawableId) {
		StateListDrawable background = new StateListDrawable();

		Drawable swatch = context.getResources().getDrawable(drawableId);
		Drawable pressedMask = context.getResources().getDrawable(
				R.drawable.pencil_pressed_mask);

		LayerDrawable pushedBackground = new LayerDrawable(new Drawable[] {
				swatch, pressedMask });
		// StateListDrawable uses the first state set that matches. So the pressed entry must come
		// before the enabled-only one, and the empty set, which matches any state, must come last.
		background.addState(new int[] { android.R.attr.state_pressed,
						android.R.attr.state_enabled }, pushedBackground);
		
		background.addState(new int[] { android.R.attr.state_enabled },
				swatch);

		background.addState(new int[] { },
				context.getResources().getDrawable(R.drawable.pencil_locked));
		
		return background;
	}
}
