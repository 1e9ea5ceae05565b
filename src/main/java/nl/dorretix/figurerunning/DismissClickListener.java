/*
 * Dialog click handler that dismisses whichever dialog fired the click, whatever button (which)
 * was pressed.
 */
package nl.dorretix.figurerunning;

import android.content.DialogInterface;

/**
 * Dismisses the dialog
 * 
 *
 */
class DismissClickListener implements DialogInterface.OnClickListener
{
	final FigureRunningMapActivity activity;
	
	DismissClickListener(FigureRunningMapActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}

}
