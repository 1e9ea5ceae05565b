/*
 * Places its visible children in an evenly spaced grid of equal cells. onMeasure records the
 * largest child width and height in the two fields, and onLayout, which runs after it, reads them.
 * onLayout picks the column count whose horizontal and vertical gaps are closest, then fills the
 * cells row by row. GONE children take no cell and are skipped in both passes.
 */
package nl.dorretix.figurerunning.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class DashboardLayout extends ViewGroup {
	private int maxChildWidth = 0;
	private int maxChildHeight = 0;

	public DashboardLayout(Context context) {
		super(context, null);
	}

	public DashboardLayout(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}

	public DashboardLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The maxima are reset so that each measure pass reflects only the current children.
		this.maxChildWidth = 0;
		this.maxChildHeight = 0;

		// both child specs are bounded by the available width
		int childWidthSpec = MeasureSpec.makeMeasureSpec(MeasureSpec
				.getSize(widthMeasureSpec), MeasureSpec.AT_MOST);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec
				.getSize(widthMeasureSpec), MeasureSpec.AT_MOST);

		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}

			child.measure(childWidthSpec, childHeightSpec);
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();

			this.maxChildWidth = Math.max(this.maxChildWidth, childWidth);
			this.maxChildHeight = Math.max(this.maxChildHeight, childHeight);
		}

		// resolveSize gives the spec size under EXACTLY, the smaller size under AT_MOST, and one
		// cell's size under UNSPECIFIED.
		setMeasuredDimension(resolveSize(maxChildWidth, widthMeasureSpec),
				resolveSize(maxChildHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int parentWidth = r - l;
		int parentHeight = b - t;

		int numChildren = getChildCount();
		int totalNumChildren = 0;
		for (int i = 0; i < numChildren; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			totalNumChildren++;
		}
		if (totalNumChildren == 0) {
			return;
		}

		// calculate optimal number of columns, starting with a single column
		int bestSizeDiff = Integer.MAX_VALUE;
		int bestNumCol = 1;
		int bestNumRow;
		int spaceX;
		int spaceY;
		while (true) {
			// Columns are tried from 1 upward, with rows = ceil(n / cols) and each gap = leftover
			// space / (count + 1). A grid with empty cells has its gap difference multiplied by
			// 10. E.g. 4 children of 100x100 in 500x500: 1 column gives gaps 200 and 20, a
			// difference of 180. 2 columns give 100 and 100, a difference of 0. 3 columns give 50
			// and 100, a difference of 50, times 10 for a partly filled grid, so the search steps
			// back to 2 columns.
			bestNumRow = (totalNumChildren - 1) / bestNumCol + 1;

			spaceX = (parentWidth - (maxChildWidth * bestNumCol))
					/ (bestNumCol + 1);
			spaceY = (parentHeight - (maxChildHeight * bestNumRow))
					/ (bestNumRow + 1);

			int sizeDiff = Math.abs(spaceY - spaceX);
			if (bestNumCol * bestNumRow != totalNumChildren) {
				sizeDiff *= 10;
			}
			if (sizeDiff >= bestSizeDiff) {
				// worse than the previous column count: step back to it
				bestNumCol--;
				bestNumRow = (totalNumChildren - 1) / bestNumCol + 1;
				spaceX = (parentWidth - (maxChildWidth * bestNumCol))
						/ (bestNumCol + 1);
				spaceY = (parentHeight - (maxChildHeight * bestNumRow))
						/ (bestNumRow + 1);
				break;
			}
			// With everything on one row, more columns cannot change the rows, so the search
			// stops.
			if (bestNumRow == 1) {
				break;
			}
			bestNumCol++;
			bestSizeDiff = sizeDiff;
		}

		int numProcessed = 0;

		// determine horizontal and vertical spacing
		int hSpacing = Math.max(0, spaceX);
		// Negative gaps from cells wider or taller than the space are clamped to zero, and each
		// cell then shares out what remains.
		int vSpacing = Math.max(0, spaceY);

		// determine max item size
		int maxItemWidth = (parentWidth - (bestNumCol + 1) * hSpacing) / bestNumCol;
		int maxItemHeight = (parentHeight - (bestNumRow + 1) * vSpacing)
				/ bestNumRow;

		// layout all child views
		for (int i = 0; i < numChildren; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE)
				continue;
			// Children fill rows left to right in child order.
			int row = numProcessed / bestNumCol;
			int col = numProcessed % bestNumCol;

			int x = maxItemWidth * col + (col + 1) * hSpacing;
			int y = maxItemHeight * row + (row + 1) * vSpacing;

			// With no gap, the last column and the last row stretch to r and b.
			child.layout(x, y, (hSpacing == 0) && (col == bestNumCol - 1) ? r
					: x + maxItemWidth, (vSpacing == 0) && (row == bestNumRow - 1) ? b
					: y + maxItemHeight);
			numProcessed++;
		}
	}
}
