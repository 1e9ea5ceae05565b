/*
 * Enables or disables the artist, email and tags fields of the publish screen together, following
 * the checked state of the toggle.
 */
package nl.dorretix.figurerunning;

import android.widget.CompoundButton;

class PublishCheckedListener implements CompoundButton.OnCheckedChangeListener {

    final PublishActivity activity;

    PublishCheckedListener(PublishActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked) {

        activity.artistText.setEnabled(isChecked);
        activity.emailText.setEnabled(isChecked);
        activity.tagsText.setEnabled(isChecked);
    }
}
