/*
 * Shared dialog button handler that only closes its dialog, skipping a null one.
 */
package ru.talrolor.furie;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
    public static final DismissListener INSTANCE = new DismissListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
