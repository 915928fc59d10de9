/*
 * Checks what each screen shows when track info is requested for an asset whose file cannot be
 * opened: a toast, a message in a dialog, a stream status, or only the progress dialog closing.
 * Each test points the first playlist item at a missing file and lays out the list so the first
 * row exists. It then selects that row's context menu items of group 6 and runs the services and
 * looper before checking the outcome. The controller and the runner are both stored in fields so
 * that tearDown can end the activity and destroy the services after every test.
 */
package com.bralara.lagu.malaysia.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Screens whose track info reports an asset that cannot be opened in a toast or a message, or
 * only closes the progress, where Audio437287 shows the info dialog without tags.
 */
@RunWith(RobolectricTestRunner.class)
public class UnreadableAssetTest {
    private final ServiceRunner runner = new ServiceRunner();
    /**
     * Kept so tearDown can take the activity through pause, stop and destroy.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() {
        // Registered before any activity is built, so the binds made during setup already connect
        // to the services.
        runner.allowBind(AudioService.class, "com.bralara.lagu.malaysia.lengkap.audio.action.START");
        runner.allowBind(AudioCacheService.class, "com.bralara.lagu.malaysia.lengkap.AudioCache.action.START");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // The runner is closed after the activity is destroyed, so no service stays registered
        // into the next test.
        runner.close();
    }

    /** Asks for the info of the first track, an asset, after its file has gone. */
    private Activity askInfoOfMissingAsset(Class<? extends Activity> screen) {
        controller = Robolectric.buildActivity(screen).setup();
        // Runs the service starts from setup before the list is read.
        runner.run();
        Activity a = controller.get();
        RecyclerView list = a.findViewById(R.id.recycler);
        ((PlaylistAdapter) list.getAdapter()).getItem(0).uri = "missing.wav";
        // A fixed 480 by 4000 measure and layout make the RecyclerView create and bind its rows;
        // without a layout, findViewHolderForAdapterPosition(0) returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // Collects the items the row's view adds through its context menu callbacks, so they can
        // be selected as a user would.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        list.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Every item in group 6 is selected in menu order; items of other groups are passed
            // over.
            if (item.getGroupId() == 6) {
                a.onContextItemSelected(item);
            }
        }
        // Runs what the selection started, including the info lookup, until no started service or
        // looper work remains.
        runner.run();
        return a;
    }

    @Test
    public void audio437296SaysTheItemIsUnavailable() {
        Activity a = askInfoOfMissingAsset(Audio437296.class);
        assertEquals(a.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audio437299SaysItHasNoInfoOnTheTrack() {
        Activity a = askInfoOfMissingAsset(Audio437299.class);
        // Index 0 matches the first row, whose title the toast is expected to contain.
        String title = a.getResources().getStringArray(R.array.Audio437299_track_titles)[0];
        assertEquals(a.getString(R.string.could_not_get_track_info, title), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audio437303ShowsAMessageInPlaceOfTheProgress() {
        Activity a = askInfoOfMissingAsset(Audio437303.class);
        String title = a.getResources().getStringArray(R.array.Audio437303_track_titles)[0];
        // The message view of the latest dialog is read, since this screen swaps the progress for
        // a message dialog.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(a.getString(R.string.could_not_get_info_on_invalid_track, title), message.getText().toString());
        // Null means dialog 3 was removed, not just hidden.
        assertNull(shadowOf(a).getDialogById(3));
    }

    @Test
    public void audio437352SaysItCannotGetTheInfoAndClosesTheProgress() {
        Activity a = askInfoOfMissingAsset(Audio437352.class);
        assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getDialogById(3));
    }

    @Test
    public void audio437395SaysTheAssetCannotBeOpened() {
        Activity a = askInfoOfMissingAsset(Audio437395.class);
        assertEquals(a.getString(R.string.unable_to_open_asset), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audio437402OnlyClosesTheProgress() {
        Activity a = askInfoOfMissingAsset(Audio437402.class);
        assertNull(shadowOf(a).getDialogById(3));
        // Neither dialog 3 nor dialog 2 may remain, so no info dialog takes the progress dialog's
        // place.
        assertNull(shadowOf(a).getDialogById(2));
    }

    @Test
    public void audio437403NamesTheFileItCouldNotRead() {
        Activity a = askInfoOfMissingAsset(Audio437403.class);
        // The file name comes from the uri set earlier, appended after a colon and a space.
        assertEquals(a.getString(R.string.metadata_error_with_file) + ": missing.wav", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audio437443SaysNoInfoIsFoundOffline() {
        Activity a = askInfoOfMissingAsset(Audio437443.class);
        assertEquals(a.getString(R.string.no_info_found_offline), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audio437407SaysTheLocalFileGaveNoInfo() {
        Activity a = askInfoOfMissingAsset(Audio437407.class);
        assertEquals(a.getString(R.string.audio_metadata_failed_message_local), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getDialogById(3));
    }

    @Test
    public void audio437315SaysTheItemIsUnavailable() {
        Activity a = askInfoOfMissingAsset(Audio437315.class);
        assertEquals(a.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audio437332OnlyClosesTheProgress() {
        Activity a = askInfoOfMissingAsset(Audio437332.class);
        assertNull(shadowOf(a).getDialogById(3));
        assertNull(shadowOf(a).getDialogById(2));
    }

    @Test
    public void audio437355OnlyClosesTheProgress() {
        Activity a = askInfoOfMissingAsset(Audio437355.class);
        assertNull(shadowOf(a).getDialogById(3));
        assertNull(shadowOf(a).getDialogById(2));
    }

    @Test
    public void audio437358OnlyClosesTheProgress() {
        Activity a = askInfoOfMissingAsset(Audio437358.class);
        assertNull(shadowOf(a).getDialogById(3));
        assertNull(shadowOf(a).getDialogById(2));
    }

    @Test
    public void audio437415NamesTheTrack() {
        Activity a = askInfoOfMissingAsset(Audio437415.class);
        String title = a.getResources().getStringArray(R.array.Audio437415_track_titles)[0];
        assertEquals(a.getString(R.string.unable_to_fetch_file_based_track_info, title), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audio437431ShowsTheStreamOffline() {
        Activity a = askInfoOfMissingAsset(Audio437431.class);
        // The offline status is read from the dialog's shoutcast_text view rather than from a
        // toast.
        TextView status = ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
        assertEquals(a.getString(R.string.metadata_status_offline), status.getText().toString());
    }
}
