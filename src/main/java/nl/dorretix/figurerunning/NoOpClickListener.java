package nl.dorretix.figurerunning;

import android.content.DialogInterface;

/**
 * Does nothing at all.
 *
 */
class NoOpClickListener implements DialogInterface.OnClickListener
{
	final FigureRunningMapActivity activity;
	
	NoOpClickListener(FigureRunningMapActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * Empty on purpose: tapping a row only checks it; the OK button reads the checked row.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Do nothing
	}

}
