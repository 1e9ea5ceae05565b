package nl.dorretix.figurerunning;

/**
 * Wraps refreshMultiplay as a Runnable so it can be run later.
 */
class MapRefreshRunnable implements Runnable
{
	final FigureRunningMapActivity activity;
	
	MapRefreshRunnable(FigureRunningMapActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		activity.refreshMultiplay();
	}

}
