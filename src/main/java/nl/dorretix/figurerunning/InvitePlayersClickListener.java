/*
 * Positive-button handler for the invite dialog: it ignores the DialogInterface passed in and
 * calls the fragment's dismissAndInvite.
 */
package nl.dorretix.figurerunning;

import android.content.DialogInterface;

class InvitePlayersClickListener implements DialogInterface.OnClickListener
{
	final InvitePlayersDialog dialog;
	
	InvitePlayersClickListener(InvitePlayersDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		this.dialog.dismissAndInvite();
	}

}
