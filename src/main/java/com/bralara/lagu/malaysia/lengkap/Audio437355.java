/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService from play,
 * pause, previous, next, shuffle and repeat controls, reading playback state back through local
 * broadcasts. The playlist is either built directly from resource arrays or loaded, expanded and
 * saved by the Audio437355_PlaylistManager service, which hands results back through a static
 * current playlist plus a broadcast that PlaylistManagerReceiver handles. Shuffle and repeat modes
 * are stored in SharedPreferences and pushed both to the activity's playlist and to the playlist
 * the service holds. The per-track context menu sets ringtones through SetRingtoneService after
 * write-settings and storage permission steps, shares track text, fetches track info through
 * dialogs and background tasks, and manages downloads through AudioCacheService. Services and
 * receivers are bound and registered in onStart and released in onStop, so every field tied to
 * them is only valid between those two calls.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that displays a playlist of audio files.
 */
public class Audio437355 extends AndromoActivity
      implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   private static boolean enabledDefault = true;

   /**
    * The activity's current playlist. It is null until setPlaylistFromResources runs or a manager
    * broadcast delivers one, and it is swapped for the service's own instance when the service
    * connects holding the same playlist, so local and service state can be one shared object.
    */
   private Playlist playlist;
   /**
    * Static, so every instance of this activity shares one checker; isParentReachable asks it with
    * the "material" key.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   /**
    * Builds share text for one track: the title, then "(artist, album, year)" with only the
    * non-empty parts, then the URI when the item is shareable; with no title the URI alone is
    * used. The result is wrapped in the listening_to string. For title T, empty artist, album B
    * and year Y the text is "T (B, Y)"; with only the year it is "T (Y)".
    */
   private String describeItem(AudioItem item) {
      String describedItem = "";

      if (item != null) {
         String title = item.title;

         if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // The parentheses are added only when at least one of artist, album or year is
            // present, so a bare title stays unchanged.
            if (hasArtist || hasAlbum || hasYear) {
               title += " (";

               // Artist and album are joined with ", " only when both exist; an album alone
               // follows the opening parenthesis directly.
               if (hasArtist) {
                  title += artist;

                  if (hasAlbum) {
                     title += ", " + album;
                  }
               } else if (hasAlbum) {
                  title += album;
               }

               // The year gets a leading comma only when artist or album already precedes it
               // inside the parentheses.
               if (hasArtist || hasAlbum) {
                  if (hasYear) {
                     title += ", " + year;
                  }
               } else if (hasYear) {
                  title += year;
               }

               title += ")";
            }

            // Shareable items get their URI appended, separated by one space from the title text.
            if (item.isShareable()) {
               if (title.length() > 0) {
                  title += " ";
               }

               title += item.uri;
            }

            describedItem = title;
         } else {
            String uri = item.uri;

            if (uri != null && uri.length() > 0) {
               describedItem = item.uri;
            }
         }
      }

      // Even an empty description is passed through the listening_to format, so the returned text
      // is the formatted resource string in every case.
      return getString(R.string.listening_to, describedItem);
   }

   /**
    * Each tick of the blinker flips the current-time label between visible and invisible, tracked
    * by blinkVisible. startBlinking runs it while this playlist is paused; stopBlinking stops it
    * and forces the label visible so it is never left hidden.
    */
   private BlinkTimer controlsBlinker = new BlinkTimer(new Runnable() {
      public void run() {
         if (currentTimeView != null) {
            if (blinkVisible) {
               currentTimeView.setVisibility(View.VISIBLE);
            } else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }

            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * The ringtone request that is waiting on a permission step: 1 ringtone, 2 notification sound,
    * 3 alarm sound, with the track position. Both are -1 when nothing is pending; the dialog
    * handlers, onActivityResult and onRequestPermissionsResult read and reset them.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;

   /**
    * Records the request as pending, then checks WRITE_EXTERNAL_STORAGE. When it is missing, the
    * method asks for it (through a rationale dialog when the platform says one should be shown)
    * and returns; the answer arrives in onRequestPermissionsResult under the same request code.
    * When it is already granted the sound is set at once and the pending values are cleared.
    */
   private void checkStoragePermissionAndSet(final int requestCode, final int trackIndex) {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         // The rationale dialog requests the permission with pendingRequestCode rather than the
         // parameter, which holds the same value unless another request replaced it meanwhile.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                     @Override
                     public final void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog wires one listener to both buttons, so the button id
                        // decides: OK requests the permission, Cancel or any other id drops the
                        // pending request.
                        switch (which) {
                           case Dialog.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Audio437355.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                              break;
                           case Dialog.BUTTON_NEGATIVE:
                           default:
                              pendingRequestCode = -1;
                              pendingTrackIndex = -1;
                              break;
                        }
                     }
                  },
                  new DialogInterface.OnCancelListener() {
                     // Dismissing the dialog without a button also drops the pending request so a
                     // later permission result does not act on it.
                     @Override
                     public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                     }
                  }
            );
         } else {
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
         }

         // Returning here keeps the sound from being set before the permission answer arrives.
         return;
      }

      // Request codes map to RingtoneManager types; any other code sets nothing but still clears
      // the pending values below.
      switch (requestCode) {
         case 1: {
            setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         }
         case 2: {
            setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         }
         case 3: {
            setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
         }
      }

      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Tint colors applied by applyToolbarTheme and the mode indicators: controlColor for active
    * controls and indicators, indicatorColor for inactive shuffle or repeat. Both keep these
    * initial values until applyToolbarTheme runs from onCreate.
    */
   private int controlColor = 0xdfffffff;
   private int indicatorColor = 0xdfffffff;

   /**
    * Set in playerConnection.onServiceConnected and cleared in onDestroy; many methods treat null
    * as "no service yet" and skip service work.
    */
   private AudioService audioService;
   /**
    * Set when cacheConnection connects and cleared in onStop; callers fall back to starting
    * AudioCacheService with an intent when it is null.
    */
   private AudioCacheService cacheService;
   /**
    * True between the cache service connecting and onStop unbinding it; onStop only unbinds when
    * this is set.
    */
   private boolean cacheBound;
   private CacheServiceHolder cachePoller;
   /**
    * Cache-state reconciliation task; onStop cancels it so it stops touching the playlist after
    * the activity is stopped.
    */
   private PlaylistCacheSyncTask syncTask;
   /**
    * The running track-info fetch, if any. showTrackInfo, cancelling the progress dialog and
    * onDestroy clear it; the latter two also cancel it.
    */
   TrackInfoTask infoTask;

   /**
    * Receivers are created and registered in onStart only while null, and unregistered and set
    * back to null in onStop, so each start registers each receiver exactly once.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private LocalBroadcastManager broadcastManager;

   /**
    * True when the resource arrays describe a playlist the manager service must expand. It decides
    * whether onStop saves the playlist and onRestart reloads it, and survives rotation through
    * instance state.
    */
   private boolean playlistExpandable;
   /**
    * Request to play the first track once the service is ready; onCreate sets it false, so only
    * autoPlayTrack from the intent triggers playback here.
    */
   private boolean autoPlayFirst;
   private MenuItem refreshItem;
   /**
    * Toolbar color reported by onToolbarSwatchReady and used as the music controls' background.
    */
   private int toolbarColor;
   private boolean needRefreshAction;
   /**
    * Set when the refresh spinner is asked for before the options menu exists; onCreateOptionsMenu
    * then starts it.
    */
   private boolean progressOnActionReady;
   /**
    * Read from PodcastPreferences in each onStart.
    */
   private PlayerType playerMode = PlayerType.STREAM;

   /**
    * Shows an OK/Cancel dialog where the same click listener handles both buttons; callers must
    * switch on the button id.
    */
   private void showConfirmDialog(final String message,
         final DialogInterface.OnClickListener onOKClick,
         final DialogInterface.OnCancelListener onCancel
   ) {
      new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onOKClick)
            .setNegativeButton(android.R.string.cancel, onOKClick)
            .setOnCancelListener(onCancel)
            .create()
            .show();
   }

   /**
    * Whether the track info dialog is open; the dialog's OK and cancel handlers clear it, and it
    * is saved across rotation so onCreate can restore the dialog state.
    */
   boolean showingTrackInfo;
   /**
    * Content view of the track info dialog, created in onCreateDialog and filled in
    * onPrepareDialog; null until that dialog has been created.
    */
   private View trackInfoView;
   String trackInfoTitle;
   String trackInfoArtist;
   String trackInfoAlbum;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   int trackInfoScrollY;
   /**
    * The item whose info is being fetched. It is non-null only while a fetch is pending, and it is
    * saved as "GettingTrackInfo" so a rotation mid-fetch can be detected in onCreate.
    */
   AudioItem trackInfoItem;
   /**
    * Last live-stream URI handled by the metadata path; declared volatile so a value written from
    * another thread is seen by the UI thread.
    */
   volatile String lastHtml;

   // We got a different URI.
   private boolean isNewHtml(final String uri) {
      // A null URI never counts as new, so a stream without a URI takes the empty-metadata path in
      // onPrepareDialog.
      return uri != null && !uri.equals(lastHtml);
   }

   /**
    * True only with a bound cache service, a non-empty file name and an existing file at the path
    * the service computes for that name.
    */
   private boolean isCachedFileAvailable(String fileName) {
      return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getCachePath(fileName)).exists();
   }

   // Fills the track info fields from the item and, for live streams, the stream metadata.
   private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
      String shoutcastText;

      // Compared by identity with the shared empty instance; only real metadata produces the
      // stream status block.
      if (metadata != null && metadata != TrackMetadata.empty()) {
         String lineSeparator = System.getProperty("line.separator");

         // A non-empty song title goes under the item title after two line separators, e.g.
         // "Radio" and song "X" give "Radio", a blank line, then "X".
         trackInfoTitle = metadata.getSongTitle().length() > 0
               ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
               : item.title;
         // Five lines: online or offline, current and unique listeners, peak, maximum and bitrate,
         // each from a format resource.
         shoutcastText = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator
               + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
               + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
               + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
               + getString(R.string.metadata_bitrate, metadata.bitrate);
      } else {
         trackInfoTitle = item.title;
         shoutcastText = "";
      }

      trackInfoShoutcast = shoutcastText;
      // This path never has tags, so artist, album and year are blanked; onPrepareDialog then
      // hides those sections.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * Callback for a finished fetch. It clears infoTask and trackInfoItem on the calling thread at
    * once, then posts the UI work to handler: dismiss the progress dialog, fill the fields, reset
    * the scroll offset to the top and show the info dialog.
    */
   void showTrackInfo(
         final AudioItem item,
         final TrackMetadata metadata
   ) {
      infoTask = null;
      trackInfoItem = null;

      // handler is final and always set; the check only guards the post.
      if (handler != null) {
         handler.post(new Runnable() {
            public void run() {
               removeDialog(DIALOG_GETTING_TRACK_INFO);
               fillTrackInfo(item, metadata);

               trackInfoScrollY = 0;
               showingTrackInfo = true;

               showDialog(DIALOG_TRACK_INFO);

               isNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * Dialog ids passed to showDialog and dispatched in onCreateDialog and onPrepareDialog.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   /**
    * One Toast is created lazily and reused by showToast, so a new mode message replaces the
    * previous one instead of queuing behind it.
    */
   private Toast toast = null;

   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * Returns true when no TelephonyManager is available as well as when the phone type is anything
    * but PHONE_TYPE_NONE; only a reported PHONE_TYPE_NONE counts as no phone.
    */
   private boolean hasPhoneService() {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Expands the refresh item's action view as a spinner. Before the options menu exists
    * refreshItem is null, so the request is remembered in progressOnActionReady for
    * onCreateOptionsMenu.
    */
   private void startRefreshProgress() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         progressOnActionReady = false;
      } else {
         progressOnActionReady = true;
      }
   }

   /**
    * Collapses the spinner if the item exists and always drops any deferred request.
    */
   private void stopRefreshProgress() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }

      progressOnActionReady = false;
   }

   private SeekBar seekBar;
   /**
    * Current phase of the blink toggle, flipped on every blinker tick.
    */
   private boolean blinkVisible = false;
   /**
    * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
    */
   private boolean retainingInstance;

   /**
    * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; separate from the
    * activity-private getPreferences file used for the list position.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.bralara.lagu.malaysia.lengkap.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Reads REPEAT_MODE with OFF as the stored default. Because the default is a valid name, the
    * result is non-null whenever prefs exist; the playlist and service fallbacks only apply when
    * prefs are null. An unknown stored name makes valueOf throw IllegalArgumentException.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = getPrefs();

      if (prefs != null) {
         repeatMode = Playlist.RepeatMode.valueOf(
               prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
         );
      }

      if (repeatMode == null) {
         if (playlist != null) {
            repeatMode = playlist.repeatMode;
         } else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   /**
    * SHUFFLE keeps the current drawable and tints it with the active color; SEQUENTIAL and any
    * other value reset the shuffle icon and tint it with the inactive color.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

      if (shuffleIndicator != null) {
         // A null shuffleMode would throw here; getShuffleMode returns a non-null value whenever
         // prefs exist.
         switch (shuffleMode) {
            case SHUFFLE: {
               shuffleIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case SEQUENTIAL: {
               shuffleIndicator.setImageDrawable(
                     getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
               );
               shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            default: {
               shuffleIndicator.setImageDrawable(
                     getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
               );
               shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   /**
    * Chooses the repeat icon (the single-track variant for ONE_TRACK) and tints it active for
    * ALL_TRACKS and ONE_TRACK, inactive for OFF.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

      if (repeatIndicator != null) {
         switch (repeatMode) {
            // The last setColorFilter call decides the tint, so ALL_TRACKS ends up in
            // controlColor.
            case ALL_TRACKS: {
               repeatIndicator.setImageDrawable(
                     getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
               );
               repeatIndicator.setColorFilter(
                     ThemeUtils.resolveColor(this, R.attr.colorPrimary)
               );
               repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case ONE_TRACK: {
               repeatIndicator.setImageDrawable(
                     getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
               );
               repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case OFF: {
               repeatIndicator.setImageDrawable(
                     getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
               );
               repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            default: {
               repeatIndicator.setImageDrawable(
                     getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
               );
               repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
            }
         }
      }
   }

   /**
    * Refreshes both indicators from stored preferences, not from the service.
    */
   private void updateModeIndicators() {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   /**
    * Applies the mode to the service and the local playlist, updates the indicator, stores the
    * name under REPEAT_MODE and shows alertMessage when non-empty. Menu callers pass null, so only
    * the indicator button produces a toast.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String alertMessage) {
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }

      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }

      updateRepeatIndicator(repeatMode);

      // commit writes synchronously, so the next getRepeatMode already sees the new value.
      SharedPreferences prefs = getPrefs();

      if (prefs != null) {
         SharedPreferences.Editor prefsEditor = prefs.edit();

         if (prefsEditor != null) {
            prefsEditor.putString("REPEAT_MODE", repeatMode.name());
            prefsEditor.commit();
         }
      }

      if (alertMessage != null && alertMessage.length() > 0) {
         showToast(alertMessage);
      }
   }

   /**
    * Empty or null messages are ignored.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * The view is looked up once and cached; onStop does not clear this cache.
    */
   private void setTotalTime(String timeText) {
      if (totalTimeView == null) {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }

      if (totalTimeView != null) {
         totalTimeView.setText(timeText);
      }
   }

   private void setCurrentTime(String timeText) {
      if (currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }

      if (currentTimeView != null) {
         currentTimeView.setText(timeText);
      }
   }

   /**
    * Resets the seek bar to zero and the current time to "0:00"; used when playback stops.
    */
   private void resetProgress() {
      if (seekBar == null) {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }

      if (seekBar != null) {
         seekBar.setProgress(0);
      }

      setCurrentTime("0:00");
   }

   /**
    * statusText mirrors the shown title; it is saved across rotation and compared against the
    * no_track string by updatePlaybackUi and the receiver.
    */
   private void setTrackTitle(String title) {
      statusText = title;

      if (titleView == null) {
         titleView = (TextView)findViewById(R.id.track_title);
      }

      if (titleView != null) {
         titleView.setText(title);
      }
   }

   /**
    * The pause button is shown only when isPlaying is true and the service holds this playlist; in
    * every other case the play button shows. Exactly one of the two is visible when both views
    * exist.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      boolean showPause = false;

      // A pause button for another activity's playlist would be misleading, so playback of a
      // foreign playlist still shows play here.
      if (isPlaying) {
         if (isPlaylistPlaying()) {
            showPause = true;
         }
      }

      // Buttons are looked up lazily because this method can run before or after the ViewStub
      // inflation finds them.
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }

      if (playButton != null) {
         if (showPause) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }

      if (pauseButton != null) {
         if (showPause) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Marks the track current locally, looks it up through the adapter and, with a service present,
    * gives the service this playlist and starts it with the play action and the track position.
    * Without an item or a service nothing is sent.
    */
   private void playTrack(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }

      // recyclerView is set in onCreate and dereferenced here without a check.
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);

         // The intent targets the service's own class and play action, so the started service
         // receives TRACK_INDEX as the track to play.
         Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         serviceIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", index);
         startService(serviceIntent);

         // Clearing the cached title view makes updatePlaybackUi's titleView == null test pass, so
         // the title is refreshed from the service's now-playing text.
         titleView = null;

         // When not yet bound the method binds and returns; onServiceConnected then updates the
         // UI.
         if (!serviceBound) {
            serviceStartRequested = true;
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
            return;
         }

         updatePlaybackUi();
      }
   }

   /**
    * Before Android M there is no runtime write-settings permission, so the answer is always true
    * there.
    */
   private boolean canWriteSettings() {
      boolean canWrite = true;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         canWrite = Settings.System.canWrite(this);
      }

      return canWrite;
   }

   /**
    * Records the pending request and asks the user to open the system write-settings screen for
    * this package. The screen is started with request code 50, which onActivityResult matches to
    * continue to the storage permission step.
    */
   private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;

      showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case Dialog.BUTTON_POSITIVE:
                        // Declining or dismissing clears the pending request; only OK leaves it
                        // for onActivityResult.
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.bralara.lagu.malaysia.lengkap"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                     case Dialog.BUTTON_NEGATIVE:
                     default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            },
            new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
               }
            }
      );
   }

   /**
    * Checks, in order, mounted external storage, a loaded playlist, a valid index, a non-live
    * track and, for ringtones only, phone service; each failed check shows its own toast. When all
    * pass, SetRingtoneService receives the item, the playlist's asset folder and the type; its
    * outcome comes back as a broadcast to SetRingtoneReceiver.
    */
   private void setRingtone(int trackIndex, int ringtoneType) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

            if (item != null) {
               // The live-stream and no-external-storage messages embed getTypeLabel, which throws
               // for any type other than the three RingtoneManager types.
               if (item.type.isLiveStream()) {
                  // A live stream can't be used as a sound.
                  Toast.makeText(Audio437355.this,
                        getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                        Toast.LENGTH_LONG).show();
               } else {
                  // No phone (e.g. a Wifi only tablet), and we want a ringtone?
                  if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                     Toast.makeText(Audio437355.this,
                           R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG).show();
                  } else {
                     // The playlist folder travels with the item so the service can locate the
                     // track file.
                     Intent intent = new Intent(Audio437355.this, SetRingtoneService.class);

                     intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                     startService(intent);
                  }
               }
            } else {
               Toast.makeText(Audio437355.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(Audio437355.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(Audio437355.this,
               getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
               Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Maps the three RingtoneManager types to label strings and throws IllegalArgumentException for
    * any other value.
    */
   private String getTypeLabel(int ringtoneType) {
      int labelId;

      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE: {
            labelId = R.string.ringtone;
            break;
         }
         case RingtoneManager.TYPE_NOTIFICATION: {
            labelId = R.string.notification_sound;
            break;
         }
         case RingtoneManager.TYPE_ALARM: {
            labelId = R.string.alarm_sound;
            break;
         }
         default: {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
         }
      }

      return getString(labelId);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio437355_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   /**
    * Returns "audio_event": "Audio" lower-cased plus "_event".
    */
   private static String getEventName() {
      String className = "Audio";
      return className.toLowerCase() + "_event";
   }

   /**
    * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    */
   @Override public void onItemClick(int position) {
      if (position < 0) {
         return;
      }

      playTrack(position);

      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Builds the controls, restores saved state, then chooses how the playlist arrives: from the
    * manager service, directly from resources, or by waiting for a manager task already running.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Local broadcasts only; the receivers registered in onStart use this manager.
      broadcastManager = LocalBroadcastManager.getInstance(this);

      boolean restoredTrackInfo = false;

      setToolbarTitle(R.string.Audio437355_activity_title);

      // The stub becomes the music controls layout; setInflatedId(View.NO_ID) leaves the inflated
      // root with its own layout id, which onToolbarSwatchReady later finds as
      // R.id.music_controls.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);

         if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // Every control is wired to this activity's onClick, which dispatches on the view id.
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }

      if (playButton != null) {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }

      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton)findViewById(R.id.next);

      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      // The recycler is required: it is used here and in many later methods without a null check.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Resolved once; the share fallback uses it to get the app name.
      if (themeIndex == -1)   themeIndex = AppNameResolver.resolveId(this);

      // Restores the track-info fields, the status text and the menu and spinner flags saved by
      // onSaveInstanceState.
      if (savedInstanceState != null) {
         // Restore values from savedInstanceState.
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         // restoredTrackInfo becomes true if the info dialog was open or a fetch was under way
         // when the state was saved.
         restoredTrackInfo = showingTrackInfo;
         lastHtml = savedInstanceState.getString("LastBad7Html");
         trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         // A restored trackInfoItem means a fetch was interrupted.
         if (trackInfoItem != null) restoredTrackInfo = true;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");

         if (statusText != null) {
            setTrackTitle(statusText);
         }

         progressOnActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // Autoplay is read only on a fresh start, so a rotation does not restart a track.
      Intent intent = getIntent();

      if (intent != null && savedInstanceState == null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      // Autoplay of the first track is off; only autoPlayTrack can start playback automatically.
      autoPlayFirst = false;

      // When the manager is idle an expandable playlist is loaded from its saved file, with
      // results arriving via PlaylistManagerReceiver; otherwise the playlist is built here from
      // resources and shown at once.
      if (!Audio437355_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio437355_track_types, R.array.Audio437355_track_files);

         if (playlistExpandable) {
            needRefreshAction = true;

            // 86400 seconds times 1000 gives 86,400,000 milliseconds, the maximum age of the saved
            // playlist file.
            long secsMilli = 86400L * 1000L;

            // When track info is being shown or fetched, load the saved playlist regardless of its age.
            if (showingTrackInfo || restoredTrackInfo) {
               secsMilli = 0L;
            }

            loadPlaylist(secsMilli);
         } else {
            setPlaylistFromResources();
            refreshList();
         }
      } else {
         // The manager is already busy and will broadcast its result; on a fresh start the flags
         // are recomputed, after rotation they came from saved state.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio437355_track_types, R.array.Audio437355_track_files);
            needRefreshAction = playlistExpandable;
         }

         // Restarts the refresh spinner if an expansion is running, deferring it until the menu
         // exists.
         if (Audio437355_PlaylistManager.isExpanding(this)) {
            startRefreshProgress();
         }
      }

      // Hardware volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdManager.loadBanner(this, contentAdLayout);

      // The display rotation at creation is kept in lastRotation.
      Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         lastRotation = display.getRotation();
      }

      // -1 tells applyToolbarTheme to derive the control color from the toolbar theme.
      applyToolbarTheme(-1);
   }

   /**
    * A toolbar color of -1 means none was extracted; the controls background then stays unchanged,
    * but the control tints are still recomputed.
    */
   @Override
   protected void onToolbarSwatchReady(int toolbarColor, int appBarColor) {
      if (toolbarColor != -1) {
         this.toolbarColor = toolbarColor;
         LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
         if (musicControls != null) { musicControls.setBackgroundColor(this.toolbarColor); }
      }

      applyToolbarTheme(appBarColor);
   }

   /**
    * Derives controlColor from the given app bar color, or from the toolbar theme's text color
    * when given -1, then derives indicatorColor as the theme's inactive variant and tints every
    * playback control and label with them.
    */
   private void applyToolbarTheme(int appBarColor) {
      // When the theme has no toolbar_theme attribute, controlColor keeps its previous value.
      if (appBarColor == -1) {
         int toolbarThemeRef = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (toolbarThemeRef != 0) {
            appBarColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarThemeRef));
            controlColor = appBarColor;
         }
      } else {
         controlColor = appBarColor;
      }

      // indicatorColor starts equal to controlColor and is only changed when a toolbar theme
      // exists.
      indicatorColor = controlColor;
      int toolbarThemeRef = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeRef != 0) {
         indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarThemeRef), controlColor);
      }

      ImageView play = (ImageView)findViewById(R.id.play);
      if (play != null) { play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN); }

      ImageView pause = (ImageView)findViewById(R.id.pause);
      if (pause != null) { pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN); }

      TextView trackTitle = (TextView)findViewById(R.id.track_title);
      if (trackTitle != null) { trackTitle.setTextColor(controlColor); }

      TextView currentTime = (TextView)findViewById(R.id.time_current);
      if (currentTime != null) { currentTime.setTextColor(controlColor); }

      ImageView prev = (ImageView)findViewById(R.id.prev);
      if (prev != null) { prev.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN); }

      ImageView next = (ImageView)findViewById(R.id.next);
      if (next != null) { next.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN); }

      ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) { shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN); }

      ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) { repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN); }

      TextView totalTime = (TextView)findViewById(R.id.time_total);
      if (totalTime != null) { totalTime.setTextColor(controlColor); }
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * Reachability is decided by the shared static checker for the "material" key.
    */
   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   private RecyclerView recyclerView;
   private LinearLayoutManager layoutManager;

   /**
    * Last text shown as the track title, kept by setTrackTitle and saved across rotation.
    */
   private String statusText;

   /**
    * -1 until onCreate resolves it; instance state does not save it.
    */
   private int themeIndex = -1;
   /**
    * Decides in onCreateOptionsMenu whether the share action stays in the menu.
    */
   private boolean showShareAction = true;
   /**
    * Context menu group ids; each added item's own id is the track position, so
    * onContextItemSelected reads the action from the group and the track from the item id.
    */
   private static final int MENU_RINGTONE    = 1;
   private static final int MENU_NOTIFICATION_SOUND = 2;
   private static final int MENU_ALARM_SOUND = 3;
   private static final int MENU_SHARE = 4;
   private static final int MENU_SHOW_TRACK_INFO = 6;
   /**
    * Switches that both add the matching context menu items and gate their handling in
    * onContextItemSelected.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;

   /**
    * Adds menu items only for a valid position; the item id of every entry is that position. Track
    * info is offered only when the item exists, and the ringtone entry only on devices with phone
    * service.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int position) {
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);

         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // Only create ringtone menu item if we have a phone.
         if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (notificationMenuEnabled) {
            menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmMenuEnabled) {
            menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareMenuEnabled) {
            menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Further group ids handled by onContextItemSelected for cache downloads and playback of a
    * chosen track.
    */
   private static final int MENU_DOWNLOAD_AND_PLAY = 11;
   private static final int MENU_DOWNLOAD = 12;
   private static final int MENU_CANCEL_DOWNLOAD = 13;
   private static final int MENU_START_PLAYING = 14;
   private static final int MENU_AUTOPLAY_WHEN_DOWNLOADED = 15;
   private static final int MENU_PAUSE_PLAYING = 16;
   private static final int MENU_STOP_PLAYING = 17;
   private static final int MENU_RESET_PROGRESS = 18;
   private static final int MENU_DELETE_DOWNLOAD = 19;

   /**
    * Checks the radio entries in the shuffle and repeat submenus to match the stored modes each
    * time the menu opens.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

      if (shuffleMenuItem != null) {
         SubMenu submenu = shuffleMenuItem.getSubMenu();

         if (submenu != null) {
            // SEQUENTIAL checks the "off" entry; any other mode checks "on".
            MenuItem activeMenuItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

            if (activeMenuItem != null) {
               activeMenuItem.setChecked(true);
            }
         }
      }

      // The variable is reused here for the repeat menu item.
      shuffleMenuItem = menu.findItem(R.id.repeat_mode);

      if (shuffleMenuItem != null) {
         SubMenu submenu = shuffleMenuItem.getSubMenu();

         if (submenu != null) {
            int optionId = R.id.repeat_mode_off;

            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode) {
               case ONE_TRACK: {
                  optionId = R.id.repeat_mode_single;
                  break;
               }
               case ALL_TRACKS: {
                  optionId = R.id.repeat_mode_all;
                  break;
               }
               default: {
                  break;
               }
            }

            MenuItem activeMenuItem = submenu.findItem(optionId);

            if (activeMenuItem != null) {
               activeMenuItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Same lookup as getRepeatMode with SEQUENTIAL as the stored default; the playlist and service
    * fallbacks only apply when prefs are null, and an unknown stored name throws.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = getPrefs();

      if (prefs != null) {
         shuffleMode = Playlist.ShuffleMode.valueOf(
               prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
         );
      }

      if (shuffleMode == null) {
         if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
         } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   /**
    * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
    * stores PLAYLIST_MODE and shows alertMessage when non-empty.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String alertMessage) {
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;

         // Switching to SHUFFLE reorders the local playlist immediately; switching back does not
         // restore an order here.
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      // The service may hold a different playlist instance, so it is updated separately.
      Playlist prevServicePlaylist = null;

      if (audioService != null) {
         prevServicePlaylist = audioService.getPlaylist();
      }

      if (prevServicePlaylist != null) {
         prevServicePlaylist.shuffleMode = shuffleMode;

         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            // The service playlist is reshuffled only when its order differs from the local one
            // (or no local playlist exists); when both are the same object it is not shuffled a
            // second time.
            if (playlist == null || !prevServicePlaylist.hasSameOrder(playlist)) {
               prevServicePlaylist.shuffle();
            }
         }
      }

      // The indicator follows the requested mode even if no playlist was changed.
      updateShuffleIndicator(shuffleMode);

      SharedPreferences prefs = getPrefs();

      if (prefs != null) {
         SharedPreferences.Editor prefsEditor = prefs.edit();

         if (prefsEditor != null) {
            prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
            prefsEditor.commit();
         }
      }

      if (alertMessage != null && alertMessage.length() > 0) {
         showToast(alertMessage);
      }
   }

   /**
    * Asks the manager service to load the saved JSON playlist if it is no older than maxAgeMillis;
    * 0 is passed when track info is involved. The result arrives as PLAYLIST_LOADED or
    * PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437355.PlaylistManager.action.LOAD", null,
            Audio437355.this, Audio437355_PlaylistManager.class);

      // The same file name is used by savePlaylist, expandPlaylist and the download-and-play load
      // intent.
      intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437355_playlist.json");
      intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

      startService(intent);
   }

   /**
    * Builds the playlist synchronously from the track file, title, description and type arrays,
    * carrying the stored shuffle and repeat modes.
    */
   private void setPlaylistFromResources() {
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

      // The same storage key and playlist id are set in expandPlaylist, so both paths describe the
      // same playlist.
      expander.storageKey = "Audio437355/playlist_862328_245788_437355";
      expander = expander.fromResources(this, R.array.Audio437355_track_files, R.array.Audio437355_track_titles,
            R.array.Audio437355_track_descriptions, R.array.Audio437355_track_types);
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.playlistId = getClass().getName();

      // Replaces the current playlist; callers refresh the list afterwards.
      playlist = expander.build();
   }

   /**
    * Seeds the manager with an unexpanded playlist carrying the current modes, then starts the
    * expand action with the four resource array ids and the save file. SAVE_AFTER_EXPANDING asks
    * the manager to write the result to the file; PLAYLIST_EXPANDED reports completion and stops
    * the spinner.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437355.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio437355_PlaylistManager.class);

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

      expander.storageKey = "Audio437355/playlist_862328_245788_437355";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.playlistId = getClass().getName();

      // The manager reads this static playlist when expanding, so it must be set before
      // startService.
      Audio437355_PlaylistManager.setCurrentPlaylist(expander.build());

      intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio437355_track_files);
      intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio437355_track_titles);
      intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio437355_track_descriptions);
      intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio437355_track_types);
      intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437355_playlist.json");
      intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);

      // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
      startRefreshProgress();
   }

   /**
    * Hands the current playlist to the manager through its static setter before asking it to save,
    * since the intent carries only the file name.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.Audio437355.PlaylistManager.action.SAVE", null,
            Audio437355.this, Audio437355_PlaylistManager.class);

      intent.putExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437355_playlist.json");

      Audio437355_PlaylistManager.setCurrentPlaylist(playlist);

      startService(intent);
   }

   // Makes the new playlist take over the service's current track and state.
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Needs both a bound service and a new playlist; otherwise nothing changes.
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();

         if (servicePlaylist != null) {
            Playlist.prepare();

            // When the service already holds a playlist equal to the current local one, no index
            // mapping is needed; when it holds an unrelated playlist the method returns and leaves
            // the service untouched.
            if (!servicePlaylist.isEqualTo(playlist)) {
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }

               // The service playlist's index is kept unless it is -1 or no longer points at the
               // item the service is actually playing.
               int trackIndex = servicePlaylist.getCurrentIndex();

               // In that case the playing item is located in the new playlist, first by item
               // equality and then by URI. If the service plays the item at position 3 and the new
               // list has it at 5, the new playlist's current index becomes 5.
               if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                  AudioItem audioItem = audioService.getCurrentItem();

                  if (audioItem != null) {
                     trackIndex = newPlaylist.indexOf(audioItem);

                     if (trackIndex == -1) {
                        trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                     }
                  } else {
                     trackIndex = -1;
                  }
               }

               // An index not found in the new playlist (-1) is not applied.
               if (newPlaylist.isValidIndex(trackIndex)) {
                  newPlaylist.setCurrentIndex(trackIndex);
               }
            }

            // The new playlist takes over the service's playback state so the UI reflects paused
            // or playing correctly.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }

         // The service adopts the new playlist and restarts its start index at 0.
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Display rotation recorded in onCreate; -1 until then.
    */
   private int lastRotation = -1;

   /**
    * The item id holds the track position and the group id the action, both set in
    * onCreateItemContextMenu; an id of -1 belongs to another menu and goes to the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int trackIndex = item.getItemId();

      if (trackIndex == -1) {
         return super.onContextItemSelected(item);
      }

      int trackMenuId = item.getGroupId();

      switch (trackMenuId) {
         case MENU_RINGTONE: {
            if (ringtoneMenuEnabled) {
               // Setting a sound needs write-settings access first; only then is the storage
               // permission checked and the sound set. Request codes 1, 2 and 3 match the switch
               // in checkStoragePermissionAndSet and onRequestPermissionsResult.
               if (canWriteSettings()) {
                  checkStoragePermissionAndSet(1, trackIndex);
               } else {
                  requestWriteSettingsPermission(1, trackIndex);
               }
            }

            break;
         }
         case MENU_NOTIFICATION_SOUND: {
            if (notificationMenuEnabled) {
               if (canWriteSettings()) {
                  checkStoragePermissionAndSet(2, trackIndex);
               } else {
                  requestWriteSettingsPermission(2, trackIndex);
               }
            }

            break;
         }
         case MENU_ALARM_SOUND: {
            if (alarmMenuEnabled) {
               if (canWriteSettings()) {
                  checkStoragePermissionAndSet(3, trackIndex);
               } else {
                  requestWriteSettingsPermission(3, trackIndex);
               }
            }

            break;
         }
         case MENU_SHOW_TRACK_INFO: {
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(trackIndex);

               if (audioItem != null) {
                  audioItem.type.isLiveStream();
                  // Setting trackInfoItem before showDialog matters: onPrepareDialog starts the
                  // fetch for whatever item this field holds.
                  trackInfoItem = audioItem;

                  // Show the progress dialog.
                  showDialog(DIALOG_GETTING_TRACK_INFO);
               }
            }

            break;
         }
         case MENU_SHARE: {
            if (shareMenuEnabled) {
               Intent sendIntent = null;

               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(trackIndex);

                  if (audioItem != null) {
                     String toShare = describeItem(audioItem);

                     // Falls back to "listening to" plus the app name when the description is
                     // empty.
                     if (toShare.length() == 0) {
                        toShare = getString(R.string.listening_to, AppNameResolver.getAppName(this, themeIndex));
                     }

                     sendIntent = new Intent(Intent.ACTION_SEND);
                     sendIntent.setType("text/plain");
                     sendIntent.putExtra(Intent.EXTRA_TEXT, toShare);
                  } else {
                     Toast.makeText(Audio437355.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(Audio437355.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (sendIntent != null) {
                  startActivity(sendIntent);
               }
            }

            break;
         }
         // For a cacheable, non-live track, prepares a PendingIntent that plays the track from
         // AudioService and gives it to the cache service as the action to run once the download
         // finishes.
         case MENU_DOWNLOAD_AND_PLAY: {
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(trackIndex);

               // Live streams and items the cache cannot hold are ignored silently.
               if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                  // A fresh request code per call keeps separate PendingIntents from being treated
                  // as the same one by the platform.
                  int requestCode = IdGenerator.next();
                  Playlist currentPlaylist = playlist;
                  String title = audioItem.title;

                  Intent playIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", trackIndex);
                  playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);

                  if (currentPlaylist != null) {
                     playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                  }

                  playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio437355_PlaylistManager.getActionPrefix());

                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TITLE", title);
                  }

                  // A second PendingIntent lets the service reload the saved playlist file if it
                  // needs the playlist by id.
                  Intent loadIntent = Audio437355_PlaylistManager.buildLoadIntent(this, "Audio437355_playlist.json");
                  playIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                  // Flag 0 means an existing matching PendingIntent is reused as it is; the fresh
                  // request code avoids matching earlier ones.
                  PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                  if (playPendingIntent == null) {
                     Toast.makeText(Audio437355.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     return true;
                  }

                  // With the cache service bound the download is requested directly; otherwise the
                  // service is started with a DOWNLOAD intent carrying the same autoplay data.
                  if (cacheService != null) {
                     cacheService.download(audioItem.uri, false, true, playPendingIntent);
                  } else {
                     // The intent uses the application context so it is not tied to this activity.
                     Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(), AudioCacheService.class);

                     intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
                     intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", true);
                     intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT", playPendingIntent);

                     startService(intent);
                  }

                  getEventName();
                  getActivityTitleForAnalytics();
               }
            }

            break;
         }
         // Download only, without autoplay; the same cacheable, non-live conditions apply.
         case MENU_DOWNLOAD: {
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(trackIndex);

               if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                  if (cacheService != null) {
                     cacheService.download(audioItem.uri);
                  } else {
                     Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(), AudioCacheService.class);

                     intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);
                     intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", false);

                     startService(intent);
                  }
               }
            }

            break;
         }
         // Cancelling needs a bound cache service; without one the request is dropped.
         case MENU_CANCEL_DOWNLOAD: {
            if (playlist != null && cacheService != null) {
               AudioItem audioItem = playlist.getItem(trackIndex);

               if (audioItem != null) {
                  cacheService.cancelDownload(audioItem.uri);
               }
            }

            break;
         }
         // Both entries simply play the chosen track.
         case MENU_START_PLAYING:
         case MENU_AUTOPLAY_WHEN_DOWNLOADED: {
            playTrack(trackIndex);

            getEventName();
            getActivityTitleForAnalytics();
            break;
         }
         case MENU_PAUSE_PLAYING: {
            // Pause and stop act only when the service holds this playlist's tracks and the chosen
            // track is its current one.
            if (audioService != null && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
               // Pause and stop turn autoplay off and reset the start index before sending the
               // action.
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);

               Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

               startService(serviceIntent);
            }

            break;
         }
         case MENU_STOP_PLAYING: {
            if (audioService != null && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);

               Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

               startService(serviceIntent);
            }

            break;
         }
         // Resets the saved listening position for one track. The track currently playing from
         // this playlist is also seeked to 0 and its stored progress cleared if the cache is
         // bound; any other track only has its stored progress cleared, which needs the cache
         // service.
         case MENU_RESET_PROGRESS: {
            if (audioService != null && playlist != null) {
               // True only when the service holds this playlist and the chosen track is its
               // current one.
               boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
               boolean needRefresh = false;

               if (isPlaylistPlaying) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);

                  if (cacheService != null) {
                     cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                  }

                  needRefresh = true;
               } else if (cacheService != null) {
                  cacheService.setItemProgress(playlist.getUri(trackIndex), 0);

                  needRefresh = true;
               }

               // Rows are redrawn so the reset progress shows.
               if (needRefresh) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }

            break;
         }
         // Deletes the cached file directly when the cache service is bound, otherwise through a
         // DELETE intent.
         case MENU_DELETE_DOWNLOAD: {
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(trackIndex);

               if (audioItem != null) {
                  if (cacheService != null) {
                     cacheService.deleteCachedFile(audioItem.uri);
                  } else {
                     Intent intent = new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE", null,
                           getApplicationContext(), AudioCacheService.class);

                     intent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri);

                     startService(intent);
                  }
               }
            }

            break;
         }
         // Unknown groups go to the superclass; every handled group returns true below even if
         // nothing was done.
         default: {
            return super.onContextItemSelected(item);
         }
      }

      return true;
   }

   /**
    * Stores, in the activity-private preferences, the first fully visible row (0 when none), the
    * playlist's playback state name and its current index. refreshList reads listIndex back to
    * restore the scroll position.
    */
   private void savePlaybackPosition() {
      if (layoutManager != null) {
         // NO_POSITION is stored as 0 so the restored scroll position is always valid.
         int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

         if (firstVisible == RecyclerView.NO_POSITION) {
            firstVisible = 0;
         }

         // getPreferences is the file private to this activity, separate from getPrefs.
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);

         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
               editor.putInt("listIndex", firstVisible);

               // Playback state and current track are only written when a playlist exists.
               if (playlist != null) {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * Track position requested by the launching intent, -1 when none; playTrack consumes it once,
    * after which it is reset to -1.
    */
   private int autoPlayTrack = -1;

   /**
    * On connect the service reference is taken from the ServiceBinder, the UI is refreshed, and
    * the activity and service settle which playlist instance to use before any pending autoplay
    * runs.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         // Until this assignment audioService is null and every control that needs the service
         // does nothing.
         audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
         serviceBound = true;

         updatePlaybackUi();

         // Resumes the blinking time label when this playlist is paused at the moment of
         // connection.
         if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
         }

         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // An empty service receives this playlist without starting playback.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            } else {
               // When both describe the same playlist the activity adopts the service's instance
               // and shows it, so list and player share one object.
               if (playlist.isSamePlaylist(servicePlaylist)) {
                  // Use the service's playlist, which holds the current playback position.
                  playlist = servicePlaylist;
                  audioService.startIndex = 0;

                  audioService.setAutoPlay(false);

                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (adapter != null)  adapter.setPlaylist(servicePlaylist);
               }
            }

            // A requested track takes precedence over autoplaying the first track; both requests
            // are cleared once acted on.
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayFirst = false;
            } else if (autoPlayFirst) {
               playTrack(0);
               autoPlayFirst = false;
            }
         }

         updateModeIndicators();
      }

      // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
      @Override
      public final void onServiceDisconnected(ComponentName arg0) {
         serviceBound = false;
      }
   };

   /**
    * Set once the player connection is established and cleared in onStop after unbinding.
    */
   private boolean serviceBound = false;
   /**
    * Prevents a second bind while the first is still connecting; onStart, playTrack and onStop
    * keep it in step with serviceBound.
    */
   private boolean serviceStartRequested = false;

   /**
    * True when the service holds a playlist that isSamePlaylist matches to this one, whether or
    * not audio is currently playing.
    */
   private boolean isPlaylistPlaying() {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Creates the adapter on first use or hands it the current playlist, scrolls to the saved row
    * and, with a service present, carries out any pending autoplay.
    */
   private void refreshList() {
      if (recyclerView == null) {
         return;
      }

      // The adapter receives this activity as click and context-menu listener together with the
      // row layout.
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio437355));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      // Restores the first visible row saved by savePlaybackPosition, 0 if none was stored.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);

      if (prefs != null) {
         int initialPosition = prefs.getInt("listIndex", 0);

         if (layoutManager != null) {
            layoutManager.scrollToPosition(initialPosition);
         }
      }

      // Autoplay waits for the service; when it is still null the request stays pending for
      // onServiceConnected.
      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            // The requested track plays only if the service is stopped or paused on another
            // playlist, so something already playing from this playlist is not restarted. With
            // autoPlayTrack 2 and the service paused on this playlist, nothing plays, yet the
            // request is still cleared.
            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
               playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
         } else {
            // Without a pending request the method returns early, leaving autoPlayFirst unchanged.
            if (!autoPlayFirst) {
               return;
            }

            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
               playTrack(0);
            }
         }

         // Both autoplay paths end with autoPlayFirst cleared.
         autoPlayFirst = false;
      }
   }

   /**
    * Updates the seek bar and time label from the service position and reschedules itself every
    * 1000 ms while playing; it stops by itself when playback stops or the service is gone.
    */
   private Runnable progressUpdater = new Runnable() {
      public void run() {
         if (audioService == null) {
            return;
         }

         if (seekBar != null) {
            int position = audioService.getPosition();

            // A position of -1 means none is known; the label then shows "0:00".
            if (position != -1) {
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            } else {
               seekBar.setProgress(position);
               setCurrentTime("0:00");
            }

            // Rescheduling only while playing means a paused track freezes the display.
            if (audioService.isPlaying()) {
               seekBar.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };

   /**
    * On connect the cache service is told to use the shared audio_cache.dat file and to merge this
    * activity's own Audio437355_cache.dat into it and delete it.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
         cacheBound = true;
         // The current file must be set before the merge so the merged entries land in the shared
         // file.
         cacheService.setCurrentFile("audio_cache.dat");
         cacheService.mergeAndDelete("Audio437355_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName arg0) {
         // The poller is dropped together with the binding.
         cacheBound = false;
         cachePoller = null;
      }
   };

   /**
    * Created when the activity is constructed on the UI thread, so posted runnables run there even
    * when the poster is a background callback.
    */
   private final Handler handler = new Handler();

   /**
    * Mirrors service broadcasts in the controls. Every broadcast is ignored while the service
    * holds another playlist, so this activity never shows someone else's playback.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // Ignore broadcasts about another playlist.
         if (!isPlaylistPlaying()) {
            return;
         }

         // State changes update title, buttons, blinking and time, then redraw all rows.
         if ("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.STATE");
            intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);

            // valueOf throws if the STATE extra is missing or not a PlaybackState name.
            switch (AudioService.PlaybackState.valueOf(stateName)) {
               // Preparing shows the pause button and resets the position display before any audio
               // plays.
               case Preparing: {
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }

                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (seekBar != null)  seekBar.setProgress(0);
                  setCurrentTime("0:00");
                  break;
               }
               // Playing refreshes the whole playback UI, which also schedules the progress
               // updater.
               case Playing: {
                  updatePlaybackUi();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;
               }
               // Paused shows play and blinks the time label.
               case Paused: {
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;
               }
               // Stopped resets progress and blanks the title unless it already shows the no-track
               // text.
               case Stopped: {
                  resetProgress();
                  updatePlayPauseButtons(false);
                  stopBlinking();

                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }

                  break;
               }
               default: {
               }
            }

            // Rows are redrawn so per-track state shown by the adapter follows the new playback
            // state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }

            return;
         }

         // Seek updates jump the bar and time label to the broadcast position, 0 if the extra is
         // missing.
         if ("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               int position = intent.getIntExtra("com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION", 0);

               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }

            return;
         }

         // An empty now-playing text shows the no-track text; while stopped, any other text blanks
         // the title unless it already shows no-track.
         if ("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String title = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT");

            if (title == null || title.length() == 0) {
               title = getString(R.string.no_track);
            } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
               if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  title = "";
               }
            }

            setTrackTitle(title);
            return;
         }

         // Errors replace the track title with the message; a missing message leaves the title
         // alone.
         if ("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE");

            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Finds the seek bar again on every call, then either shows the service's track (enabled bar,
    * duration, position, title, progress updates, seek listener) or, when the service does not
    * hold this playlist, disables and resets every control and shows the no-track text.
    */
   private void updatePlaybackUi() {
      // Re-finding the view keeps this in step with onStop, which clears the cached seekBar.
      seekBar = (SeekBar)findViewById(R.id.seekbar);

      if (seekBar != null) {
         // The service is used only when it holds this playlist.
         if (audioService != null && isPlaylistPlaying()) {
            seekBar.setEnabled(true);

            // Without a loaded track only the bar is reset; title and time labels keep their
            // current text.
            if (audioService.hasTrack()) {
               seekBar.setMax(audioService.getDuration());

               // The title is replaced only when it is missing or shows no-track, so an error
               // message from the receiver survives a refresh.
               if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               int position = audioService.getPosition();

               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               } else {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }

               int duration = audioService.getDuration();

               if (duration != -1) {
                  setTotalTime(TimeFormatter.format(duration));
               } else {
                  setTotalTime("0:00");
               }

               // Starts the once-per-second updater; it stops by itself when playback stops.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            } else {
               // No track yet: the bar sits at 0 but stays enabled.
               seekBar.setProgress(0);
            }

            // Only user drags seek, and only when the service still holds this playlist; the time
            // label follows the drag whenever the service exists.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if (!fromUser) {
                     return;
                  }

                  if (audioService != null) {
                     if (isPlaylistPlaying()) {
                        audioService.seekTo(progress);
                     }

                     setCurrentTime(TimeFormatter.format(progress));
                  }
               }

               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               public void onStopTrackingTouch(SeekBar seekBar) {
               }
            });

            // audioService is non-null here because the branch condition checked it.
            updatePlayPauseButtons(audioService.isPlaying());
         } else {
            // Disabled and reset so the bar cannot seek someone else's playback.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Starts toggling the current-time label through controlsBlinker.
    */
   private void startBlinking() {
      if (controlsBlinker != null) {
         controlsBlinker.start();
      }
   }

   /**
    * Stopping requires the time view to be known; the label is forced visible so blinking never
    * leaves it hidden.
    */
   private void stopBlinking() {
      if (controlsBlinker != null && currentTimeView != null) {
         controlsBlinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Saves the track-info state, status text and menu and spinner flags that onCreate reads back.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // Present only while a fetch is pending, which onCreate treats as restoredTrackInfo.
      if (trackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", trackInfoItem);
      }

      outState.putString("LastBad7Html", lastHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll offset is read from the open dialog so the description returns to the same
      // place after rotation.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);

         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      // If we've been viewing track info, we need more than the dialog boolean for rotation.
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      // Keeps a spinner request that was still waiting for the menu.
      outState.putBoolean("StartProgressWhenActionReady", progressOnActionReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Request code 50 is the write-settings screen started by requestWriteSettingsPermission. If
    * writing is now allowed the pending request continues to the storage check; otherwise it is
    * dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 50) {
         if (canWriteSettings()) {
            // Both pending values must still be set; a cleared request does nothing.
            if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
               checkStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
            }
         } else {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Codes 1 to 3 come from the storage permission requests made for ringtone, notification and
    * alarm sounds. The sound is set only when the first result is a grant; an empty result array
    * counts as a denial. Pending values are cleared afterwards for every code, including ones
    * passed to the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }

      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Saves the list and playback position each time the activity leaves the foreground.
    */
   @Override
   protected void onPause() {
      super.onPause();

      savePlaybackPosition();
      retainingInstance = false;
   }

   /**
    * Marks that the instance is being kept across a configuration change.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * On returning from the background an expandable playlist is refreshed according to the
    * manager's last status: re-expanded after an expansion, reloaded (at most one day old) after a
    * save; other statuses change nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
         AdManager.refresh();

         PlaylistStatus status = Audio437355_PlaylistManager.readStatus(this);

         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400L * 1000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   /**
    * Cancels any running info fetch and stops the blinker so no callback reaches a destroyed
    * activity.
    */
   @Override
   protected void onDestroy() {
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }

      // Clearing these keeps later callbacks from using stale state.
      trackInfoItem = null;
      audioService = null;

      if (controlsBlinker != null) {
         controlsBlinker.stop();
      }

      super.onDestroy();
   }

   /**
    * Reloads the banner into the same container used in onCreate.
    */
   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * Inflates the options menu, keeps or removes the share and refresh actions, and starts a
    * spinner that was requested before the menu existed.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();

      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // The share action is forced into the toolbar with its icon.
      if (showShareAction) {
         MenuItem shareMenuItem = menu.findItem(R.id.share);

         if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareMenuItem != null) {
               shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // refreshItem is held only when the refresh action is kept; startRefreshProgress needs it to
      // show the spinner.
      if (needRefreshAction) {
         refreshItem = menu.findItem(R.id.refresh);
         if (progressOnActionReady) {
            startRefreshProgress();
         }
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      // Passes the menu on to the superclass's three-argument variant together with the inflater.
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Handles repeat, shuffle, stop, go-to-current, share and refresh; anything not marked handled
    * is passed to the superclass, whose result decides the return value.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;

      switch (item.getItemId()) {
         // Repeat entries act and count as handled only when a playlist is loaded.
         case R.id.repeat_mode_off: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }

            break;
         }
         case R.id.repeat_mode_single: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }

            break;
         }
         case R.id.repeat_mode_all: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }

            break;
         }
         // Shuffle entries change the mode but leave handled false, so the superclass is also
         // asked about them.
         case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         }
         case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         }
         // Stop is marked handled even when no service is connected.
         case R.id.stop: {
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

            handled = true;
            break;
         }
         // Always answers with the no-current-track message.
         case R.id.goto_current_track: {
            Toast.makeText(Audio437355.this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            handled = true;
            break;
         }
         // Prefers the service's current track: its now-playing text (unless it is the no-track
         // text) plus the URI if shareable. Without a service track the local playlist's current
         // item is described; empty text falls back to the app name.
         case R.id.share: {
            String toShare = "";

            // hasTrack decides the source even if the service is playing another activity's
            // playlist.
            if (audioService != null && audioService.hasTrack()) {
               String title = audioService.getNowPlayingText();

               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                  toShare = getString(R.string.listening_to, title);
               }

               // The URI follows the title after one space, or stands alone if no title was used.
               AudioItem currentItem = audioService.getCurrentItem();

               if (currentItem != null && currentItem.isShareable()) {
                  if (toShare.length() > 0) {
                     toShare += " ";
                  }

                  toShare += currentItem.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
               // NO_POSITION (-1) as current index skips this branch and leaves the text empty.
               toShare = describeItem(playlist.getCurrentItem());
            }

            // Empty text falls back to "listening to" plus the app name.
            if (toShare.length() == 0) {
               toShare = getString(R.string.listening_to, AppNameResolver.getAppName(this, themeIndex));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, toShare);
            startActivity(sendIntent);

            handled = true;
            break;
         }
         // Saves the scroll position before expanding so refreshList can restore it when the new
         // playlist arrives.
         case R.id.refresh: {
            savePlaybackPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;
         }
      }

      // Returns false only when neither this method nor the superclass handled the item.
      if (!handled) {
         if (!super.onOptionsItemSelected(item)) {
            return false;
         }
      }

      return true;
   }

   /**
    * Runs each time a managed dialog is shown. For track info it fills the prepared view; for the
    * progress dialog it starts the fetch that eventually calls showTrackInfo.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch (id) {
         // The view is filled only while showingTrackInfo is set and the dialog view exists.
         case DIALOG_TRACK_INFO: {
            if (showingTrackInfo && trackInfoView != null) {
               TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);

               if (titleTextView != null) {
                  // An empty or missing title shows the no-title text instead.
                  titleTextView.setText(
                        trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)
                  );
               }

               // Artist, album, year, stream status and description each have a heading, a line
               // and a text view; a section appears only when its text is non-empty and is
               // otherwise hidden whole.
               View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
               View artistArrow = trackInfoView.findViewById(R.id.artist_line);
               TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (artistHeader != null)  artistHeader.setVisibility(View.VISIBLE);
                  if (artistArrow != null)  artistArrow.setVisibility(View.VISIBLE);

                  if (artistTextView != null) {
                     artistTextView.setText(trackInfoArtist);
                     artistTextView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (artistHeader != null)  artistHeader.setVisibility(View.GONE);
                  if (artistArrow != null)  artistArrow.setVisibility(View.GONE);
                  if (artistTextView != null)  artistTextView.setVisibility(View.GONE);
               }

               View albumHeader = trackInfoView.findViewById(R.id.album_heading);
               View albumArrow = trackInfoView.findViewById(R.id.album_line);
               TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (albumHeader != null)  albumHeader.setVisibility(View.VISIBLE);
                  if (albumArrow != null)  albumArrow.setVisibility(View.VISIBLE);

                  if (albumTextView != null) {
                     albumTextView.setText(trackInfoAlbum);
                     albumTextView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (albumHeader != null)  albumHeader.setVisibility(View.GONE);
                  if (albumArrow != null)  albumArrow.setVisibility(View.GONE);
                  if (albumTextView != null)  albumTextView.setVisibility(View.GONE);
               }

               View yearHeader = trackInfoView.findViewById(R.id.year_heading);
               View yearArrow = trackInfoView.findViewById(R.id.year_line);
               TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (yearHeader != null)  yearHeader.setVisibility(View.VISIBLE);
                  if (yearArrow != null)  yearArrow.setVisibility(View.VISIBLE);

                  if (yearTextView != null) {
                     yearTextView.setText(trackInfoYear);
                     yearTextView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (yearHeader != null)  yearHeader.setVisibility(View.GONE);
                  if (yearArrow != null)  yearArrow.setVisibility(View.GONE);
                  if (yearTextView != null)  yearTextView.setVisibility(View.GONE);
               }

               // Stream status is filled only by fillTrackInfo for live streams with metadata.
               View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastArrow = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (shoutcastHeader != null)  shoutcastHeader.setVisibility(View.VISIBLE);
                  if (shoutcastArrow != null)  shoutcastArrow.setVisibility(View.VISIBLE);

                  if (shoutcastTextView != null) {
                     shoutcastTextView.setText(trackInfoShoutcast);
                     shoutcastTextView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (shoutcastHeader != null)  shoutcastHeader.setVisibility(View.GONE);
                  if (shoutcastArrow != null)  shoutcastArrow.setVisibility(View.GONE);
                  if (shoutcastTextView != null)  shoutcastTextView.setVisibility(View.GONE);
               }

               View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
               View descriptionArrow = trackInfoView.findViewById(R.id.description_line);
               TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

               // Only the description section restores the saved scroll offset.
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (descriptionHeader != null)  descriptionHeader.setVisibility(View.VISIBLE);
                  if (descriptionArrow != null)  descriptionArrow.setVisibility(View.VISIBLE);

                  if (descriptionView != null) {
                     descriptionView.setText(trackInfoDescription);
                     descriptionView.setVisibility(View.VISIBLE);

                     // The scroll is posted so it runs after the dialog lays out its content;
                     // scrolling before layout would have no effect.
                     final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        scrollView.post(new Runnable() {
                           @Override
                           public void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               } else {
                  if (descriptionHeader != null)  descriptionHeader.setVisibility(View.GONE);
                  if (descriptionArrow != null)  descriptionArrow.setVisibility(View.GONE);
                  if (descriptionView != null)  descriptionView.setVisibility(View.GONE);
               }
            }

            break;
         }
         // Showing the progress dialog starts the fetch: a live stream goes through
         // MetadataFetchTask, an asset through AssetInfoTask, and anything else through
         // StreamInfoTask. The live stream reports back through showTrackInfo.
         case DIALOG_GETTING_TRACK_INFO: {
            // The item is captured so the task and the error path use the one chosen when the
            // dialog was shown.
            final AudioItem item = trackInfoItem;

            if (item != null) {
               // Live streams fetch server metadata; every other item reads its tags.
               if (item.type.isLiveStream()) {
                  // A stream URI equal to lastHtml skips the network fetch and shows the dialog
                  // with empty metadata.
                  if (isNewHtml(item.uri)) {
                     trackInfoItem = item;

                     // The listener also records a failing stream in lastHtml.
                     MetadataFetchTask streamTask = new MetadataFetchTask(new Audio437355_MetadataListener(this, item));

                     this.infoTask = streamTask;

                     streamTask.execute(new String[]{ item.uri });
                  } else {
                     // Passing the shared empty metadata makes fillTrackInfo show only the item
                     // title and description.
                     showTrackInfo(item, TrackMetadata.empty());
                  }
               } else {
                  // Tag-reading listener for non-stream items; it reports back through this
                  // activity.
                  trackInfoItem = item;

                  // The tags fill artist, album and year as well.
                  TrackInfoCallback infoListener = new Audio437355_TrackInfoListener(this, item);

                  // Assets are opened from the APK, prefixed with the playlist's folder when it is
                  // set; other items are read from their URI.
                  if (item.isAsset()) {
                     AssetInfoTask assetTask = new AssetInfoTask(infoListener);

                     this.infoTask = assetTask;

                     try {
                        // A folder of "music" and file "a.mp3" would open "music/a.mp3".
                        String file = item.uri;

                        // Throwing sends a missing playlist through the same cleanup as a file
                        // that cannot be opened.
                        if (playlist == null) {
                           throw new IOException("Playlist not loaded");
                        }

                        String folder = playlist.folder;

                        // A null or empty folder leaves the file name unprefixed.
                        if (folder != null && !"".equals(folder)) {
                           file = folder + "/" + file;
                        }

                        AssetFileDescriptor fd = getAssets().openFd(file);

                        assetTask.execute(new AssetFileDescriptor[]{ fd });
                     } catch (IOException x) {
                        // On failure the fetch state is cleared and the progress dialog removed,
                        // so no info dialog follows.
                        x.printStackTrace();
                        this.infoTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                           handler.post(new Runnable() {
                              public void run() {
                                 removeDialog(DIALOG_GETTING_TRACK_INFO);
                              }
                           });
                        }
                     }
                  } else {
                     // Remote non-stream items read their tags from the URI in the background.
                     StreamInfoTask fetchTask = new StreamInfoTask(infoListener);

                     this.infoTask = fetchTask;

                     fetchTask.execute(new String[]{ item.uri });
                  }
               }
            } else {
               // With no item there is nothing to fetch, so the progress dialog is removed; the
               // removal is posted so it runs after this prepare call returns.
               if (handler != null) {
                  handler.post(new Runnable() {
                     public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                     }
                  });
               }
            }

            break;
         }
         default: {
         }
      }
   }

   /**
    * Creates the two managed dialogs; their contents are filled in onPrepareDialog.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;

      switch (id) {
         // The info view is kept in trackInfoView because onPrepareDialog and onSaveInstanceState
         // read from it.
         case DIALOG_TRACK_INFO: {
            LayoutInflater factory = LayoutInflater.from(this);
            // Inflated with no parent because the dialog supplies its own container.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     // OK and cancel both mark the info dialog as closed so a rotation does not
                     // reopen it.
                     public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                     }
                  })
                  .create();

            break;
         }
         // Indeterminate progress shown while a track-info fetch runs.
         case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog progressDialog = new ProgressDialog(this);

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the task and clears the fetch state; the dialog is removed only
            // when a task was running.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     trackInfoItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });

            dialog = progressDialog;

            break;
         }
         default: {
            dialog = super.onCreateDialog(id);
         }
      }

      return dialog;
   }

   /**
    * Dispatches the control buttons by view id; null views are ignored.
    */
   @Override
   public void onClick(View view) {
      if (view == null) {
         return;
      }

      Intent serviceIntent;

      switch (view.getId()) {
         // Play hands this playlist to the service and starts at its current index, or 0 with no
         // playlist.
         case R.id.play: {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;

               serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               // PLAYER_TYPE is sent as 0 with every play request from this activity.
               serviceIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               serviceIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);

               startService(serviceIntent);

               getEventName();
               getActivityTitleForAnalytics();
            }

            break;
         }
         // Pause and stop act on whatever the service is playing, not only this playlist.
         case R.id.pause: {
            if (audioService != null) {
               serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(serviceIntent);
            }

            break;
         }
         case R.id.stop: {
            if (audioService != null) {
               serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(serviceIntent);
            }

            break;
         }
         // With this playlist in the service the skip goes to the service; otherwise only the
         // local current index moves and rows are redrawn, without starting playback.
         case R.id.prev: {
            if (isPlaylistPlaying()) {
               serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
               startService(serviceIntent);
            } else if (playlist != null) {
               playlist.previous();

               RecyclerView.Adapter adapter = recyclerView.getAdapter();

               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(Audio437355.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            break;
         }
         case R.id.next: {
            if (isPlaylistPlaying()) {
               serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(serviceIntent);
            } else if (playlist != null) {
               // MANUAL tells the playlist the advance came from the user rather than the end of a
               // track.
               playlist.advance(Playlist.AdvanceReason.MANUAL);

               RecyclerView.Adapter adapter = recyclerView.getAdapter();

               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(Audio437355.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            break;
         }
         // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new mode.
         case R.id.indicator_shuffle: {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

            break;
         }
         // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for the
         // new mode.
         case R.id.indicator_repeat: {
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode) {
               case OFF: {
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               }
               case ONE_TRACK: {
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               }
               case ALL_TRACKS: {
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               }
               default: {
                  break;
               }
            }

            break;
         }
         default: {
            break;
         }
      }
   }

   /**
    * Binds the player and cache services once per start cycle, registers the three local
    * receivers, and refreshes the playback controls.
    */
   @Override
   protected void onStart() {
      super.onStart();

      // The player type preference is re-read on every start.
      playerMode = PodcastPreferences.getPlayerType(this);

      // serviceStartRequested blocks a second bind while the first connection is still pending.
      if (!serviceBound && !serviceStartRequested) {
         serviceStartRequested = true;

         // The START action with player type 0 is the intent used to bind; binding with
         // BIND_AUTO_CREATE creates the service if needed.
         Intent startServiceIntent = new Intent("com.bralara.lagu.malaysia.lengkap.audio.action.START", null, this, AudioService.class);
         startServiceIntent.putExtra("com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0);

         bindService(startServiceIntent, playerConnection, BIND_AUTO_CREATE);
         // The cache service is bound with the player and unbound with it in onStop.
         bindService(new Intent("com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
      }

      // Register receivers for broadcasts.
      if (audioServiceReceiver == null) {
         // Player broadcasts: state, now-playing text, position and errors.
         IntentFilter audioIntentFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED");

         audioIntentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioIntentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED");
         audioIntentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED");
         audioIntentFilter.addAction("com.bralara.lagu.malaysia.lengkap.broadcast.ERROR");
         audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();

         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
         }
      }

      // Results of setting a sound.
      if (ringtoneReceiver == null) {
         IntentFilter ringtoneIntentFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET");
         ringtoneIntentFilter.addAction("com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR");
         ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();

         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
         }
      }

      // Playlist manager results, including load failure, expansion and errors.
      if (playlistReceiver == null) {
         IntentFilter playlistIntentFilter = new IntentFilter("com.bralara.lagu.malaysia.lengkap.Audio437355.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistIntentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistIntentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437355.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistIntentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistIntentFilter.addAction("com.bralara.lagu.malaysia.lengkap.Audio437355.PlaylistManager.broadcast.ERROR");
         playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();

         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
         }
      }

      // Usually runs before the service connects, so the controls first show the no-track state.
      updatePlaybackUi();
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
    * sync task, unbinds both services, unregisters all receivers and drops cached views.
    */
   @Override
   protected void onStop() {
      super.onStop();

      // Skipping the save while the manager is busy avoids overwriting a save or expansion in
      // progress.
      if (playlistExpandable && !Audio437355_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      if (syncTask != null) {
         syncTask.cancel(true);
         syncTask = null;
      }

      // Only an established binding is unbound; the start request flag is reset with it so the
      // next onStart binds again.
      if (serviceBound) {
         unbindService(playerConnection);

         serviceBound = false;
         serviceStartRequested = false;
      }

      // cacheService is cleared so intent fallbacks are used until the next connection.
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
         cacheService = null;
      }

      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null) {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // These cached views are dropped so updatePlaybackUi and setTrackTitle look them up again.
      titleView = null;
      seekBar = null;

      // Collapses the spinner and drops any deferred spinner request.
      stopRefreshProgress();
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if (!"com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Applies playlist manager results. Loaded and expanded playlists replace the local one, take
    * the stored modes, are synced into the service and shown; a missing saved file starts an
    * expansion; an expansion error stops the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.bralara.lagu.malaysia.lengkap.Audio437355.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Evaluated before playlist is replaced, so it compares the service's playlist with
            // the previous local one.
            boolean isServiceInPlaylistMode = audioService != null
                  && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // The manager passes the playlist through its static field, not through the intent.
            Playlist currentPlaylist = Audio437355_PlaylistManager.getCurrentPlaylist();

            if (currentPlaylist != null) {
               playlist = currentPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // The sync runs before the list refresh so the current index it maps is the one
               // drawn.
               syncServicePlaylist(playlist);

               refreshList();
               updateModeIndicators();

               // Save the loaded playlist so it can be loaded quickly next time.
               savePlaylist();

               // The service follows the new playlist only if it held none or held this one.
               if (isServiceInPlaylistMode) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               updatePlaybackUi();

               // We may have to restart our blinker.
               if (audioService != null && isPlaylistPlaying()
                     && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  startBlinking();
               }
            }
         } else if ("com.bralara.lagu.malaysia.lengkap.Audio437355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A missing or too-old saved file falls back to a full expansion.
            expandPlaylist();
         } else if ("com.bralara.lagu.malaysia.lengkap.Audio437355.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same replacement as the loaded case; there is no savePlaylist call here because
            // expandPlaylist already asked the manager to save after expanding.
            boolean isServiceInPlaylistMode = audioService != null
                  && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist currentPlaylist = Audio437355_PlaylistManager.getCurrentPlaylist();

            if (currentPlaylist != null) {
               playlist = currentPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshList();
               updateModeIndicators();

               if (isServiceInPlaylistMode) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            // The spinner stops even when no playlist was delivered.
            stopRefreshProgress();
         } else if ("com.bralara.lagu.malaysia.lengkap.Audio437355.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status extra names a PlaylistStatus value; a missing extra is ignored.
            String errorString = intent.getStringExtra("com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS");

            if (errorString != null) {
               // valueOf throws if the extra is not a PlaylistStatus name.
               PlaylistStatus status = PlaylistStatus.valueOf(errorString);

               switch (status) {
                  case ERROR_LOADING: {
                     break;
                  }
                  case ERROR_SAVING: {
                     break;
                  }
                  // Only expansion errors change the UI, by stopping the spinner.
                  case ERROR_EXPANDING: {
                     stopRefreshProgress();
                     break;
                  }
                  default: {
                     break;
                  }
               }
            }
         }
      }
   }

   // Brings the cache states of the playlist's tracks in line with the cached files and the player.
   final class PlaylistCacheSyncTask extends AsyncTask {
      /**
       * Must be assigned before execute; doInBackground reads it without a null check.
       */
      Audio437355 activity;

      /**
       * Runs off the UI thread. For each track it reconciles the cache entry's downloaded flag and
       * state with the cache settings and the file on disk, queues auto-downloads, and, when a
       * service exists, aligns playing states with the track the service actually plays. Returns
       * true when anything changed.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist currentPlaylist = activity.playlist;
         boolean changed = false;

         // Needs both a playlist and a bound cache service; otherwise false is returned.
         if (currentPlaylist != null && activity.cacheService != null) {
            boolean cacheEnabled = CachePreferences.isCacheEnabled();
            boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();

            // With a service, playback states are reconciled too; without one only the flag and
            // file checks below run.
            if (activity.audioService != null) {
               boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // When the service plays another playlist, the current item is AudioItem.empty(),
               // and a playing or streaming state on any track is reset by the branch below.
               AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();

               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem track = activity.playlist.getItem(i);

                  if (track != null) {
                     String uri = track.uri;
                     // isCurrent ties this row to the item the service reports as current.
                     boolean isCurrent = track.isSameAs(currentItem);

                     if (activity.cacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                        // A set downloaded flag is cleared when caching is off or the file is
                        // gone; an unflagged DOWNLOADED state either regains the flag if the file
                        // exists or drops back to NONE.
                        if (cacheItem.downloaded) {
                           if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                              activity.cacheService.setItemFlag(uri, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           // Either outcome counts as a change.
                           if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                              activity.cacheService.setItemFlag(uri, true);
                           } else {
                              activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        // The state read here is the one fetched before the updates above.
                        CacheItem.CacheState status = cacheItem.state;

                        // Queued items start downloading only when auto-download is allowed and
                        // the track is cacheable and not live; playing or streaming states on a
                        // track that is not current become STOPPED.
                        if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                           if (track.isCacheable() && !track.type.isLiveStream()) {
                              activity.cacheService.download(track.uri);
                           }
                        } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                              && (!playingThisPlaylist || !isCurrent)) {
                           // Leaves a single track marked as playing at most.
                           activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // For the current track the state is set from the service: STREAMING or
                     // PLAYING while playing, PAUSED while paused; in any other service state the
                     // track is skipped with continue.
                     if (playingThisPlaylist && isCurrent) {
                        CacheItem.CacheState newStatus;

                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              newStatus = CacheItem.CacheState.STREAMING;
                           } else {
                              newStatus = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           // Neither playing nor paused, the track is left as the earlier checks
                           // set it.
                           if (!activity.audioService.isPaused()) {
                              continue;
                           }

                           newStatus = CacheItem.CacheState.PAUSED;
                        }

                        activity.cacheService.setItemStatus(uri, newStatus);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without a service only the downloaded flag and file checks run; continue skips
               // unchanged tracks so changed stays false for them.
               int count = activity.playlist.size();

               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem track = activity.playlist.getItem(i);

                  if (track != null) {
                     String uri = track.uri;

                     if (activity.cacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                        // A flagged track with caching enabled and its file present needs no
                        // change.
                        if (cacheItem.downloaded) {
                           if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                              continue;
                           }

                           activity.cacheService.setItemFlag(uri, false);
                        } else {
                           // Only DOWNLOADED entries without the flag are corrected here.
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                              activity.cacheService.setItemFlag(uri, true);
                           } else {
                              activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }
                        }

                        // Every path reaching this line changed the entry.
                        changed = true;
                     }
                  }
               }
            }
         }

         // Boxed for onPostExecute.
         return Boolean.valueOf(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      /**
       * Runs on the UI thread and redraws all rows only when something changed and the task was
       * not cancelled.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean) result;

         // A cancelled task or missing recycler leaves the list untouched.
         if (!isCancelled() && changed && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
