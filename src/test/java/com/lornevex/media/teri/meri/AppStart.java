/*
 * Boots the app under Robolectric the way a device would and prints what a user would see. The
 * launcher activity is resolved from the package manager's launch intent and driven through setup.
 * After a click on position 0, the test polls until the progress dialog gives way to another
 * dialog or to a toast.
 */
package com.lornevex.media.teri.meri;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start in its host, Robolectric, which stands in for the device: it launches the
 * manifest's launcher activity, runs each service that the app starts until none is left and
 * prints the screen, then taps the first item and prints the track info dialog. The README's start
 * command runs it beside the stub audio host of stubs/; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // The class is looked up by name so that whichever launcher the manifest declares is used.
        // It must be a ListActivity, or the cast below throws.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ListActivity activity = (ListActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        // Services that the activity started while being created run only here, so the list is
        // read after they have filled it.
        Host.runStartedServices();

        ListView list = activity.getListView();
        System.out.println("Screen: " + activity.getTitle());
        for (int i = 0; i < list.getCount(); i++) System.out.println("  " + list.getItemAtPosition(i));

        System.out.println("Tap: " + list.getItemAtPosition(0));
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        // Waiting stops once the latest dialog is no longer a progress dialog or a toast has
        // appeared, or after Host.idleUntil's round limit.
        Host.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || ShadowToast.getLatestToast() != null);
        if (ShadowToast.getLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // If a progress dialog is still the latest one, no info dialog appeared and there are no
        // fields to print.
        if (dialog instanceof ProgressDialog) return;
        System.out.println("Dialog: " + application.getString(R.string.track_info));
        int[] fields = {R.id.track_info_title, R.id.track_info_artist, R.id.track_info_album, R.id.track_info_year, R.id.track_info_shoutcast, R.id.track_info_description};
        for (int field : fields) {
            TextView text = dialog.findViewById(field);
            System.out.println("  " + application.getResources().getResourceEntryName(field) + ": " + text.getText());
        }
    }
}
