/*
 * Runnable that builds and shows a cancelable alert dialog. No closes it through DismissListener,
 * and OK hands this task to OpenUrlListener. Any exception from show is swallowed.
 */
package ru.talrolor.furie;

import androidx.appcompat.app.AlertDialog;
import kotlin.jvm.internal.Ref;
import ru.evvotec.spectrum.R;

final class StartDialogTask implements Runnable {
    final MainActivity activity;
    /**
     * Holder whose element OpenUrlListener casts to the URL string when OK is pressed, so it is
     * read at click time.
     */
    final Ref.ObjectRef ref;

    StartDialogTask(MainActivity activity, Ref.ObjectRef ref) {
        this.activity = activity;
        this.ref = ref;
    }

    @Override
    public final void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity.getActivity());
        builder.setTitle(R.string.y_start);
        builder.setMessage(R.string.y_desc);
        builder.setNegativeButton(android.R.string.no, DismissListener.INSTANCE);
        builder.setPositiveButton(android.R.string.ok, new OpenUrlListener(this));
        builder.setCancelable(true);

        try {
            builder.show();
        } catch (Exception ignored) {
        }

    }
}
