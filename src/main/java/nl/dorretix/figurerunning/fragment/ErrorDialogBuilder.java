/*
 * Creates ErrorDialogFragment instances that carry a required message resource id in their
 * arguments. The builder also copies that id back into the fragment's messageId field, which the
 * fragment triggers from its onCreate.
 */
package nl.dorretix.figurerunning.fragment;

import android.os.Bundle;

public final class ErrorDialogBuilder {

    private final Bundle arguments = new Bundle();

    public ErrorDialogBuilder(int messageId) {
        arguments.putInt("message", messageId);
    }
    
	public static ErrorDialogFragment newInstance(int messageId) {
        return new ErrorDialogBuilder(messageId).build();
    }

    /**
     * Throws IllegalStateException when the fragment has no arguments or lacks the message key,
     * instead of silently using id 0.
     */
    static final void injectArguments(ErrorDialogFragment target) {
        Bundle args = target.getArguments();
        if (args == null) {
            throw new IllegalStateException("No arguments set");
        }
        if (!args.containsKey("message")) {
            throw new IllegalStateException("required argument message is not set");
        }
        target.messageId = args.getInt("message");
    }

    public ErrorDialogFragment build() {
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

}
