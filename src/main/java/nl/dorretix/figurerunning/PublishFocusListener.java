/*
 * When the watched view loses focus, asks the publish activity to append a tag separator; gaining
 * focus does nothing.
 */
package nl.dorretix.figurerunning;

import android.view.View;

class PublishFocusListener implements View.OnFocusChangeListener {
    final PublishActivity activity;

    PublishFocusListener(PublishActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            activity.appendTagSeparator();
        }

    }
}
