/*
 * Shows a help screen whose background follows the app theme, sets a version label, and opens a
 * URL from a string resource in another app. It closes on request, returning a cancelled result to
 * the caller, and views are looked up once and then reused from a map.
 */
package ru.talrolor.furie.help;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;

import ru.talrolor.furie.BaseActivity;
import ru.talrolor.furie.ResourceIds;
import ru.evvotec.spectrum.R;

public final class HelpActivity extends BaseActivity {
   private HashMap viewCache;

   /**
    * Creates the map on first use, then returns the cached view or looks it up by id. A null
    * lookup is stored but retried on the next call, since get returns null again. Call it only
    * after setContentView.
    */
   public View findCachedView(int id) {
      if(this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      View view = (View)this.viewCache.get(id);
      if(view == null) {
         view = this.findViewById(id);
         this.viewCache.put(id, view);
      }

      return view;
   }

   /**
    * Ignores the view; finishing hands the caller the cancelled result set in onCreate.
    */
   public final void closeIt(View view) {
      this.finish();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_help);
      // light or dark background depending on the theme
      if(BaseActivity.Companion.getWhiteTheme()) {
         ((ScrollView)this.findCachedView(ResourceIds.parentHelp)).setBackgroundColor(0xFFEEEEEE);
      } else {
         ((ScrollView)this.findCachedView(ResourceIds.parentHelp)).setBackgroundColor(0xFF222222);
      }

      // The caller never receives data from this screen.
      this.setResult(RESULT_CANCELED, null);
      ((TextView)this.findCachedView(ResourceIds.version)).setText("v2.06");
   }

   public final void showYoutube(View view) {
      // If the URL cannot be read or no app can open it, the exception is caught and the screen
      // stays as it is.
      try {
         String url = this.getResources().getString(R.string.y_video);
         this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      } catch (Exception e) {
      }

   }
}
