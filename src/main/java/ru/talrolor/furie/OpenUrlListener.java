/*
 * Positive-button handler for StartDialogTask's dialog that opens the string in the task's ref
 * through an ACTION_VIEW intent.
 */
package ru.talrolor.furie;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class OpenUrlListener implements DialogInterface.OnClickListener {
    final StartDialogTask task;

    OpenUrlListener(StartDialogTask task) {
        this.task = task;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            task.activity.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) task.ref.element)));
        } catch (Exception ignored) {
        }
        // This runs after the try, so the dialog closes even when the intent or the String cast
        // fails.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
