package nl.dorretix.figurerunning;

import android.content.DialogInterface;

class ProgressCancelListener implements DialogInterface.OnCancelListener
{
	final FigureRunningMapActivity activity;
	
	ProgressCancelListener(FigureRunningMapActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// cancel(true) also interrupts the background thread if it is running.
		activity.loadTask.cancel(true);
	}
}
