/*
 * Turns comma-separated entries in an EditText into chip images. A finished token is drawn into a
 * bitmap by rendering an inflated layout, whose first child is the TextView label. That bitmap is
 * then laid over the token's text as an ImageSpan. Typing a comma chips the token before the
 * cursor, and a net one-character deletion at a chip removes the whole token. chipifyAll chips the
 * existing text in one pass. attach must run before any of this, since every method reads the
 * stored EditText, and the one container and label are reused to draw every chip in turn.
 */
package nl.dorretix.figurerunning.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

public class ChipTextWatcher implements TextWatcher {

	private final Context con;
	private final ViewGroup chipContainer;
	private EditText etext;
	private final MultiAutoCompleteTextView.Tokenizer tokenizer = new MultiAutoCompleteTextView.CommaTokenizer();
	
	private final TextView chipLabel;

	/**
	 * res must be a layout whose root is a ViewGroup with a TextView as its first child; it is
	 * inflated without a parent, so buildChip measures and lays it out by hand.
	 */
	public ChipTextWatcher(final Context con, final int res) {
		this.chipContainer = (ViewGroup) LayoutInflater.from(con).inflate(res,
				null);
		this.chipLabel = (TextView) this.chipContainer.getChildAt(0);
		this.con = con;
	}

	public void attach(final EditText et) {
		this.etext = et;
		this.etext.addTextChangedListener(this);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// selEnd is the index of the character just before the cursor, or 0 with the cursor at the
		// start. E.g. text "ab," with the cursor at 3 gives selEnd 2, which is ',', so the token
		// is chipped. An index of 0 is never checked, so a comma typed as the first character does
		// nothing.
		final int lastIndex = s.length() - 1;
		int selEnd = 0;
		if (this.etext.getSelectionEnd() == 0) {
			selEnd = 0;
		} else {
			selEnd = this.etext.getSelectionEnd() - 1;
		}
		if (selEnd != 0) {
			final char selChar = (selEnd != lastIndex ? s.charAt(selEnd) : s
					.charAt(lastIndex));
			if (selChar == ',') {
				insertChipAtCursor();
			}
		}
	}

	private void insertChipAtCursor() {
		final Editable editable = this.etext.getText();
		// selEnd is the comma's index; the span covers the token from after the previous comma and
		// its spaces up to and including this comma.
		final int selEnd = this.etext.getSelectionEnd()-1;
		if (selEnd < 0) {
			return;
		}
		final int tokenStart = this.tokenizer.findTokenStart(editable, selEnd);

		// A range that already holds a chip gets no second one, so chips are not stacked on the
		// same text.
		if (editable.getSpans(tokenStart, selEnd+1, ImageSpan.class).length == 0) {
			final ImageSpan chip = buildChip(editable,tokenStart,selEnd);
			editable.setSpan(chip, tokenStart, selEnd+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	private ImageSpan buildChip(final Spannable editable, final int tokenStart, final int selEnd) {
		// The label gets the token without its trailing comma, since subSequence's end is
		// exclusive.
		this.chipLabel.setText(editable.subSequence(tokenStart, selEnd));
		// A spec of 0 is UNSPECIFIED with size 0, so the container takes its natural wrap size.
		this.chipContainer.measure(0, 0);

		final Bitmap image = Bitmap.createBitmap(
				this.chipContainer.getMeasuredWidth(),
				this.chipContainer.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		// Giving the bitmap the screen density keeps BitmapDrawable from rescaling it.
		image.setDensity(this.con.getResources().getDisplayMetrics().densityDpi);

		// A view with no parent gets no layout pass, so it must be laid out here before it can
		// draw.
		this.chipContainer.layout(0, 0,
				this.chipContainer.getMeasuredWidth(),
				this.chipContainer.getMeasuredHeight());

		Canvas canvas = new Canvas(image);
		this.chipContainer.draw(canvas);

		final BitmapDrawable drawable = new BitmapDrawable(this.con.getResources(),
				image);
		// ImageSpan uses the drawable's bounds as the chip's size, so they are set to the bitmap's
		// own size.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		return new ImageSpan(drawable);
	}

	@Override
	public void beforeTextChanged(final CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(final CharSequence s, int start, int before,
			int count) {
		// before - count == 1 is a net loss of one character, e.g. a backspace; only then is a
		// chip at the cursor removed.
		if (before - count == 1) {
			final Editable edit = this.etext.getEditableText();
			final int selEnd = this.etext.getSelectionStart();
			final Spannable span = this.etext.getText();
			final ImageSpan[] spans = span.getSpans(selEnd, selEnd,
					ImageSpan.class);
			if (spans.length > 0) {
				final int tokenStart = this.tokenizer.findTokenStart(edit, selEnd);
				int tokenEnd = this.tokenizer
						.findTokenEnd(edit, tokenStart);
				// The token end is clamped to the text length before deleting.
				if (tokenEnd > edit.length()) {
					tokenEnd = edit.length();
				}
				// The token text goes first, then its span, so no part of a chip remains.
				edit.delete(tokenStart, tokenEnd);
				this.etext.getText().removeSpan(spans[0]);
			}
		}
	}
	
	/**
	 * Rebuilds the field as a new SpannableString of its plain text, chipping each non-empty token
	 * in order, and then sets it as the field's text. Any earlier chips are replaced by freshly
	 * built ones. E.g. for "ab,cd" the first pass finds the token 0..2, draws "ab" and spans 0..3,
	 * comma included, then continues at 3.
	 */
	public void chipifyAll() {
		final Spannable edit = this.etext.getEditableText();
		if (edit.length() == 0) return;
		final String t = edit.toString();
		final SpannableString spanner = new SpannableString(t);
		int tCur = 0;
		
		while (tCur < edit.length()) {
			int next = tokenizer.findTokenStart(t, tCur);
			int tokenEnd = tokenizer.findTokenEnd(t, next);
			// Leading spaces are left out of the chip label but stay under the span, which starts
			// at tCur.
			while (next < tokenEnd && t.charAt(next)==' ') {
				next++;
			}
			// An empty or all-space token gets no chip; the scan moves past its comma.
			if (next == tokenEnd) {
				tCur=tokenEnd+1;
				continue;
			}
			final ImageSpan[] spans = spanner.getSpans(next, tokenEnd, ImageSpan.class);
			if (spans.length > 0) {
				break;
			}
			ImageSpan span = buildChip(spanner, next, tokenEnd);
			spanner.setSpan(span, tCur, tokenEnd+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tCur = tokenEnd+1;
		}
		
		this.etext.setText(spanner);
	}

}
