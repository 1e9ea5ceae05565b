/*
 * Shows figures of one type, taken from the "type" extra, as a grid of thumbnails filled by a
 * cursor loader with id 1. Each finished load swaps the cursor into the adapter and shows either
 * the grid or a message for that type. Tapping a gallery figure opens the tour at its position.
 * For other types, the tapped item's id goes back to the caller as the activity result.
 */
package nl.dorretix.figurerunning;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.util.FloatMath;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;

import com.figurerunning.app.R;

import nl.dorretix.figurerunning.model.Figure;
import nl.dorretix.figurerunning.util.FigureDb;
import nl.dorretix.figurerunning.util.ThumbnailUtil;

public class GalleryActivity extends FigureBaseActivity implements 
		LoaderCallbacks<Cursor>, OnItemClickListener {

	private int galleryType;

	private GridView gridView;
	private boolean resumed = false;
	private TextView emptyMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);

		galleryType = getIntent().getIntExtra("type", -1);

		this.gridView = (GridView) findViewById(R.id.gallery);
		
		int viewWidth = getResources().getDisplayMetrics().widthPixels;
		// Converting 0 dip always gives 0 pixels, so padding and spacing are 0 and the column
		// width equals the thumbnail size.
		int padding = (int) FloatMath.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics()));
		
		gridView.setColumnWidth(ThumbnailUtil.getThumbnailSize(this) - padding);
		gridView.setHorizontalSpacing(padding);
		gridView.setVerticalSpacing(padding);
		// Integer division rounds the column count down. A 720 pixel screen with 250 pixel
		// thumbnails gets 2 columns, and STRETCH_COLUMN_WIDTH spreads the leftover 220 pixels
		// across them.
		int columns = viewWidth / (ThumbnailUtil.getThumbnailSize(this) - padding);
		gridView.setNumColumns(columns);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		
		GalleryCursorAdapter adapter = new GalleryCursorAdapter(this, this, null);
		gridView.setAdapter(adapter);
		
		emptyMessage = (TextView)findViewById(R.id.message);
		emptyMessage.setVisibility(View.GONE);
		// A type outside the three known ones, such as the -1 default, leaves the message text
		// unset; onPostCreate likewise sets no title.
		switch (galleryType) {
		case Figure.TYPE_DRAFT:
			emptyMessage.setText(getString(R.string.no_drafts));
			break;
		case Figure.TYPE_SKETCH:
			emptyMessage.setText(getString(R.string.no_sketch));
			break;
		case Figure.TYPE_GALLERY:
			emptyMessage.setText(getString(R.string.no_gallery));
			break;
		}

		gridView.setOnItemClickListener(this);
		getSupportLoaderManager().restartLoader(1, null, this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		if (galleryType == Figure.TYPE_GALLERY) {
			setTitle(R.string.title_gallery);
		} else if (galleryType == Figure.TYPE_DRAFT) {
			setTitle(R.string.title_drafts);
		} else if (galleryType == Figure.TYPE_SKETCH) {
			setTitle(R.string.title_sketches);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first resume follows onCreate, which already started the loader, so only later
		// resumes reload the list.
		if (resumed) {
			getSupportLoaderManager().restartLoader(1, null, this);
		} else {
			resumed = true;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (galleryType == Figure.TYPE_GALLERY) {
			Intent intent = new Intent(this, GalleryTourFragmentActivity.class);
			intent.putExtra("position", position);
			startActivity(intent);
		} else {
			// Returns the tapped item's id under "figure" for the calling activity.
			Intent intent = new Intent();
			intent.putExtra("figure", id);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle data) {
		return FigureDb.createFigureCursorLoader(this, galleryType);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		updateGallery(loader, data);
	}

	/**
	 * Swapping in null stops the adapter from holding the cursor the loader is releasing.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		((GalleryCursorAdapter)gridView.getAdapter()).swapCursor(null);
	}

	public void updateGallery(Loader<Cursor> loader, Cursor data) {
		((GalleryCursorAdapter)gridView.getAdapter()).swapCursor(data);
		// data must not be null here; an empty result hides the grid and shows the message.
		if (data.getCount() == 0) {
			gridView.setVisibility(View.GONE);
			emptyMessage.setVisibility(View.VISIBLE);
		} else {
			gridView.setVisibility(View.VISIBLE);
			emptyMessage.setVisibility(View.GONE);
		}
	}

}
