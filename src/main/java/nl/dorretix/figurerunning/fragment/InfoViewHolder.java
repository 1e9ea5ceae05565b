/*
 * Holds a row's label and value text views, so recycled rows skip findViewById.
 */
package nl.dorretix.figurerunning.fragment;

import android.widget.TextView;

class InfoViewHolder {
	TextView label;
	TextView value;
}
