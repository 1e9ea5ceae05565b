package nl.dorretix.figurerunning;

/**
 * Wraps refreshMultiplay as a Runnable so it can be run later.
 */
class MultiplayRefreshRunnable implements Runnable
{
	final FigureRunningMapActivity activity;
	
	MultiplayRefreshRunnable(FigureRunningMapActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		activity.refreshMultiplay();
	}

}
