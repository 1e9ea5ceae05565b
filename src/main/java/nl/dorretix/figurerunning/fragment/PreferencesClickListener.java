/*
 * Positive-button handler of ErrorDialogFragment: it dismisses the dialog, then starts the
 * preferences activity using the intent built by FigureRunningPreferencesActivity.
 */
package nl.dorretix.figurerunning.fragment;

import android.content.DialogInterface;

import nl.dorretix.figurerunning.FigureRunningPreferencesActivity;

class PreferencesClickListener implements DialogInterface.OnClickListener {

	private final ErrorDialogFragment owner;

	PreferencesClickListener(ErrorDialogFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.dismiss();
		owner.startActivity(FigureRunningPreferencesActivity.preferencesIntent(owner.getActivity()));
	}
	
}
