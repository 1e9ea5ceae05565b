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
		// cancel(true) also interrupts the publish delay's background thread if it is running.
		activity.publishTask.cancel(true);
	}
}
