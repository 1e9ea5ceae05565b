/*
 * Turn-sensor callback that passes each turn count on to the logging service's figure store as a
 * move.
 */
package nl.dorretix.figurerunning;

import nl.dorretix.figurerunning.sensor.TurnCallback;

class TurnListener implements TurnCallback
{
	final FigureLoggerService service;
	
	TurnListener(FigureLoggerService service)
	{
		this.service = service;
	}

	@Override
	public void onTurn(int turns)
	{
		service.figureStore.addMove(turns);
	}
}
