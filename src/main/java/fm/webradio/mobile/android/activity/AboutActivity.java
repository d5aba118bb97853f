/*
 * Shows the about screen inside the shared drawer-and-banner shell of AbstractActivity, which
 * inflates R.layout.activity_about and sets the title from the two overrides below before this
 * onCreate continues. Two text rows get click handlers that give haptic feedback and hand off to
 * Utils helpers. The options menu wires a share action to an intent built by Utils.
 */
package fm.webradio.mobile.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import fm.webradio.mobile.android.R;
import fm.webradio.mobile.android.utils.Utils;

public class AboutActivity extends AbstractActivity
{
    /*
     * Overridden methods.
     */
    @Override
    protected int getContentView()
    {
        return R.layout.activity_about;
    }

    @Override
    protected int getContentTitle()
    {
        return R.string.app_menu_about_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Must run first: the parent inflates the about layout into the content frame, so the
        // appContact and appRating views only exist after this call.
        super.onCreate(savedInstanceState);

        TextView appContactTextView = (TextView) findViewById(R.id.appContact);
        appContactTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                Utils.openSendMailtoDeveloper(AboutActivity.this);
            }
        });

        TextView appRatingTextView = (TextView) findViewById(R.id.appRating);
        appRatingTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                Utils.openAppInStore(AboutActivity.this);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate menu resource file.
        getMenuInflater().inflate(R.menu.about, menu);

        // Locate MenuItem with ShareActionProvider.
        MenuItem item = menu.findItem(R.id.action_share);

        // Fetch and store ShareActionProvider.
        ShareActionProvider shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);

        // Attach the application share intent.
        Intent shareIntent = Utils.getShareApplicationIntent(this);
        // The share intent is attached once, when the menu is created.
        shareActionProvider.setShareIntent(shareIntent);

        // Returning true lets the menu, with its share action, be shown.
        return true;
    }
}
