/*
 * Shows the help screen: it inflates activity_help, colours the scroll area according to the
 * dark-mode preference, fills in the version label and sets a cancelled result. Button handlers
 * either close the screen or open a video link.
 */
package ru.evvotec.spectrum.help;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;

import ru.evvotec.spectrum.BaseActivity;
import ru.evvotec.spectrum.R;
import ru.evvotec.spectrum.ViewIds;

public final class HelpActivity extends BaseActivity {
    private HashMap<Integer, View> viewCache;

    /**
     * Caches view lookups by id and creates the map on the first call. A lookup that returned null
     * is stored as null, so that id is searched again on the next call.
     */
    public View findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    public final void closeIt(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        if (prefs.isDark()) {
            ((ScrollView) findCachedViewById(ViewIds.helpScroll)).setBackgroundColor((int) 4293848814L);
        } else {
            ((ScrollView) findCachedViewById(ViewIds.helpScroll)).setBackgroundColor((int) 4280427042L);
        }
        setResult(RESULT_CANCELED, null);

        ((TextView) findCachedViewById(ViewIds.versionText)).setText("v2.15");
    }

    /**
     * Opens the link from R.string.y_video with an ACTION_VIEW intent after calling logScreenView.
     * Any exception is caught and ignored.
     */
    public final void showYoutube(View view) {
        try {
            String url = getResources().getString(R.string.y_video);
            logScreenView();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
        }
    }

}
