/*
 * Supplies label and value rows that describe one figure in a list. There is one row per player,
 * followed by four fixed rows for location, date, distance and duration. All rows share one layout
 * and view type, and none can be clicked. An InfoViewHolder stored in each row's tag caches the
 * row's two text views for reuse.
 */
package nl.dorretix.figurerunning.fragment;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.figurerunning.app.R;

import java.util.List;

import nl.dorretix.figurerunning.model.Figure;
import nl.dorretix.figurerunning.model.Player;
import nl.dorretix.figurerunning.util.FormatUtil;

class FigureInfoAdapter extends BaseAdapter {
	private final Context context;
	private final Figure figure;
	private final List<Player> players;
	private final int playerCount;
	private final LayoutInflater inflater;

	public FigureInfoAdapter(final Context context, final Figure figure, final List<Player> players) {
		this.context = context;
		this.figure = figure;
		this.players = players;
		playerCount = players.size();

		inflater = LayoutInflater.from(context);
	}

	/**
	 * Players plus four fixed rows; with two players the count is 6.
	 */
	@Override
	public int getCount() {
		return playerCount + 4;
	}

	/**
	 * Every position maps to the same figure, so the item and the id are the same for every row.
	 */
	@Override
	public Object getItem(final int position) {
		return figure;
	}

	@Override
	public long getItemId(final int position) {
		return figure._id;
	}

	@Override
	public int getItemViewType(final int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	/**
	 * Reuses a recycled row when one is given; a new row is inflated with no parent.
	 */
	private View inflateIfNeeded(final int layoutId, final View convertView) {
		return convertView == null ? inflater.inflate(layoutId, null, false) : convertView;
	}

	/**
	 * Rows are display-only, so taps never select them.
	 */
	@Override
	public boolean isEnabled(final int position) {
		return false;
	}

	private boolean isRowVisible(final int position) {
		return true;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		if (isRowVisible(position)) {
			convertView = inflateIfNeeded(R.layout.label_value, convertView);

			// A recycled row already carries its holder; a new row gets one created and stored in
			// its tag.
			InfoViewHolder viewHolder = (InfoViewHolder) convertView.getTag();

			if (viewHolder == null) {
				viewHolder = new InfoViewHolder();

				convertView.setTag(viewHolder);

				viewHolder.label = (TextView) convertView.findViewById(R.id.label);
				viewHolder.value = (TextView) convertView.findViewById(R.id.value);
			}

			// With two players, positions 0 and 1 show the names, and only position 0 gets the
			// artists label. Position 2 is location, 3 date, 4 distance and 5 duration.
			if (position < playerCount) {
				if (position == 0) {
					viewHolder.label.setText(context.getString(R.string.artists));
				} else {
					// The label is cleared because a recycled row may still show the artists text.
					viewHolder.label.setText("");
				}

				viewHolder.value.setText(players.get(position).name);
				// LinkMovementMethod makes links inside the player name clickable.
				viewHolder.value.setMovementMethod(LinkMovementMethod.getInstance());
			} else if (position == playerCount + 0) {
				viewHolder.label.setText(context.getText(R.string.gallery_location));
				viewHolder.value.setText(figure.location);
			} else if (position == playerCount + 1) {
				viewHolder.label.setText(context.getText(R.string.date));
				viewHolder.value.setText(FormatUtil.formatDate(context, figure.startTime));
			} else if (position == playerCount + 2) {
				viewHolder.label.setText(context.getText(R.string.distance));
				viewHolder.value.setText(FormatUtil.formatDistance(figure.distance));
			} else if (position == playerCount + 3) {
				viewHolder.label.setText(context.getText(R.string.duration));
				viewHolder.value.setText(FormatUtil.formatDuration(figure.time));
			}
		}

		return convertView;
	}
}
