package nl.dorretix.figurerunning;

import nl.dorretix.figurerunning.sensor.TurnCallback;

class ServiceIntListener implements TurnCallback
{
	final FigureLoggerService service;
	
	ServiceIntListener(FigureLoggerService service)
	{
		this.service = service;
	}

	@Override
	public void onTurn(int intention)
	{
		// Each turn is OR-ed into the current figure's moves and saved.
		service.figureStore.addMove(intention);
	}
}
