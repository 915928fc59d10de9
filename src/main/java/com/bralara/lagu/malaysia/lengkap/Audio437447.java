/*
 * Shows one playlist of audio tracks and keeps its on-screen controls (seek bar, play/pause,
 * shuffle and repeat indicators, track title) in step with a bound AudioService, whose state
 * changes arrive as local broadcasts handled by AudioServiceReceiver. The playlist is either built
 * directly from resource arrays or loaded, expanded and saved by Audio437447_PlaylistManager,
 * which hands playlists back through its static loaded-playlist slot and reports through
 * PlaylistManagerReceiver. onStart binds the playback and cache services and registers the three
 * receivers, and onStop saves, unbinds and unregisters them, so the two must stay paired. Shuffle
 * and repeat modes are kept in shared preferences and reapplied over every newly loaded playlist.
 * Row context menus lead to ringtone setting through write-settings and storage permission steps,
 * sharing, cache downloads and a track info dialog filled by background tasks.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control buttons and receives row clicks and
 * context menu requests from PlaylistAdapter.
 */
public class Audio437447 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private int toolbarColor;

	private static boolean enabled_ = true;

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable passes it
	 * the activity and a style name.
	 */
	private static AndromoActivity.ParentChecker parentChecker_ = new AndromoActivity.ParentChecker();

	/**
	 * -1 means not yet resolved; onCreate resolves it once through AppNameResolver, and the share
	 * actions use it for the fallback text.
	 */
	int appNameId_ = -1;

	/**
	 * Requested sound type between the permission steps: 1 ringtone, 2 notification, 3 alarm, the
	 * same numbers as the context menu groups; -1 means nothing is pending.
	 */
	private int pendingRequestCode_ = -1;
	/**
	 * Despite its name this holds the playlist position chosen in the context menu, carried across
	 * the permission dialogs and the system settings screen; -1 means nothing is pending.
	 */
	private int pendingRingtoneType_ = -1;
	
	/**
	 * Re-read from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType_ = PlayerType.STREAM;
	
	/**
	 * Last text given to setTrackTitle; several branches compare it with the no_track string to
	 * decide whether the title may be replaced, and it is saved across recreation.
	 */
	private String statusText_;
	
	/**
	 * Built once on first use and reused, so each message replaces the text of the same Toast.
	 */
	private Toast toast_ = null;
	
	/**
	 * Tint for active controls and "on" indicators; applyToolbarTheme replaces both colours from
	 * the toolbar theme or swatch.
	 */
	private int primaryColor_ = 0xdfffffff;
	/**
	 * Tint for indicators in their "off" state, derived by applyToolbarTheme from the primary
	 * colour.
	 */
	private int secondaryColor_ = 0xdfffffff;
	
	// Activity save state
	
	View trackInfoView_;
	/**
	 * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied when
	 * the dialog is prepared.
	 */
	int trackInfoScrollY_;
	/**
	 * The trackInfo strings are filled by fillTrackInfo or the tag callback, read by
	 * onPrepareDialog for dialog 2, and saved in the instance state.
	 */
	String trackInfoTitle_;
	String trackInfoAlbum_;
	String trackInfoArtist_;
	String trackInfoYear_;
	String trackInfoShoutcast_;
	String trackInfoDescription_;
	/**
	 * Item whose info is being fetched; set before the progress dialog opens and cleared when a
	 * result arrives or the fetch is cancelled, and saved as a parcelable so a recreated activity
	 * counts its fetch as pending.
	 */
	AudioItem pendingItem_;
	/**
	 * Running info fetch, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask asyncTask_;
	/**
	 * Uri of the last live stream whose metadata fetch came back empty; isNewHtml compares against
	 * it so that stream is not fetched again.
	 */
	volatile String lastBadHtml_;
	/**
	 * Result of Playlist.isExpandable over the track resource arrays; true routes the playlist
	 * through the manager's load, expand and save actions, false builds it directly from
	 * resources.
	 */
	private boolean playlistExpandable_;
	/**
	 * Request to start the first track once both a playlist and the service exist; cleared as soon
	 * as it is consumed.
	 */
	private boolean autoPlay_;
	private boolean activityPaused_;
	
	protected RecyclerView recyclerView_;
	protected LinearLayoutManager layoutManager_;
	
	private MenuItem refreshMenuItem_;
	/**
	 * Set when the spinner was asked for before the menu existed, so onCreateOptionsMenu can
	 * replay it; also saved across recreation.
	 */
	private boolean refreshInProgress_;		// Need a spinning progress bar on the Refresh button
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; only expandable playlists set
	 * it.
	 */
	private boolean refreshNeeded_;
	/**
	 * True while the track info dialog is meant to be shown; onPrepareDialog fills it only then.
	 */
	boolean showingTrackInfo_;
	
	/**
	 * Each flag gates one context menu entry or toolbar action; onCreateItemContextMenu and
	 * onContextItemSelected both test them.
	 */
	private boolean ringtoneMenuEnabled_ = true;
	private boolean notificationMenuEnabled_ = true;
	private boolean alarmMenuEnabled_ = true;
	private boolean shareMenuEnabled_ = true;
	private boolean shareActionEnabled_ = true;
	
	/**
	 * Created and registered in onStart and unregistered and nulled in onStop; the null checks in
	 * onStart keep a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioReceiver_;
	private SetRingtoneReceiver ringtoneReceiver_;
	private PlaylistManagerReceiver playlistReceiver_;

	// So we don't have to create the LocalBroadcastManager all the time
	private LocalBroadcastManager broadcastManager_;
	
	/**
	 * True from onServiceConnected until onStop unbinds; playTrack binds again when it is false.
	 */
	private boolean serviceBound_;
	private AudioService audioService_;
	
	private AudioCacheService cacheService_;
	private CacheServiceHolder cacheBinding_;

	/**
	 * The activity's playlist; when the service already holds the same playlist,
	 * onServiceConnected swaps this for the service's object so both share one instance.
	 */
	private Playlist playlist_;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask_;
	
	/**
	 * Receives the playback service once bound and reconciles it with the activity's playlist,
	 * then consumes any pending autoplay request.
	 */
	private ServiceConnection playbackConnection_ = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName name, IBinder service )
		{
			ServiceBinder binder = (ServiceBinder) service;
			// The service comes out of the binder's reference and may be null, which the checks
			// below allow for.
			audioService_ = (AudioService) binder.serviceRef.get();
			serviceBound_ = true;
			
			// Controls are brought up to date first so the blink and autoplay steps below work on
			// current views.
			refreshPlaybackState();
			
			// A track of this playlist already paused in the service makes the current time blink,
			// as the Paused broadcast would.
			if ( audioService_ != null && isPlayingThisPlaylist() && audioService_.getPlaybackState() == AudioService.PlaybackState.Paused )
			{
				if ( blinker_ != null )
				{
					blinker_.start();
				}
			}
			
			if ( playlist_ != null && audioService_ != null )
			{
				// Sync up the service with the activity's playlist.
				Playlist servicePlaylist = audioService_.getPlaylist();
				// An empty or missing service playlist receives ours with no autoplay; a different
				// non-empty one is left alone so another playlist keeps playing.
				if ( servicePlaylist == null || servicePlaylist.size() == 0 )
				{
					// Service doesn't have a playlist yet. Send it ours.
					audioService_.setPlaylist( playlist_ );
					audioService_.startIndex = 0;
					audioService_.setAutoPlay( false );
				}
				else
				{
					// Service already has a playlist. Is it the same or not?
					if ( playlist_.isSamePlaylist( servicePlaylist ) )
					{
						// Same. Absorb the service's playlist.
						playlist_ = servicePlaylist;
						
						audioService_.startIndex = 0;
						audioService_.setAutoPlay( false );

						PlaylistAdapter pa = (PlaylistAdapter) recyclerView_.getAdapter();
						if ( pa != null )
						{
							pa.setPlaylist( servicePlaylist );
						}
					}
				}
				
				// An index from the launch intent wins over the plain autoplay flag; both are
				// cleared so the request fires once, whether here or in refreshList.
				if ( autoPlayTrack_ >= 0 )
				{
					playTrack( autoPlayTrack_ );
					autoPlayTrack_ = -1;
					autoPlay_ = false;
				}
				else if ( autoPlay_ )
				{
					playTrack( 0 );
					autoPlay_ = false;
				}
			}
			
			// Indicators are redrawn after binding because the mode getters can fall back to the
			// service's modes.
			updateShuffleIndicator( getShuffleMode() );
			updateRepeatIndicator( getRepeatMode() );
		}

		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			serviceBound_ = false;
		}
	};
	
	/**
	 * Holds the cache service while bound; cacheBound_ tells onStop whether to unbind.
	 */
	private ServiceConnection cacheConnection_ = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName name, IBinder service )
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService_ = (AudioCacheService) binder.serviceRef.get();
			cacheBound_ = true;
			
			// The shared cache file is selected first, then the activity's own cache file is
			// merged into it and removed.
			cacheService_.setCurrentFile( "audio_cache.dat" );
			cacheService_.mergeAndDelete( "Audio437447_cache.dat" );
		}

		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			// A lost connection clears the flag so onStop does not unbind a connection that no
			// longer exists.
			cacheBound_ = false;
			cacheBinding_ = null;
		}
	};

	/**
	 * Asks the manager service to read the saved playlist JSON, accepting it only if younger than
	 * maxAgeMillis; callers pass 86400000, that is 24 × 60 × 60 × 1000 ms or one day, or 0. The
	 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist( long maxAgeMillis )
	{
		Intent msg = new Intent
			(
				"com.bralara.lagu.malaysia.lengkap.Audio437447.PlaylistManager.action.LOAD",
				null,
				this,
				Audio437447_PlaylistManager.class
			);
			
		msg.putExtra( "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437447_playlist.json" );
		msg.putExtra( "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
		
		startService( msg );
	}

	/**
	 * Null and empty messages are ignored.
	 */
	private void showToast( String message )
	{
		if ( message != null && message.length() > 0 )
		{
			if ( toast_ == null )
			{
				// The Toast is created with empty text because setText below supplies every
				// message.
				toast_ = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			
			if ( toast_ != null )
			{
				toast_.setText( message );
				toast_.show();
			}
		}
	}
	
	/**
	 * A colour of -1 takes the primary colour from the text colour of the toolbar_theme attribute;
	 * any other value is used as given. The secondary colour is derived from that theme and the
	 * primary, and the controls are tinted with them.
	 */
	private void applyToolbarTheme( int color )
	{
		if ( color == -1 )
		{
			int theme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
			if ( theme != 0 )
			{
				primaryColor_ = ThemeUtils.getTextColor( ThemeUtils.getThemeStyle( this, theme ) );
			}
		}
		else
		{
			primaryColor_ = color;
		}
		
		// Without a toolbar_theme attribute the secondary colour stays equal to the primary.
		secondaryColor_ = primaryColor_;
		
		int theme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
		if ( theme != 0 )
		{
			secondaryColor_ = ThemeUtils.getInactiveColor
			(
				ThemeUtils.getThemeStyle( this, theme ),
				primaryColor_
			);
		}

		ImageView play = (ImageView) findViewById( R.id.play );
		if ( play != null )
		{
			play.setColorFilter( primaryColor_, PorterDuff.Mode.SRC_IN );
		}
		
		ImageView pause = (ImageView) findViewById( R.id.pause );
		if ( pause != null )
		{
			pause.setColorFilter( primaryColor_, PorterDuff.Mode.SRC_IN );
		}

		TextView trackTitle = (TextView) findViewById( R.id.track_title );
		if ( trackTitle != null )
		{
			trackTitle.setTextColor( primaryColor_ );
		}
		
		TextView time = (TextView) findViewById( R.id.time_current );
		if ( time != null )
		{
			time.setTextColor( primaryColor_ );
		}
		
		ImageView prev = (ImageView) findViewById( R.id.prev );
		if ( prev != null )
		{
			prev.setColorFilter( primaryColor_, PorterDuff.Mode.SRC_IN );
		}
		
		ImageView next = (ImageView) findViewById( R.id.next );
		if ( next != null )
		{
			next.setColorFilter( primaryColor_, PorterDuff.Mode.SRC_IN );
		}

		ImageView shuffle = (ImageView) findViewById( R.id.indicator_shuffle );
		if ( shuffle != null )
		{
			shuffle.setColorFilter( secondaryColor_, PorterDuff.Mode.SRC_IN );
		}
		
		ImageView repeat = (ImageView) findViewById( R.id.indicator_repeat );
		if ( repeat != null )
		{
			repeat.setColorFilter( secondaryColor_, PorterDuff.Mode.SRC_IN);
		}
		
		TextView duration =(TextView) findViewById( R.id.time_total );
		if ( duration != null )
		{
			duration.setTextColor(primaryColor_);
		}
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping its place. If the service plays a
	 * playlist that is neither equal to playlist_ nor the same as the new one, nothing is handed
	 * over. Otherwise the service's position is carried over, the playback state is copied, and
	 * the new list replaces the service's list.
	 */
	private void syncPlaylist( Playlist newPlaylist )
	{
		if ( audioService_ != null && newPlaylist != null )
		{
			Playlist servicePlaylist = audioService_.getPlaylist();
			if ( servicePlaylist != null )
			{
				// Service already has a playlist. Is it the same or not?
				Playlist.prepare();
			
				// An equal playlist keeps its current index, so the position search below is
				// skipped.
				if ( !servicePlaylist.isEqualTo( playlist_ ) )
				{
					if ( !servicePlaylist.isSamePlaylist( newPlaylist ) )
					{
						return;
					}

					// Where is the service currently?
					int current = servicePlaylist.getCurrentIndex();
					// The service's index is used as is only when the item at that index is the
					// service's current item; for example index 3 holding the playing track is set
					// on the new playlist as 3.
					if ( current == -1 || !AudioItem.areSame( servicePlaylist.getItem( current ), audioService_.getCurrentItem() ) )
					{
						// Couldn't find the current item by index, so look it up in the new playlist.
						AudioItem item = audioService_.getCurrentItem();
						if ( item != null )
						{
							// Otherwise the playing item is looked up in the new list, first as an
							// item and then by uri; -1 means it was not found and no index is set.
							current = newPlaylist.indexOf( item );
							if ( current == -1 )
							{
								current = newPlaylist.indexOfUri( item.uri );
							}
						}
						else
						{
							current = -1;
						}
					}
					
					if ( newPlaylist.isValidIndex( current ) )
					{
						newPlaylist.setCurrentIndex( current );
					}
				}

				// The playback state is copied even when the index was left unchanged, so rows
				// show the service's state.
				newPlaylist.playbackState = audioService_.getPlaybackState();
			}

			audioService_.setPlaylist( newPlaylist );
			audioService_.startIndex = 0;
		}		
	}
	
	/**
	 * Builds the share text: the title followed by album, artist and year in parentheses with
	 * missing parts left out, plus the uri when the item is shareable, all wrapped in the
	 * listening_to string. For title "Song", artist "A" and year "1999" with no album the inner
	 * text is "Song (A, 1999)". An untitled item gives only its uri.
	 */
	private String describeItem( AudioItem audioItem )
	{
		String trackDescription = "";
		if ( audioItem != null )
		{
			if ( audioItem.title == null || audioItem.title.length() == 0 )
			{
				if ( audioItem.uri != null && audioItem.uri.length() > 0 )
				{
					trackDescription = audioItem.uri;
				}
			}
			else
			{
				trackDescription = audioItem.title;
				
				final String album = audioItem.album;
				final String artist = audioItem.artist;
				final String year = audioItem.year;
				final boolean gotAlbum = album != null && album.length() > 0;
				final boolean gotArtist = artist != null && artist.length() > 0;
				final boolean gotYear = year != null && year.length() > 0;
				
				if ( gotAlbum || gotArtist || gotYear )
				{
					trackDescription += " (";
					
					if ( gotAlbum )
					{
						trackDescription += album;
						
						if ( gotArtist )
						{
							trackDescription += ", " + artist;
						}
						
						if ( gotYear )
						{
							trackDescription += ", " + year;
						}
					}
					else if ( gotArtist )
					{
						trackDescription += artist;
						
						if ( gotYear )
						{
							trackDescription += ", " + year;
						}
					}
					else if ( gotYear )
					{
						trackDescription += year;
					}
					
					trackDescription += ")";
				}
				
				if ( audioItem.isShareable() )
				{
					if ( trackDescription.length() > 0 )
					{
						trackDescription += " ";
					}
					
					trackDescription += audioItem.uri;
				}
			}
		}
		
		return getString( R.string.listening_to, trackDescription );
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
			}
			else if ( "com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR".equals( action ) )
			{
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.bralara.lagu.malaysia.lengkap.Audio437447.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Worked out before playlist_ is replaced, because it compares the service's list
				// with the old playlist: true when the service has no list or is playing this one.
				boolean updateService = false;
				if ( audioService_ != null )
				{
					updateService = audioService_.getPlaylist() == null || audioService_.getPlaylist().isSamePlaylist( playlist_ );
				}
				
				// Save the repeat and shuffle states because the new playlist would otherwise overwrite what the user has set.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// The loaded playlist travels through the manager's static slot, not through the
				// broadcast intent.
				Playlist newPlaylist = Audio437447_PlaylistManager.getLoadedPlaylist();
				if ( newPlaylist != null )
				{
					// The user's repeat and shuffle choices read above are written over whatever
					// the loaded file held.
					playlist_ = newPlaylist;
					playlist_.repeatMode = repeatMode;
					playlist_.shuffleMode = shuffleMode;
					
					syncPlaylist( playlist_ );
					refreshList();
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );
					
					// The merged result, with the user's modes, is written back through the
					// manager.
					savePlaylist();
					
					// A service that had no list or was playing the old list gets the new one
					// directly, even where syncPlaylist returned early.
					if ( updateService )
					{
						audioService_.setPlaylist( playlist_ );
						audioService_.startIndex = 0;
					}

					refreshPlaybackState();
					
					if ( audioService_ != null && isPlayingThisPlaylist() && audioService_.getPlaybackState() == AudioService.PlaybackState.Paused )
					{
						if ( blinker_ != null )
						{
							blinker_.start();
						}
					}
				}
			}
			else if ( "com.bralara.lagu.malaysia.lengkap.Audio437447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// With no saved playlist the list is expanded from the resource arrays, which
				// broadcasts PLAYLIST_EXPANDED when done.
				expandPlaylist();
			}
			else if ( "com.bralara.lagu.malaysia.lengkap.Audio437447.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				boolean updateService = false;
				if ( audioService_ != null )
				{
					updateService = audioService_.getPlaylist() == null || audioService_.getPlaylist().isSamePlaylist( playlist_ );
				}
				
				// Save the repeat and shuffle states because the new playlist would otherwise overwrite what the user has set.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio437447_PlaylistManager.getLoadedPlaylist();
				if ( newPlaylist != null )
				{
					playlist_ = newPlaylist;
					playlist_.repeatMode = repeatMode;
					playlist_.shuffleMode = shuffleMode;
					
					syncPlaylist( playlist_ );
					refreshList();
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );
					
					// Only reset the service's playlist when it is playing this playlist.
					if ( updateService )
					{
						audioService_.setPlaylist( playlist_ );
						audioService_.startIndex = 0;
					}
				}

				hideRefreshProgress();
			}
			else if ( "com.bralara.lagu.malaysia.lengkap.Audio437447.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
			}
			else if ( "com.bralara.lagu.malaysia.lengkap.Audio437447.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				String statusText = intent.getStringExtra( "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.STATUS" );
				if ( statusText != null )
				{
					// valueOf throws for a name that is not a PlaylistStatus constant; only a
					// failed expansion has an effect, stopping the spinner that expandPlaylist
					// started.
					PlaylistStatus status = PlaylistStatus.valueOf( statusText );
					switch ( status )
					{
						case ERROR_LOADING:
						{
							break;
						}
						
						case ERROR_SAVING:
						{
							break;
						}
						
						case ERROR_EXPANDING:
						{
							hideRefreshProgress();
							break;
						}
						
						default: 
						{
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}
	
	/**
	 * Background pass that reconciles the cache service's records with the files on disk and with
	 * the player's state, returning whether any record changed so onPostExecute can redraw the
	 * list. The activity field must be set before execute because doInBackground reads it at once.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio437447 activity;

		@Override
		protected Object doInBackground( Object... params )
		{
			boolean listUpdated = false;
			
			Playlist playlist = activity.playlist_;
			AudioCacheService cacheService = activity.cacheService_;
			if ( playlist != null && cacheService != null )
			{
				// Both cache settings are read once per run and apply to every row.
				boolean enabled = CachePreferences.isCacheEnabled();
				boolean queueDownloads = CachePreferences.isAutoDownloadEnabled();
				
				if ( activity.audioService_ != null )
				{
					boolean onCurrentPlaylist = playlist.isSamePlaylist( activity.audioService_.getPlaylist() );
					// When another playlist is playing, AudioItem.empty() is compared instead of
					// the service's current item.
					AudioItem currentItem = onCurrentPlaylist ? activity.audioService_.getCurrentItem() : AudioItem.empty();
					
					int size = playlist.size();
					for ( int i = 0; i < size && !isCancelled(); i++ )
					{
						AudioItem audioItem = playlist.getItem( i );
						if ( audioItem != null )
						{
							String itemUri = audioItem.uri;
							
							// Correct this item's cache status if the cached file has been deleted or if
							// downloads are queued and this item is queued.
							boolean current = audioItem.isSameAs( currentItem );
							if ( cacheService.hasItem( itemUri ) )
							{
								CacheItem cacheItem = cacheService.getCacheItem( itemUri );
								// A row flagged as downloaded has its flag cleared when caching is
								// off or its file is gone.
								if ( cacheItem.downloaded )
								{
									// Partially-downloaded item. Reset it if caching is off or its file isn't there.
									if ( !(enabled && activity.cachedFileExists( cacheItem.fileName )) )
									{
										cacheService.setItemFlag( itemUri, false );
										
										listUpdated = true;
									}
								}
								else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									// Fully-downloaded item. Check if the file actually exists and caching is enabled.
									if ( enabled && activity.cachedFileExists( cacheItem.fileName ) )
									{
										cacheService.setItemFlag( itemUri, true );
									}
									else
									{
										cacheService.setItemStatus( itemUri, CacheItem.CacheState.NONE );
									}
									
									listUpdated = true;
								}
								
								CacheItem.CacheState state = cacheItem.state;
								// Queued rows restart downloading only while auto-download is
								// enabled, and never for uncacheable items or live streams.
								if ( queueDownloads && state == CacheItem.CacheState.QUEUED )
								{
									// Queued items must be remote files, not streams.
									if ( audioItem.isCacheable() && !audioItem.type.isLiveStream() )
									{
										cacheService.download( audioItem.uri );
									}
								}
								else if
								(
									(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
									(!onCurrentPlaylist || !current)
								)
								{
									// Item is no longer being played.
									cacheService.setItemStatus( itemUri, CacheItem.CacheState.STOPPED );
									
									listUpdated = true;
								}
							}
							
							// For the currently-playing item, take the state from the playback service.
							if ( onCurrentPlaylist && current )
							{
								CacheItem.CacheState newState;
								
								if ( activity.audioService_.isPlaying() )
								{
									if ( activity.audioService_.isStreaming() )
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else if ( activity.audioService_.isPaused() )
								{
									newState = CacheItem.CacheState.PAUSED;
								}
								else
								{
									continue;
								}
								
								cacheService.setItemStatus( itemUri, newState );
								
								listUpdated = true;
							}
						}
					}
				}
				else
				{
					// Audio service is not available, so just correct broken cached states.
					int size = playlist.size();
					for ( int i = 0; i < size && !isCancelled(); i++ )
					{
						AudioItem audioItem = playlist.getItem( i );
						if ( audioItem != null )
						{
							String itemUri = audioItem.uri;
							
							if ( cacheService.hasItem( itemUri ) )
							{
								CacheItem cacheItem = cacheService.getCacheItem( itemUri );
								if ( cacheItem.downloaded )
								{
									if ( !(enabled && activity.cachedFileExists( cacheItem.fileName )) )
									{
										cacheService.setItemFlag( itemUri, false );
										
										listUpdated = true;
									}
								}
								else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									if ( enabled && activity.cachedFileExists( cacheItem.fileName ) )
									{
										cacheService.setItemFlag( itemUri, true );
									}
									else
									{
										cacheService.setItemStatus( itemUri, CacheItem.CacheState.NONE );
									}
									
									listUpdated = true;
								}
							}
						}
					}
				}
			}
			
			return Boolean.valueOf( listUpdated );
		}
		
		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute( Object result )
		{
			Boolean listUpdated = (Boolean) result;
			// A cancelled run or an unchanged list does nothing; otherwise the whole list is
			// redrawn since any row may have changed.
			if ( !isCancelled() && listUpdated && activity.recyclerView_ != null )
			{
				RecyclerView.Adapter adapter = activity.recyclerView_.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise the cache
	 * service resolves the name to a path that is checked on disk.
	 */
	private boolean cachedFileExists( String path )
	{
		return cacheService_ != null && path != null && path.length() > 0 && new File( cacheService_.getCachePath( path ) ).exists();
	}

	/**
	 * Records the request, then sets the sound at once when storage writing is already granted and
	 * clears the pending pair. Otherwise it asks for the permission, after an explanation dialog
	 * when the system says one should be shown; the answer arrives in onRequestPermissionsResult,
	 * which reads the pending pair.
	 */
	private void requestStoragePermission( int requestCode, int contextMenuId )
	{
		pendingRequestCode_ = requestCode;
		pendingRingtoneType_ = contextMenuId;
		
		int permissionState = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
		if ( permissionState != PackageManager.PERMISSION_GRANTED )
		{
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						// The same listener serves both dialog buttons, so the button code tells
						// OK from Cancel; anything but OK drops the pending request.
						switch ( which )
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRequestCode_ = -1;
								pendingRingtoneType_ = -1;
								break;
							}

							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions
								(
									Audio437447.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode_
								);
								
								break;
							}

							default:
							{
								pendingRequestCode_ = -1;
								pendingRingtoneType_ = -1;
								break;
							}
						}
					}
				};
				
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						pendingRequestCode_ = -1;
						pendingRingtoneType_ = -1;
					}
				};
				
				showConfirmDialog
				( 
					getString( R.string.file_save_permission_request ),
					confirmListener,
					cancelListener
				);
			}
			else
			{
				// The pending pair stays set so onRequestPermissionsResult can finish the request.
				ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
			}
		}
		else
		{
			// Request codes 1, 2 and 3 map to the ringtone, notification and alarm types;
			// contextMenuId is the playlist position.
			switch ( requestCode )
			{
				case 1:
					setAsSound( contextMenuId, RingtoneManager.TYPE_RINGTONE );
					break;
					
				case 2:
					setAsSound( contextMenuId, RingtoneManager.TYPE_NOTIFICATION );
					break;
					
				case 3:
					setAsSound( contextMenuId, RingtoneManager.TYPE_ALARM );
					break;
					
				default:
					break;
			}
			
			pendingRequestCode_ = -1;
			pendingRingtoneType_ = -1;
		}
	}
	
	/**
	 * Looks the view up on first use and keeps it, skipping the update when the layout has no such
	 * view.
	 */
	private void setTotalTime( String text )
	{
		if ( totalTimeView_ == null )
		{
			totalTimeView_ = (TextView) findViewById( R.id.time_total );
		}
		
		if ( totalTimeView_ != null )
		{
			totalTimeView_.setText( text );
		}
	}
	
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none; consumed once by
	 * refreshList or onServiceConnected.
	 */
	private int autoPlayTrack_ = -1;
	
	/**
	 * Both buttons report to the same listener; dismissing with back or outside the dialog goes to
	 * cancelListener instead.
	 */
	private void showConfirmDialog
	(
		String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener
	)
	{
		new AlertDialog.Builder( this )
			.setMessage( message )
			.setPositiveButton( android.R.string.ok, listener )
			.setNegativeButton( android.R.string.cancel, listener )
			.setOnCancelListener( cancelListener )
			.create().show();
	}	
	
	/**
	 * Seeds the manager's static slot with an empty playlist carrying the storage key, expand
	 * mode, the user's modes and this class's name as id, then asks the manager to fill it from
	 * the resource arrays and save the result. The answer arrives as PLAYLIST_EXPANDED or an ERROR
	 * broadcast.
	 */
	private void expandPlaylist()
	{
		String url = "Audio437447/playlist_862328_245788_437447";
		
		Intent msg = new Intent
		(
			"com.bralara.lagu.malaysia.lengkap.Audio437447.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio437447_PlaylistManager.class
		);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		expander.storageKey = url;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();

		// The slot is filled before the service is started so the manager finds the seeded
		// playlist.
		Audio437447_PlaylistManager.setLoadedPlaylist( expander.build() );
		
		msg.putExtra( "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio437447_track_files );
		msg.putExtra( "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio437447_track_titles );
		msg.putExtra( "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio437447_track_descriptions );
		msg.putExtra( "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio437447_track_types );
		msg.putExtra( "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437447_playlist.json" );
		msg.putExtra( "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( msg );

		// Expanding the playlist takes a noticeable amount of time so let the user know something is happening.
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, restores the scroll
	 * position saved by savePlaylistState, and consumes any autoplay request.
	 */
	private void refreshList()
	{
		if ( recyclerView_ == null )
		{
			return;
		}
		
		if ( recyclerView_.getAdapter() == null )
		{
			recyclerView_.setAdapter
			( 
				new PlaylistAdapter
				(
					this,
					this,
					this,
					playlist_,
					R.layout.audio_list_row_audio437447
				)
			);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView_.getAdapter();
			if ( adapter != null )
			{
				adapter.setPlaylist( playlist_ );
			}
		}
		
		// getPreferences is this activity's own store, separate from the named file that holds the
		// playback modes.
		SharedPreferences settings = getPreferences( Context.MODE_PRIVATE );
		if ( settings != null )
		{
			int pos = settings.getInt( "listIndex", 0 );
			if ( layoutManager_ != null )
			{
				layoutManager_.scrollToPosition( pos );
			}
		}

		if ( playlist_ != null && audioService_ != null )
		{
			if ( autoPlayTrack_ >= 0 )
			{				
				boolean differentPlaylist = !playlist_.isSamePlaylist( audioService_.getPlaylist() );
				// A pending start plays only when the service is stopped, or paused on another
				// playlist, so a track already playing or paused here is not restarted; the
				// request is cleared either way.
				if ( audioService_.isStopped() || (audioService_.isPaused() && differentPlaylist) )
				{
					playTrack( autoPlayTrack_ );
				}
				
				autoPlayTrack_ = -1;
				autoPlay_ = false;
			}
			else if ( autoPlay_ )
			{
				boolean differentPlaylist = !playlist_.isSamePlaylist( audioService_.getPlaylist() );
				if ( audioService_.isStopped() || (audioService_.isPaused() && differentPlaylist) )
				{
					playTrack( 0 );
				}
				
				autoPlay_ = false;
			}
		}
	}

	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the per-activity
	 * store used for the list position.
	 */
	private SharedPreferences preferences()
	{
		return getSharedPreferences( "com.bralara.lagu.malaysia.lengkap.AudioActivity", Context.MODE_PRIVATE );
	}
	
	private static String eventName()
	{
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Reads the stored mode with OFF as the default; valueOf throws for a stored name that is not
	 * a RepeatMode constant. The playlist, the service and finally OFF are consulted only if no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		
		SharedPreferences settings = preferences();
		if ( settings != null )
		{
			mode = Playlist.RepeatMode.valueOf( settings.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
		}
		
		if ( mode == null )
		{
			if ( playlist_ != null )
			{
				mode = playlist_.repeatMode;
			}
			else if ( audioService_ != null )
			{
				mode = audioService_.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences settings = preferences();
		if ( settings != null )
		{
			mode = Playlist.ShuffleMode.valueOf( settings.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );
		}

		if ( mode == null )
		{
			if ( playlist_ != null )
			{
				mode = playlist_.shuffleMode;
			}
			else if ( audioService_ != null )
			{
				mode = audioService_.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	/**
	 * SHUFFLE keeps the current drawable and tints it with the primary colour; every other mode
	 * restores the shuffle drawable with the secondary tint.
	 */
	private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode )
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById( R.id.indicator_shuffle );
		if ( shuffleIndicator != null )
		{
			switch ( shuffleMode )
			{
				case SEQUENTIAL:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter( secondaryColor_, PorterDuff.Mode.SRC_IN );
					break;
				}
				
				case SHUFFLE:
				{
					shuffleIndicator.setColorFilter( primaryColor_, PorterDuff.Mode.SRC_IN );
					break;
				}
				
				default:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter( secondaryColor_, PorterDuff.Mode.SRC_IN );
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist, reshuffling it for SHUFFLE, and to the
	 * service's playlist, then redraws the indicator, stores the mode and shows the message if
	 * any.
	 */
	private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String toastMessage )
	{
		if ( playlist_ != null )
		{
			playlist_.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
			{
				playlist_.shuffle();
			}
		}
		
		Playlist playlist = null;
		if ( audioService_ != null )
		{
			playlist = audioService_.getPlaylist();
		}
		
		if ( playlist != null )
		{
			playlist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
			{
				// The service's list is shuffled only when its order differs from playlist_, so a
				// list shared with the activity or already in the same order is not shuffled
				// twice; with no playlist_ it is always shuffled.
				if ( playlist_ != null ? !playlist.hasSameOrder( playlist_ ) : true )
				{
					playlist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator( shuffleMode );
		
		SharedPreferences settings = preferences();
		if ( settings != null )
		{
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				// commit writes synchronously, so the mode is stored before a following
				// getShuffleMode reads it.
				editor.commit();
			}
		}
		
		if
		( 
			toastMessage != null &&  
			toastMessage.length() > 0
		)
		{
			showToast( toastMessage );
		}		
	}
	
	/**
	 * OFF and unknown modes use the plain repeat drawable with the secondary tint; ONE_TRACK shows
	 * the single-repeat drawable and ALL_TRACKS the plain one, both with the primary tint.
	 */
	private void updateRepeatIndicator( Playlist.RepeatMode repeatMode )
	{
		ImageView repeatIndicator = (ImageView)findViewById( R.id.indicator_repeat );
		if ( repeatIndicator != null )
		{
			switch ( repeatMode )
			{
				case OFF:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter( secondaryColor_, PorterDuff.Mode.SRC_IN );
					break;
				}
				
				case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter( primaryColor_, PorterDuff.Mode.SRC_IN );
					break;
				}
				
				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter( primaryColor_, PorterDuff.Mode.SRC_IN );
					break;
				}
				
				default:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter( secondaryColor_, PorterDuff.Mode.SRC_IN );
					break;
				}
			}
		}		
	}

	/**
	 * Sets the mode on the service through its setter and on the activity's playlist, redraws the
	 * indicator, stores the mode with commit and shows the message if any.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String toastMessage )
	{
		if ( audioService_ != null )
		{
			audioService_.setRepeatMode( repeatMode );
		}
		
		if ( playlist_ != null )
		{
			playlist_.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator( repeatMode );
		
		SharedPreferences settings = preferences();
		if ( settings != null )
		{
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}
		
		if
		( 
			toastMessage != null &&  
			toastMessage.length() > 0
		)
		{
			showToast( toastMessage );
		}		
	}
	
	private void setCurrentTime( String text )
	{
		if ( currentTimeView_ == null )
		{
			currentTimeView_ = (TextView) findViewById( R.id.time_current );
		}
		
		if ( currentTimeView_ != null )
		{
			currentTimeView_.setText( text );
		}
	}
	
	/**
	 * Stores the first fully visible row, using 0 when none is fully visible (-1), along with the
	 * playlist's playback state and current index, in the activity's own preferences.
	 */
	private void savePlaylistState()
	{
		if ( layoutManager_ != null )
		{
			int itemIndex = layoutManager_.findFirstCompletelyVisibleItemPosition();
			if ( itemIndex == -1 )
			{
				itemIndex = 0;
			}

			SharedPreferences settings = getPreferences( Context.MODE_PRIVATE );
			if ( settings != null )
			{
				SharedPreferences.Editor editor = settings.edit();
				if ( editor != null )
				{
					editor.putInt( "listIndex", itemIndex );

					if ( playlist_ != null )
					{
						editor.putString( "playerState", playlist_.playbackState.name() );
						editor.putInt( "currentTrack", playlist_.getCurrentIndex() );
					}
	
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * True only when both exist and the service holds this same playlist; many actions and every
	 * service broadcast are gated on it.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService_ != null && playlist_ != null && playlist_.isSamePlaylist( audioService_.getPlaylist() );
	}
	
	/**
	 * Marks the index as current, hands the service this playlist and starts the track through a
	 * play intent. Requires onCreate to have set recyclerView_, and the adapter must hold the item
	 * at that index.
	 */
	private void playTrack( int itemIndex )
	{
		if ( playlist_ != null )
		{
			playlist_.setCurrentIndex( itemIndex );
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView_.getAdapter();
		AudioItem audioItem = null;
		if ( adapter != null )
		{
			audioItem = (AudioItem) adapter.getItem( itemIndex );
		}
		
		if ( audioItem != null && audioService_ != null )
		{
			audioService_.setPlaylist( playlist_ );
			audioService_.startIndex = 0;
			audioService_.setAutoPlay( false );

			Intent msg = new Intent( audioService_.getPlayAction(), null, this, audioService_.getClass() );
			msg.putExtra( "com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", itemIndex );
			startService( msg );
			
			// Dropping the cached title view makes refreshPlaybackState take the new track's
			// now-playing text, since it replaces the title when that view is null.
			trackTitleView_ = null;

			// An unbound service is bound with the same intent and onServiceConnected refreshes
			// the controls; a bound one is refreshed now.
			if ( !serviceBound_ )
			{
				serviceStarted_ = true;
				this.bindService( msg, playbackConnection_, Context.BIND_AUTO_CREATE );
			}
			else
			{
				refreshPlaybackState();
			}
		}
	}
	
	private void setTrackTitle( String text )
	{
		statusText_ = text;
		
		if ( trackTitleView_ == null )
		{
			trackTitleView_ = (TextView) findViewById( R.id.track_title );
		}
		
		if ( trackTitleView_ != null )
		{
			trackTitleView_.setText( text );
		}
	}
	
	/**
	 * Views looked up lazily and cached; onStop drops seekBar_ and trackTitleView_ so the next
	 * start finds them again.
	 */
	private SeekBar seekBar_;
	private TextView currentTimeView_;
	private TextView totalTimeView_;
	private TextView trackTitleView_;
	private ImageButton playButton_;
	private ImageButton pauseButton_;

	/**
	 * Exactly one of play and pause is shown; pause only when the service is playing and holds
	 * this playlist.
	 */
	private void updatePlayPauseButtons( boolean playing )
	{
		playing = playing && isPlayingThisPlaylist();
		if ( playButton_ == null )
		{
			playButton_ = (ImageButton) findViewById( R.id.play );
		}
		
		if ( playButton_ != null )
		{
			if ( playing )
			{
				playButton_.setVisibility( View.GONE );
			}
			else
			{
				playButton_.setVisibility( View.VISIBLE );
			}
		}
		
		if ( pauseButton_ == null )
		{
			pauseButton_ = (ImageButton) findViewById( R.id.pause );
		}
		
		if ( pauseButton_ != null )
		{
			if ( playing )
			{
				pauseButton_.setVisibility( View.VISIBLE );
			}
			else
			{
				pauseButton_.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * Updates the seek bar and current time once a second, reposting itself only while the service
	 * is playing, so it stops on its own after a pause or stop; a position of -1 shows "0:00".
	 */
	private Runnable progressUpdater_ = new Runnable()
	{
		@Override
		public void run()
		{
			if ( audioService_ == null )
			{
				return;
			}
			
			if ( seekBar_ == null )
			{
				return;
			}
			
			int seekPos = audioService_.getPosition();
			if ( seekPos != -1 )
			{
				seekBar_.setProgress( seekPos );
				setCurrentTime( TimeFormatter.format( seekPos ) );
			}
			else
			{
				seekBar_.setProgress( seekPos );
				setCurrentTime( "0:00" );
			}

			if ( audioService_.isPlaying() )
			{
				seekBar_.postDelayed( progressUpdater_, 1000 );
			}
		}		
	};
	
	
	/**
	 * Does nothing until the current time view has been looked up; otherwise stops the timer and
	 * leaves the time visible even if it stopped in the hidden phase.
	 */
	private void stopBlink()
	{
		if ( blinker_ != null && currentTimeView_ != null )
		{
			blinker_.stop();
			currentTimeView_.setVisibility( View.VISIBLE );
		}
	}
	
	/**
	 * Puts playlist_ in the manager's static slot and asks the manager to write it to the playlist
	 * JSON file; the slot is filled first so the service finds it.
	 */
	private void savePlaylist()
	{
		Intent msg = new Intent
		(
			"com.bralara.lagu.malaysia.lengkap.Audio437447.PlaylistManager.action.SAVE",
			null,
			this,
			Audio437447_PlaylistManager.class
		);
		
		msg.putExtra( "com.bralara.lagu.malaysia.lengkap.PlaylistManager.extra.FILENAME", "Audio437447_playlist.json" );
		Audio437447_PlaylistManager.setLoadedPlaylist( playlist_ );
		startService(msg);		
	}
	
	/**
	 * Each tick flips the current time between visible and invisible; started for a paused track
	 * and stopped through stopBlink or onDestroy.
	 */
	private BlinkTimer blinker_ = new BlinkTimer( new Runnable()
	{
		@Override
		public void run()
		{
			if ( currentTimeView_ != null )
			{
				if ( blinkVisible_ )
				{
					currentTimeView_.setVisibility( View.VISIBLE );
				}
				else
				{
					currentTimeView_.setVisibility( View.INVISIBLE );
				}
				
				blinkVisible_ = !blinkVisible_;
			}
		}
	});
	
	private boolean blinkVisible_ = false;

	/**
	 * Created on the main thread with the activity, so callbacks from the info tasks post their
	 * dialog changes through it to that thread.
	 */
	private final Handler handler_ = new Handler();

	@Override
	public void onClick( View view )
	{
		if ( view != null )
		{
	        int id = view.getId();
			// Play gives the service this playlist and starts its current index, or 0 without a
			// playlist.
			if ( id == R.id.play )
			{
				if ( audioService_ != null )
				{
					audioService_.setPlaylist( playlist_ );
					audioService_.startIndex = 0;
					
					Intent msg = new Intent( audioService_.getPlayAction(), null, this, audioService_.getClass() );
					msg.putExtra
					( 
						"com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", 
						playlist_ != null ? playlist_.getCurrentIndex() : 0
					);
					msg.putExtra
					( 
						"com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE",
						0
					);
					startService(msg);

					eventName();
					getActivityTitleForAnalytics();
				}
			}
			else if ( id == R.id.pause )
			{
				if ( audioService_ != null )
				{
					Intent msg = new Intent( audioService_.getPauseAction(), null, this, audioService_.getClass() );
					startService(msg);
				}
			}
			else if ( id == R.id.stop )
			{
				if ( audioService_ != null )
				{
					Intent msg = new Intent( audioService_.getStopAction(), null, this, audioService_.getClass() );
					startService(msg);
				}
			}
			else if ( id == R.id.prev )
			{
				// With the service on this playlist the step is sent to it; otherwise only the
				// highlighted position in the activity's playlist moves and nothing plays.
				if ( this.isPlayingThisPlaylist() )
				{
					Intent msg = new Intent ( audioService_.getPrevAction(), null, this, audioService_.getClass() );
					startService(msg);
				}
				else if ( playlist_ != null )
				{
					playlist_.previous();
					RecyclerView.Adapter adapter = recyclerView_.getAdapter();
					if ( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
			else if ( id == R.id.next )
			{
				if ( this.isPlayingThisPlaylist() )
				{
					Intent msg = new Intent ( audioService_.getNextAction(), null, this, audioService_.getClass() );
					startService(msg);
				}
				else if ( playlist_ != null )
				{
					playlist_.advance( Playlist.AdvanceReason.MANUAL );
					RecyclerView.Adapter adapter = recyclerView_.getAdapter();
					if ( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
			else if ( id == R.id.indicator_shuffle )
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
				Playlist.ShuffleMode mode = getShuffleMode();
				if ( mode == Playlist.ShuffleMode.SEQUENTIAL )
				{
					setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				}
				else
				{
					setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off) );
				}
			}
			else if ( id == R.id.indicator_repeat )
			{
				Playlist.RepeatMode mode = getRepeatMode();
				
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step.
				switch ( mode )
				{
					case OFF:
					{
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
						break;
					}
					
					case ONE_TRACK:
					{
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
						break;
					}
					
					case ALL_TRACKS:
					{
						setRepeatMode( Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off) );
						break;
					}
					
					default:
					{
						break;
					}
				}
			}
		}
	}

	@Override
	public void onItemClick( int itemIndex )
	{
		if ( itemIndex < 0 )
		{
			return;
		}

		playTrack( itemIndex );
		
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id carries the playlist index, which
	 * onContextItemSelected decodes; the ringtone entry appears only on devices with a phone.
	 */
	@Override
	public void onCreateItemContextMenu( ContextMenu menu, int itemIndex )
	{
		if ( playlist_ != null && playlist_.isValidIndex( itemIndex ) )
		{
			AudioItem audioItem = playlist_.getItem( itemIndex );
			if ( audioItem != null )
			{
				menu.setHeaderTitle( audioItem.title );

				menu.add( 6, itemIndex, 0, R.string.audio_context_menu_track_info );
			}
			else
			{
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}
			
			if ( ringtoneMenuEnabled_ && isPhoneAvailable() )
			{
				menu.add( 1, itemIndex, 0, R.string.audio_context_menu_ringtone );
			}
			
			if ( notificationMenuEnabled_ )
			{
				menu.add( 2, itemIndex, 0, R.string.audio_context_menu_notification_sound );
			}
			
			if ( alarmMenuEnabled_ )
			{
				menu.add( 3, itemIndex, 0, R.string.audio_context_menu_alarm_sound );
			}
			
			if ( shareMenuEnabled_ )
			{
				menu.add( 4, itemIndex, 0, R.string.audio_context_menu_share );
			}
		}
	}

	/**
	 * Re-finds the seek bar and, unless the service plays this playlist, resets the controls to an
	 * idle "no track" state. Otherwise it sets the bar's range and position from the service,
	 * updates the times, starts the once-a-second updater while playing, installs a seek listener
	 * and redraws the play and pause buttons.
	 */
	private void refreshPlaybackState()
	{
		seekBar_ = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar_ != null )
		{
			if ( audioService_ == null || !isPlayingThisPlaylist() )
			{
				seekBar_.setEnabled( false );
				seekBar_.setProgress( 0 );
				updatePlayPauseButtons(false);

				setCurrentTime( "0:00" );
				setTotalTime( "0:00" );
				setTrackTitle( getString( R.string.no_track ) );
				
				stopBlink();
				
				RecyclerView.Adapter adapter = recyclerView_.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				seekBar_.setEnabled( true );
				
				if ( audioService_.hasTrack() )
				{
					seekBar_.setMax( audioService_.getDuration() );
					
					// The title is taken from the service only when no title view is cached yet or
					// nothing but no_track is shown, so an error text set by a broadcast is kept.
					if (trackTitleView_ == null || statusText_ == null || statusText_.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService_.getNowPlayingText());
					}
					
					int seekPos = audioService_.getPosition();
					if ( seekPos != -1 )
					{
						seekBar_.setProgress( seekPos );
						setCurrentTime( TimeFormatter.format( seekPos ) );
					}
					else
					{
						seekBar_.setProgress( 0 );
						setCurrentTime( "0:00" );
					}
	
					int duration = audioService_.getDuration();
					if ( duration != -1 )
					{
						setTotalTime( TimeFormatter.format( duration ) );
					}
					else
					{
						setTotalTime( "0:00" );
					}
					
					if ( audioService_.isPlaying() )
					{
						seekBar_.postDelayed( progressUpdater_, 1000 );
					}

				}
				else
				{
					seekBar_.setProgress(0);
				}
				
				seekBar_.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged( SeekBar seekBar, int progress, boolean byUser )
					{
						// Only user drags seek, and only while the service holds this playlist;
						// the time label follows the drag either way.
						if ( byUser && audioService_ != null )
						{
							if ( isPlayingThisPlaylist() )
							{
								audioService_.seekTo( progress );
							}
							
							setCurrentTime( TimeFormatter.format( progress ) );
						}
					}

					@Override
					public void onStartTrackingTouch( SeekBar seekBar )
					{
					}

					@Override
					public void onStopTrackingTouch( SeekBar seekBar )
					{
					}
				});
				
				updatePlayPauseButtons( audioService_.isPlaying() );
			}
		}
	}

	/**
	 * The item id is the playlist position and the group id picks the action; unknown groups and a
	 * position of -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		int position = item.getItemId();
    	
        if ( position != -1 )
        {
        	boolean processed = true;
        	
        	int groupId = item.getGroupId();
		    switch ( groupId )
	        {
		    	case 6:
		    	{
		    		// Track Info
					if ( playlist_ != null )
					{
						AudioItem audioItem = playlist_.getItem( position );
						if ( audioItem != null )
						{
							audioItem.type.isLiveStream();
							pendingItem_ = audioItem;
							
							// Dialog 3 is the progress dialog; preparing it starts the info fetch
							// for pendingItem_.
							showDialog( 3 );
						}
					}
					break;
				}
	
		    	case 1:
		    	{
		            if ( ringtoneMenuEnabled_ )
		            {
		            	// Set as Ringtone
						if ( canWriteSettings() )
						{
							requestStoragePermission( 1, position );
						}
						else
						{
							requestSettingsPermission( 1, position );
						}
					}
					break;
				}
				
		        case 2:
		        {
		        	if ( notificationMenuEnabled_ )
		        	{
						// Set as Notification Sound
						if ( canWriteSettings() )
						{
							requestStoragePermission( 2, position );
						}
						else
						{
							requestSettingsPermission( 2, position );
						}
					}
		            break;
		        }
		        
		        case 3:
		        {
			        if ( alarmMenuEnabled_ )
			        {
		            	// Set as Alarm Sound
						if ( canWriteSettings() )
						{
							requestStoragePermission( 3, position );
						}
						else
						{
							requestSettingsPermission( 3, position );
						}
		            }
		            break;
		        }
		        
		        case 4:
		    	{
		    		if ( shareMenuEnabled_ )
		    		{
		        		Intent intent = null;
			        	
		        		if ( playlist_ != null )
		        		{
							AudioItem audioItem = playlist_.getItem( position );
							if ( audioItem != null )
							{
								String trackDescription = describeItem( audioItem );
								// An empty description falls back to a listening_to text with the
								// application name.
								if ( trackDescription.length() == 0 )
								{
									String appName = AppNameResolver.getAppName( this, appNameId_ );
									trackDescription = getString( R.string.listening_to, appName );
								}
				
								intent = new Intent( Intent.ACTION_SEND );
								intent.setType( "text/plain" );
								intent.putExtra( Intent.EXTRA_TEXT, trackDescription );
							}
					        else
					        {
					        	Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
					        }
						}
				        else
				        {
				        	Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				        }
				        
				        if ( intent != null )
				        {
				    		this.startActivity( intent );
				        }
		    		}
		    		
			        break;
		    	}
	    	
				// Downloads the track into the cache and plays it when done: a play intent for
				// AudioService with the index, playlist id, manager prefix and a pending load
				// intent is wrapped in a PendingIntent that the download fires.
				case 11:
				{
					// Add to download cache and play
					if ( playlist_ != null )
					{
						AudioItem audioItem = playlist_.getItem( position );
						if ( audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() )
						{
							// Each PendingIntent gets its own request code from IdGenerator, since
							// PendingIntents whose request code and intent match apart from extras
							// would be merged into one.
							int notificationId = IdGenerator.next();
							
							Playlist playlist = playlist_;
							String title = audioItem.title;
							
							Intent autoPlayIntent = new Intent
							( 
								"com.bralara.lagu.malaysia.lengkap.audio.action.PLAY",
								null,
								this,
								AudioService.class 
							);
							autoPlayIntent.putExtra( "com.bralara.lagu.malaysia.lengkap.extra.TRACK_INDEX", position );
							autoPlayIntent.putExtra( "com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0 );
							if ( playlist != null )
							{
								autoPlayIntent.putExtra( "com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_ID", playlist.id );
							}
							autoPlayIntent.putExtra( "com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio437447_PlaylistManager.getActionPrefix() );
							if ( title != null && !title.isEmpty() )
							{
								autoPlayIntent.putExtra( "com.bralara.lagu.malaysia.lengkap.extra.TITLE", title );
							}
							
							Intent loadIntent = Audio437447_PlaylistManager.createLoadIntent( this, "Audio437447_playlist.json" );
							autoPlayIntent.putExtra( "com.bralara.lagu.malaysia.lengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 ) );
							
							PendingIntent pendingIntent = PendingIntent.getService( this, notificationId, autoPlayIntent, 0 );
							if ( pendingIntent == null )
							{
								Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
								break;
							}

							// A bound cache service is called directly; otherwise the same request
							// goes to it as a DOWNLOAD intent.
							if ( cacheService_ != null )
							{
								cacheService_.download( audioItem.uri, false, true, pendingIntent );
							}
							else
							{
								Intent msg = new Intent
								( 
									"com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class 
								);
								msg.putExtra( "com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", audioItem.uri );
								msg.putExtra( "com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", true );
								msg.putExtra( "com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY_INTENT", pendingIntent );
								startService( msg );
							}

							eventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				
				case 12:
				{
					// Resume download
					if ( playlist_ != null )
					{
						AudioItem audioItem = playlist_.getItem( position );
						if ( audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() )
						{
							String itemPath = audioItem.uri;
	
							if ( cacheService_ != null )
							{
								cacheService_.download( itemPath );
							}
							else
							{
								Intent msg = new Intent
								( 
									"com.bralara.lagu.malaysia.lengkap.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
								);
								msg.putExtra( "com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", itemPath );
								msg.putExtra( "com.bralara.lagu.malaysia.lengkap.extra.AUTOPLAY", false );
								startService( msg );
							}
						}
					}
					break;
				}
				
				case 13:
				{
					// Pause download
					if ( playlist_ != null )
					{
						if ( cacheService_ != null )
						{
							AudioItem audioItem = playlist_.getItem( position );
							if ( audioItem != null )
							{
								String itemPath = audioItem.uri;
								cacheService_.cancelDownload( itemPath );
							}
						}
					}
					break;
				}
				
				case 14:
				case 15:
				{
					// Play from start / Restart track
					playTrack( position );
					eventName();
					getActivityTitleForAnalytics();
					break;
				}
				
				case 16:
				{
					// Pause
					if ( audioService_ != null && playlist_ != null )
					{
						// Pause and stop act only when this row is the service's current item on
						// this playlist.
						boolean isCurrentItem = playlist_.isSamePlaylist( audioService_.getPlaylist() ) && (playlist_.isCurrentIndex(position));
						if ( isCurrentItem )
						{
							audioService_.startIndex = 0;
							audioService_.setAutoPlay( false );
	
							Intent msg = new Intent( audioService_.getPauseAction(), null, this, audioService_.getClass() );
							startService( msg );
						}
					}
					break;
				}
				
				case 17:
				{
					// Stop
					if ( audioService_ != null && playlist_ != null )
					{
						boolean isCurrentItem = playlist_.isSamePlaylist( audioService_.getPlaylist() ) && (playlist_.isCurrentIndex(position));
						if ( isCurrentItem )
						{
							audioService_.startIndex = 0;
							audioService_.setAutoPlay( false );
	
							Intent msg = new Intent( audioService_.getStopAction(), null, this, audioService_.getClass() );
							startService( msg );
						}
					}
					break;
				}
				
				case 18:
				{
					// Drop download
					if ( audioService_ != null && playlist_ != null )
					{
						// The current track is rewound to 0 and its cached progress reset; another
						// row only has its progress reset, which needs the cache service bound.
						boolean isCurrentItem = playlist_.isSamePlaylist( audioService_.getPlaylist() ) && (playlist_.isCurrentIndex(position));
						
						boolean changed = false;
						if ( isCurrentItem )
						{
							audioService_.startIndex = 0;
							audioService_.setAutoPlay( false );
							audioService_.seekTo(0);

							if ( cacheService_ != null )
							{
								cacheService_.setItemProgress( playlist_.getUri(position), 0 );
							}
							changed = true;
						}
						else if ( cacheService_ != null )
						{
							cacheService_.setItemProgress( playlist_.getUri(position), 0 );
							changed = true;
						}
						
						if ( changed )
						{
							RecyclerView.Adapter adapter = recyclerView_.getAdapter();
							if ( adapter != null )
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}				
				
				case 19:
				{
					// Remove from cache
					if ( playlist_ != null )
					{
						AudioItem audioItem = playlist_.getItem( position );
						if ( audioItem != null )
						{
							String itemPath = audioItem.uri;
	
							if ( cacheService_ != null )
							{
								cacheService_.deleteCachedFile( itemPath );
							}
							else
							{
								Intent msg = new Intent
								( 
									"com.bralara.lagu.malaysia.lengkap.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class
								);
								msg.putExtra( "com.bralara.lagu.malaysia.lengkap.extra.FROM_URI", itemPath );
								startService( msg );
							}
						}
					}
					break;
				}
					
		    	default:
		    	{
		    		processed = false;
		    		break;
				}
	        }
        
        	if ( !processed )
        	{
        		return super.onContextItemSelected( item );
        	}
        	else
        	{
        		return true;
        	}
        }
        else
        {
        	return super.onContextItemSelected( item ); 
        }
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio437447_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	private boolean serviceStarted_;
	private boolean cacheBound_;
	
	/**
	 * Defaults to true when there is no TelephonyManager; a phone type of NONE, as on devices
	 * without telephony, gives false.
	 */
	private boolean isPhoneAvailable()
	{
		boolean phoneAvailable = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		if ( telephonyManager != null )
		{
			phoneAvailable = ( telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
		}
		
		return phoneAvailable;
	}

	/**
	 * Before Android 6.0 writing system settings needs no runtime grant, so this is true there.
	 */
	private boolean canWriteSettings()
	{
		boolean settingsWriteable = true;
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			settingsWriteable = Settings.System.canWrite( this);
		}

		return settingsWriteable;
	}

	/**
	 * mediaId is a playlist position. Requires mounted external storage and a valid index; live
	 * streams are refused, and ringtones are refused without a phone. Otherwise SetRingtoneService
	 * receives the item, the playlist folder and the type, and reports back through
	 * SetRingtoneReceiver.
	 */
	private void setAsSound(int mediaId, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			AudioItem audioItem = null;
			if ( playlist_ != null )
			{
				if ( playlist_.isValidIndex( mediaId ) )
				{
					audioItem = playlist_.getItem(mediaId);
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			
			if ( audioItem != null )
			{
				if ( audioItem.type.isLiveStream() )
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				else if ( !isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				else
				{					
					Intent msg = new Intent
					(
						this, 
						SetRingtoneService.class
					);
					msg.putExtra( "com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
					msg.putExtra( "com.bralara.lagu.malaysia.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist_.folder);
					msg.putExtra( "com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService( msg );
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString( R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other value.
	 */
	private String soundTypeName( int ringtoneType )
	{
		int resId = 0;
		
		switch ( ringtoneType )
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resId = R.string.ringtone;
				break;
			}
			
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resId = R.string.notification_sound;
				break;
			}
			
			case RingtoneManager.TYPE_ALARM:
			{
				resId = R.string.alarm_sound;
				break;
			}
			
			default:
			{
				throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
			}
		}
		
		return getString( resId );
	}

	/**
	 * Records the request and asks the user to allow writing system settings; OK opens the system
	 * screen for this package with request code 50, which onActivityResult handles, and any other
	 * choice drops the request.
	 */
	private void requestSettingsPermission( int requestCode, int contextMenuId )
	{
		pendingRequestCode_ = requestCode;
		pendingRingtoneType_ = contextMenuId;
		
		showConfirmDialog
		( 
			getString( R.string.write_settings_permission_request ),
			
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					switch ( which )
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
							intent.setData( Uri.parse( "package:" + getPackageName() ) );
							startActivityForResult( intent, 50 );
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							pendingRequestCode_ = -1;
							pendingRingtoneType_ = -1;
							break;
						}
					}
				}
			},

			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel( DialogInterface dialog )
				{
					pendingRequestCode_ = -1;
					pendingRingtoneType_ = -1;
				}
			}
		);
	}

	/**
	 * Every broadcast is ignored unless the service holds this playlist, so another activity's
	 * playback does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( !isPlayingThisPlaylist() )
			{
				// Another activity is running the service.
				return;
			}
			
			if ( "com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED".equals(action) )
			{
				String stateName = intent.getStringExtra( "com.bralara.lagu.malaysia.lengkap.extra.STATE" );
				intent.getIntExtra( "com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0 );
				// The state extra must name a PlaybackState constant, since valueOf throws
				// otherwise.
				switch ( AudioService.PlaybackState.valueOf( stateName ) )
				{
					case Preparing:
					{
						// Preparing shows the pause button and a zeroed position ahead of
						// playback.
						if ( audioService_ != null )
						{
							setTrackTitle( audioService_.getNowPlayingText() );
						}
						
						updatePlayPauseButtons( true );
						stopBlink();
						
						if ( seekBar_ != null )
						{
							seekBar_.setProgress( 0 );
						}

						setCurrentTime( "0:00" );
						break;
					}
					
					case Stopped:
					{
						if ( seekBar_ == null )
						{
							seekBar_ = (SeekBar) findViewById( R.id.seekbar );
						}

						if ( seekBar_ != null )
						{
							seekBar_.setProgress( 0 );
						}

						setCurrentTime( "0:00" );
						
						updatePlayPauseButtons( false );
						stopBlink();
						
						// A stopped track blanks the title unless it already reads no_track.
						if ( statusText_ != null && !statusText_.equals( getString(R.string.no_track) ) )
						{
							setTrackTitle( "" );
						}
						
						break;
					}
					
					case Playing:
					{
						// Playing does a full refresh, which also starts the once-a-second
						// progress updater.
						refreshPlaybackState();
						
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					}
					
					case Paused:
					{
						updatePlayPauseButtons(false);

						if ( blinker_ != null )
						{
							blinker_.start();
						}
						
						break;
					}
					
					default:
					{
						break;
					}
				}
				
				// Rows are redrawn after each state change so they show the new state.
				RecyclerView.Adapter adapter = recyclerView_.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ( "com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED".equals(action) )
			{
				if ( seekBar_ != null )
				{
					int seekPos = intent.getIntExtra( "com.bralara.lagu.malaysia.lengkap.extra.SEEK_POSITION", 0 );
					seekBar_.setProgress( seekPos );
					setCurrentTime(TimeFormatter.format(seekPos));
				}
			}
			else if ( "com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
			{
				String text = intent.getStringExtra( "com.bralara.lagu.malaysia.lengkap.extra.NOW_PLAYING_TEXT" );
				// Empty text becomes no_track; new text while the service is stopped is blanked,
				// matching the Stopped branch.
				if ( text == null || text.length() == 0 )
				{
					text = getString( R.string.no_track );
				}
				else if 
				( 
					audioService_ != null && 
					audioService_.getPlaybackState() == AudioService.PlaybackState.Stopped &&
					statusText_ != null &&
					!statusText_.equals( getString(R.string.no_track) )
				)
				{
					text = "";
				}

				setTrackTitle( text );
			}
			else if ( "com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED".equals(action) )
			{
			}
			else if ( "com.bralara.lagu.malaysia.lengkap.broadcast.ERROR".equals(action) )
			{
				String errorMessage = intent.getStringExtra( "com.bralara.lagu.malaysia.lengkap.extra.ERROR_MESSAGE" );
				if ( errorMessage != null )
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Inflates the control bar before looking up its buttons, then restores saved state and gets
	 * the playlist: an expandable playlist is loaded through the manager unless the manager is
	 * already busy with it, and any other playlist is built directly from resources.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
	   
		broadcastManager_ = LocalBroadcastManager.getInstance( this );
	   
		setToolbarTitle( R.string.Audio437447_activity_title );
		
		ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
		if ( stub != null )
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id, so findViewById on music_controls finds it
			// later.
			stub.setInflatedId(View.NO_ID);
			if ( stub.inflate() == null )
			{
				stub.setVisibility( View.GONE );
			}
		}
		
		if ( playButton_ == null )
		{
			playButton_ = (ImageButton) findViewById( R.id.play );
		}
		
		if ( playButton_ != null )
		{
			playButton_.setOnClickListener( this );
		}
		
		if ( pauseButton_ == null )
		{
			pauseButton_ = (ImageButton) findViewById( R.id.pause );
		}
		
		if ( pauseButton_ != null )
		{
			pauseButton_.setOnClickListener( this );
		}
		
		ImageButton btn;
		
		btn = (ImageButton) findViewById( R.id.prev );
		if ( btn != null )
		{
			btn.setOnClickListener( this );
		}
		
		btn = (ImageButton) findViewById( R.id.next );
		if ( btn != null )
		{
			btn.setOnClickListener( this );
		}
		
		btn = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( btn != null )
		{
			btn.setOnClickListener( this );
		}
		
		btn = (ImageButton) findViewById( R.id.indicator_repeat );
		if ( btn != null )
		{
			btn.setOnClickListener( this );
		}
		
		recyclerView_ = (RecyclerView) findViewById( R.id.recycler );
		recyclerView_.setHasFixedSize(true);
		layoutManager_ = new LinearLayoutManager( this );
		recyclerView_.setLayoutManager( layoutManager_ );

		if ( appNameId_ == -1 )
		{
			appNameId_ = AppNameResolver.resolveId(this);
		}
		
		// Whether track info is being shown or fetched, in which case the playlist is loaded right away.
		boolean trackInfoPending;
		
		if ( savedInstanceState != null)
		{
			// Track info that was shown or being fetched makes the playlist load below pass a max
			// age of 0 instead of one day.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo_ = trackInfoPending;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml_ = savedInstanceState.getString("LastBad7Html");
			pendingItem_ = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if ( pendingItem_ != null )
			{
				trackInfoPending = true;
			}
			trackInfoTitle_ = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum_ = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist_ = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear_ = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast_ = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription_ = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY_ = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText_ = savedInstanceState.getString("StatusText");

			if ( statusText_ != null )
			{
				setTrackTitle(statusText_);
			}
			
			refreshInProgress_ = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded_ = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable_ = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}
		
		Intent intent = getIntent();
		// The launch autoplay index is read only on a fresh start, so recreating the activity does
		// not start the track again.
		if ( intent != null && savedInstanceState == null )
		{
			autoPlayTrack_ = intent.getIntExtra( "AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}
		
		this.autoPlay_ = false;
		
		// A playlist the manager is loading or expanding is not asked for again; an expansion gets
		// the refresh progress back, for example after rotation.
		if ( Audio437447_PlaylistManager.isLoadingOrExpanding(this) )
		{
			// While the manager is busy the playlist is not requested again; after recreation the
			// saved flags are kept, and an expansion in progress gets its spinner back.
			if ( savedInstanceState == null )
			{
				playlistExpandable_ = Playlist.isExpandable
				(
					Audio437447.this,
					R.array.Audio437447_track_types,
					R.array.Audio437447_track_files
				);
				
				refreshNeeded_ = playlistExpandable_;
			}
			
			if ( Audio437447_PlaylistManager.isExpanding(this) )
			{
				showRefreshProgress();
			}
		}
		else
		{
			playlistExpandable_ = Playlist.isExpandable
			(
				Audio437447.this,
				R.array.Audio437447_track_types,
				R.array.Audio437447_track_files
			);
			
			if ( playlistExpandable_ )
			{
				refreshNeeded_ = true;
				// Max age is 86400000 ms, one day, unless track info was involved, in which case 0
				// is passed.
				loadPlaylist( !showingTrackInfo_ && !trackInfoPending ? 86400000L : 0L );
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = "Audio437447/playlist_862328_245788_437447";
				Playlist.PlaylistExpander playlistExpander = expander.fromResources
				(
					Audio437447.this,
					R.array.Audio437447_track_files,
					R.array.Audio437447_track_titles,
					R.array.Audio437447_track_descriptions,
					R.array.Audio437447_track_types
				);
	
				playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.playlistId = getClass().getName();
				
				playlist_ = playlistExpander.build();
				refreshList();
			}
		}		
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
		
		Display display = ((WindowManager) getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
		if ( display != null )
		{
			rotation_ = display.getRotation();
		}
		
		applyToolbarTheme( -1 );
	}
	
	private int rotation_ = -1;

	/**
	 * Dialog 2 shows track info in an inflated view kept in trackInfoView_; dialog 3 is an
	 * indeterminate progress dialog for the fetch. removeDialog on cancel makes the next
	 * showDialog build it fresh.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		switch ( id )
		{
			case 2:
			{
				trackInfoView_ = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
				return new AlertDialog.Builder( this )
					.setTitle( R.string.track_info_dialog_title )
					.setView( trackInfoView_ )
					.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							showingTrackInfo_ = false;
						}
					})
					.setOnCancelListener( new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel( DialogInterface dialog )
						{
							showingTrackInfo_ = false;
						}
					})
					.create();
			}
			
			case 3:
			{
				ProgressDialog dialog = new ProgressDialog( this );
				dialog.setMessage( getString( R.string.getting_track_info ) );
				dialog.setIndeterminate( true );
				dialog.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialogInterface )
					{
						// Cancelling the progress dialog stops the fetch and drops the pending
						// item so a later recreation does not count it as pending.
						if ( asyncTask_ != null )
						{
							asyncTask_.cancel( true );
							asyncTask_ = null;
							pendingItem_ = null;
							removeDialog( 3 );
						}
					}
				});
				return dialog;
			}
			
			default:
			{
				return super.onCreateDialog( id );
			}
		}
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );
		
		if ( id == 2 )
		{
			// Fills dialog 2 only while showingTrackInfo_ is set; each field is hidden when its
			// text is empty.
			if ( showingTrackInfo_ && trackInfoView_ != null )
			{
				TextView titleText = (TextView) trackInfoView_.findViewById( R.id.title_text );
				if ( titleText != null )
				{
					titleText.setText( trackInfoTitle_ != null && trackInfoTitle_.length() > 0 ? trackInfoTitle_ : getString( R.string.track_has_no_title ) );
				}
				
				showTrackInfoField( R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist_ );
				showTrackInfoField( R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum_ );
				showTrackInfoField( R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear_ );
				showTrackInfoField( R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast_ );
				
				View descriptionHeading = trackInfoView_.findViewById( R.id.description_heading );
				View descriptionLine = trackInfoView_.findViewById( R.id.description_line );
				TextView descriptionText = (TextView) trackInfoView_.findViewById( R.id.description_text );
				if ( trackInfoDescription_ != null && trackInfoDescription_.length() > 0 )
				{
					if ( descriptionHeading != null )
					{
						descriptionHeading.setVisibility( View.VISIBLE );
					}
					if ( descriptionLine != null )
					{
						descriptionLine.setVisibility( View.VISIBLE );
					}
					if ( descriptionText != null )
					{
						descriptionText.setText( trackInfoDescription_ );
						descriptionText.setVisibility( View.VISIBLE );
						
						final ScrollView scrollView = (ScrollView) trackInfoView_.findViewById( R.id.scrollview );
						if ( scrollView != null )
						{
							// The scroll offset is applied in a posted runnable so it runs after
							// the dialog has been laid out.
							scrollView.post( new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo( 0, trackInfoScrollY_ );
								}
							});
						}
					}
				}
				else
				{
					if ( descriptionHeading != null )
					{
						descriptionHeading.setVisibility( View.GONE );
					}
					if ( descriptionLine != null )
					{
						descriptionLine.setVisibility( View.GONE );
					}
					if ( descriptionText != null )
					{
						descriptionText.setVisibility( View.GONE );
					}
				}
			}
		}
		else if ( id == 3 )
		{
			// Preparing dialog 3 starts the fetch that matches the item: stream metadata for live
			// streams, tags from the asset file for assets, and tags over the stream for anything
			// else.
			final AudioItem item = pendingItem_;
			if ( item != null )
			{
				if ( item.type.isLiveStream() )
				{
					// A live stream whose last fetch came back empty is shown at once with empty
					// metadata instead of being fetched again.
					if ( isNewHtml( item.uri ) )
					{
						pendingItem_ = item;
						MetadataFetchTask task = new MetadataFetchTask( new MetadataFetchTask.ResultListener()
						{
							@Override
							public void onError( String url, int code )
							{
								// The empty result that follows a failed fetch records the uri.
							}

							@Override
							public void onResult( TrackMetadata metadata )
							{
								// An empty result records the uri so the next request for this
								// stream skips the fetch.
								if ( metadata == null || metadata == TrackMetadata.empty() )
								{
									lastBadHtml_ = item.uri;
								}
								
								showTrackInfo( item, metadata );
							}
						});
						asyncTask_ = task;
						task.execute( new String[] { item.uri } );
						return;
					}
					
					showTrackInfo( item, TrackMetadata.empty() );
					return;
				}
				
				pendingItem_ = item;
				TrackInfoCallback listener = new TrackInfoCallback()
				{
					@Override
					public void onTrackInfo( TrackInfo info )
					{
						// Without tags the title, album, artist and year are all missing.
						final String title = info != null ? info.title : null;
						final String album = info != null ? info.album : null;
						final String artist = info != null ? info.artist : null;
						final String year = info != null ? info.year : null;
						// Task and pending item are cleared at once; the dialog changes run
						// through handler_ on the main thread.
						asyncTask_ = null;
						pendingItem_ = null;
						if ( handler_ != null )
						{
							handler_.post( new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog( 3 );
									// An empty tag title falls back to the playlist item's title.
									trackInfoTitle_ = title != null && title.length() > 0 ? title : item.title;
									trackInfoAlbum_ = album;
									trackInfoArtist_ = artist;
									trackInfoYear_ = year;
									trackInfoShoutcast_ = "";
									trackInfoDescription_ = item.description;
									trackInfoScrollY_ = 0;
									showingTrackInfo_ = true;
									showDialog( 2 );
								}
							});
						}
					}
				};
				
				if ( item.isAsset() )
				{
					AssetInfoTask task = new AssetInfoTask( listener );
					asyncTask_ = task;
					try
					{
						String uri = item.uri;
						String folder = playlist_ != null ? playlist_.folder : null;
						// A non-empty playlist folder is prefixed: folder "tracks" and uri "a.mp3"
						// give "tracks/a.mp3", while an empty folder gives "a.mp3".
						String path = folder != null && !"".equals( folder ) ? folder + "/" + uri : uri;
						task.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );
						return;
					}
					catch ( IOException e )
					{
						// An asset that cannot be opened still shows the dialog, filled from the
						// playlist item alone.
						e.printStackTrace();
						asyncTask_ = null;
						pendingItem_ = null;
						if ( handler_ != null )
						{
							handler_.post( new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog( 3 );
									fillTrackInfo( item, TrackMetadata.empty() );
									trackInfoScrollY_ = 0;
									showingTrackInfo_ = true;
									showDialog( 2 );
								}
							});
						}
						return;
					}
				}
				
				StreamInfoTask task = new StreamInfoTask( listener );
				asyncTask_ = task;
				task.execute( new String[] { item.uri } );
				return;
			}
			
			// With no pending item the progress dialog is removed through a posted runnable, after
			// prepare has returned.
			if ( handler_ != null )
			{
				handler_.post( new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog( 3 );
					}
				});
			}
		}
	}

	// Shows a heading, separator line and text in the track info dialog, or hides them if there is no text.
	private void showTrackInfoField( int headingId, int lineId, int textId, String value )
	{
		// Reads trackInfoView_, so it must be called only after dialog 2 has been created.
		View heading = trackInfoView_.findViewById( headingId );
		View line = trackInfoView_.findViewById( lineId );
		TextView text = (TextView) trackInfoView_.findViewById( textId );
		if ( value != null && value.length() > 0 )
		{
			if ( heading != null )
			{
				heading.setVisibility( View.VISIBLE );
			}
			if ( line != null )
			{
				line.setVisibility( View.VISIBLE );
			}
			if ( text != null )
			{
				text.setText( value );
				text.setVisibility( View.VISIBLE );
			}
		}
		else
		{
			if ( heading != null )
			{
				heading.setVisibility( View.GONE );
			}
			if ( line != null )
			{
				line.setVisibility( View.GONE );
			}
			if ( text != null )
			{
				text.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * False for null and for the uri whose last fetch came back empty.
	 */
	private boolean isNewHtml( String html )
	{
		return html != null && !html.equals( lastBadHtml_ );
	}

	/**
	 * With metadata the title becomes the item title, a blank line and the song title, and a
	 * five-line block holds status, current and unique listeners, peak, maximum and bitrate;
	 * without it only the item title is used. Artist, album and year are always emptied and the
	 * description comes from the item.
	 */
	private void fillTrackInfo( AudioItem item, TrackMetadata metadata )
	{
		if ( metadata != null && metadata != TrackMetadata.empty() )
		{
			String lineSeparator = System.getProperty( "line.separator" );
			trackInfoTitle_ = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			boolean online = metadata.online != 0;
			String statusLabel = getString( online ? R.string.metadata_status_online : R.string.metadata_status_offline );
			String statsLabel = getString( R.string.metadata_current_listeners, Integer.valueOf( metadata.currentListeners ), Integer.valueOf( metadata.uniqueListeners ) );
			String peakLabel = getString( R.string.metadata_peak_listeners, Integer.valueOf( metadata.peakListeners ) );
			String maxLabel = getString( R.string.metadata_max_listeners, Integer.valueOf( metadata.maxListeners ) );
			String bitrateLabel = getString( R.string.metadata_bitrate, Integer.valueOf( metadata.bitrate ) );
			trackInfoShoutcast_ = (new StringBuilder()).append( statusLabel ).append( lineSeparator ).append( statsLabel ).append( lineSeparator ).append( peakLabel ).append( lineSeparator ).append( maxLabel ).append( lineSeparator ).append( bitrateLabel ).toString();
		}
		else
		{
			trackInfoTitle_ = item.title;
			trackInfoShoutcast_ = "";
		}
		trackInfoArtist_ = "";
		trackInfoAlbum_ = "";
		trackInfoYear_ = "";
		trackInfoDescription_ = item.description;
	}

	/**
	 * Clears the fetch state at once and posts the switch from the progress dialog to the filled
	 * info dialog to the main thread.
	 */
	void showTrackInfo( final AudioItem item, final TrackMetadata metadata )
	{
		asyncTask_ = null;
		pendingItem_ = null;
		if ( handler_ != null )
		{
			handler_.post( new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog( 3 );
					fillTrackInfo( item, metadata );
					trackInfoScrollY_ = 0;
					showingTrackInfo_ = true;
					showDialog( 2 );
					isNewHtml( item.uri );
				}
			});
		}
	}

	/**
	 * Expands the refresh item's action view as the spinner; before the menu exists it only sets
	 * the flag that onCreateOptionsMenu replays.
	 */
	private void showRefreshProgress()
	{
		if ( refreshMenuItem_ != null )
		{
			MenuItemCompat.expandActionView( refreshMenuItem_ );
			refreshInProgress_ = false;
		}
		else
		{
			refreshInProgress_ = true;
		}
	}

	private void hideRefreshProgress()
	{
		if ( refreshMenuItem_ != null )
		{
			MenuItemCompat.collapseActionView( refreshMenuItem_ );
		}
		refreshInProgress_ = false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker_.isReachable(this, "material");
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent result )
	{
		// Code 50 returns from the write-settings screen: with the grant the pending request
		// continues with the storage permission, without it the request is dropped.
		if ( requestCode == 50 )
		{
			if ( canWriteSettings() )
			{
				if ( pendingRequestCode_ != -1 && pendingRingtoneType_ != -1 )
				{
					requestStoragePermission( pendingRequestCode_, pendingRingtoneType_ );
				}
			}
			else
			{
				pendingRequestCode_ = -1;
				pendingRingtoneType_ = -1;
			}
		}
		
		super.onActivityResult( requestCode, resultCode, result );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
	}

	@Override
	protected void onDestroy()
	{
		// A running info fetch is cancelled and the blink timer stopped, so neither reaches the
		// activity after it is destroyed.
		if ( asyncTask_ != null )
		{
			asyncTask_.cancel( true );
			asyncTask_ = null;
		}
		pendingItem_ = null;
		blinker_.stop();
		audioService_ = null;
		super.onDestroy();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		playerType_ = PodcastPreferences.getPlayerType(this);
		
		// serviceStarted_ keeps a second bind from starting before the first connection arrives;
		// the playback and cache services are bound together.
		if ( !serviceBound_ )
		{
			if ( !serviceStarted_ )
			{
				serviceStarted_ = true;
				Intent msg = new Intent
				( 
					"com.bralara.lagu.malaysia.lengkap.audio.action.START",
					null,
					Audio437447.this,
					AudioService.class 
				);
				msg.putExtra( "com.bralara.lagu.malaysia.lengkap.extra.PLAYER_TYPE", 0 );				
				
				this.bindService( msg, playbackConnection_, Context.BIND_AUTO_CREATE );
				// The cache service is bound with the player and unbound with it in onStop.
				this.bindService( new Intent( "com.bralara.lagu.malaysia.lengkap.AudioCache.action.START", null, this, AudioCacheService.class ), cacheConnection_, Context.BIND_AUTO_CREATE );
			}
		}
		
		if ( audioReceiver_ == null )
		{
			IntentFilter intentFilter = new IntentFilter( "com.bralara.lagu.malaysia.lengkap.broadcast.STATE_CHANGED" );
			intentFilter.addAction( "com.bralara.lagu.malaysia.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			intentFilter.addAction( "com.bralara.lagu.malaysia.lengkap.broadcast.POSITION_CHANGED" );
			intentFilter.addAction( "com.bralara.lagu.malaysia.lengkap.broadcast.TRACK_CHANGED" );
			intentFilter.addAction( "com.bralara.lagu.malaysia.lengkap.broadcast.ERROR" );
			
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			
			audioReceiver_ = new AudioServiceReceiver();
			if ( audioReceiver_ != null )
			{
				broadcastManager_.registerReceiver( audioReceiver_, intentFilter );
			}
		}
		
		if ( ringtoneReceiver_ == null )
		{
			IntentFilter intentFilter = new IntentFilter( "com.bralara.lagu.malaysia.lengkap.SetRingtoneService.RINGTONE_SET" );
			intentFilter.addAction( "com.bralara.lagu.malaysia.lengkap.SetRingtoneService.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			
			ringtoneReceiver_ = new SetRingtoneReceiver();
			if ( ringtoneReceiver_ != null )
			{
				broadcastManager_.registerReceiver( ringtoneReceiver_, intentFilter );
			}
		}
	
		if ( playlistReceiver_ == null )
		{
			IntentFilter intentFilter = new IntentFilter( "com.bralara.lagu.malaysia.lengkap.Audio437447.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			intentFilter.addAction( "com.bralara.lagu.malaysia.lengkap.Audio437447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			intentFilter.addAction( "com.bralara.lagu.malaysia.lengkap.Audio437447.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			intentFilter.addAction( "com.bralara.lagu.malaysia.lengkap.Audio437447.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			intentFilter.addAction( "com.bralara.lagu.malaysia.lengkap.Audio437447.PlaylistManager.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			
			playlistReceiver_ = new PlaylistManagerReceiver();
			if ( playlistReceiver_ != null )
			{
				broadcastManager_.registerReceiver( playlistReceiver_, intentFilter );
			}
		}

		// Refreshed right away so the controls match the service even before it connects.
		refreshPlaybackState();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position and playback state are saved on every pause.
		savePlaylistState();
		activityPaused_ = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		activityPaused_ = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		
		if ( pendingItem_ != null )
		{
			outState.putParcelable( "GettingTrackInfo", pendingItem_ );
		}
		
		outState.putString( "LastBad7Html", lastBadHtml_ );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo_ );
		
		// The scroll offset is read from the open dialog, so reopening it after recreation
		// restores the same spot.
		if ( showingTrackInfo_ && trackInfoView_ != null )
		{
			View scrollView = trackInfoView_.findViewById( R.id.scrollview );
			if ( scrollView != null )
			{
				trackInfoScrollY_ = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY_ );
			}
		}
		
		outState.putString( "TrackInfoTitle", trackInfoTitle_ );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum_ );
		outState.putString( "TrackInfoArtist", trackInfoArtist_ );
		outState.putString( "TrackInfoYear", trackInfoYear_ );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast_ );
		outState.putString( "TrackInfoDescription", trackInfoDescription_ );
		outState.putBoolean( "StartProgressWhenActionReady", refreshInProgress_ );
		outState.putBoolean( "NeedRefreshAction", refreshNeeded_ );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable_ );
		outState.putString( "StatusText", statusText_ );
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Expandable playlists are written out on leaving, unless the manager is saving or expanding.
		if ( playlistExpandable_ )
		{
			if ( !Audio437447_PlaylistManager.isSavingOrExpanding(this) )
			{
				savePlaylist();
			}
		}
		
		if ( cacheSyncTask_ != null )
		{
			cacheSyncTask_.cancel( true );
			cacheSyncTask_ = null;
		}
		
		// Each unbind clears its flags so the next onStart binds again.
		if ( serviceBound_ )
		{
			this.unbindService( playbackConnection_ );
			serviceBound_ = false;
			serviceStarted_ = false;
		}

		if ( cacheBound_ )
		{
			this.unbindService( cacheConnection_ );
			cacheBound_ = false;
			cacheService_ = null;
		}

		if ( audioReceiver_ != null )
		{
			broadcastManager_.unregisterReceiver( audioReceiver_ );
			audioReceiver_ = null;
		}
		
		if ( ringtoneReceiver_ != null )
		{
			broadcastManager_.unregisterReceiver( ringtoneReceiver_ );
			ringtoneReceiver_ = null;
		}
		
		if ( playlistReceiver_ != null )
		{
			broadcastManager_.unregisterReceiver( playlistReceiver_ );
			playlistReceiver_ = null;
		}

		// Cached views are dropped so they are found again after restart, and the spinner is
		// stopped.
		trackTitleView_ = null;
		seekBar_ = null;
		
		hideRefreshProgress();
	}
	
	/**
	 * Only expandable playlists act here: an EXPANDED status expands the list again and a SAVED
	 * status reloads it with a one-day max age; any other status changes nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if ( !playlistExpandable_ )
		{
			return;
		}
		
		AdManager.refresh();
		
		PlaylistStatus status = Audio437447_PlaylistManager.readStatus(this);
		if ( status == PlaylistStatus.EXPANDED )
		{
			expandPlaylist();
		}
		else if ( status == PlaylistStatus.SAVED )
		{
			loadPlaylist( 86400000L );
		}
	}

	@Override
	protected void onToolbarSwatchReady( int backgroundColor, int textColor )
	{
		// A background colour of -1 leaves the control bar as it is; the text colour is passed on,
		// and -1 there selects the theme colour.
		if ( backgroundColor != -1 )
		{
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById( R.id.music_controls );
			if ( musicControls != null )
			{
				musicControls.setBackgroundColor( toolbarColor );
			}
		}
		
		applyToolbarTheme( textColor );
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// The share item is pinned to the toolbar with its icon, or removed when the share action
		// is off.
		if ( shareActionEnabled_) 
		{
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
			
				if ( shareItem != null )
				{
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}

		// The refresh item is kept only for expandable playlists, and a spinner asked for earlier
		// is started now that the item exists.
		if ( refreshNeeded_ )
		{
			refreshMenuItem_ = menu.findItem( R.id.refresh );
			
			if ( refreshInProgress_ )
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem_ = null;
			menu.removeItem( R.id.refresh );
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		// The checked entries follow the stored modes, so the submenus match the indicators.
		MenuItem shuffleItem = menu.findItem( R.id.shuffle_mode );
		if ( shuffleItem != null )
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if ( subMenu != null )
			{
				MenuItem checkedItem = subMenu.findItem( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
				if ( checkedItem != null )
				{
					checkedItem.setChecked( true );
				}
			}
		}
		
		MenuItem repeatItem = menu.findItem( R.id.repeat_mode );
		if ( repeatItem != null )
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if ( subMenu != null )
			{
				int checkedId = R.id.repeat_mode_off;
				switch ( getRepeatMode() )
				{
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
						
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
						
					default:
						break;
				}
				
				MenuItem checkedItem = subMenu.findItem( checkedId );
				if ( checkedItem != null )
				{
					checkedItem.setChecked( true );
				}
			}
		}
		
		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled;
		
		switch ( item.getItemId() )
		{
			// Every tap on this item only shows the no_current_track message.
			case R.id.goto_current_track:
			{
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;
			}
			
			case R.id.refresh:
			{
				// The list position is saved before the playlist is expanded again.
				savePlaylistState();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			
			case R.id.repeat_mode_all:
			{
				handled = false;
				if ( playlist_ != null )
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;
			}
			
			case R.id.repeat_mode_off:
			{
				handled = false;
				if ( playlist_ != null )
				{
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				}
				break;
			}
			
			case R.id.repeat_mode_single:
			{
				handled = false;
				if ( playlist_ != null )
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;
			}
			
			case R.id.share:
			{
				String text = "";
				// The service's now-playing text is preferred, with the current item's uri added
				// when it is shareable; without a track the playlist's current item is described,
				// and an empty result falls back to the application name.
				if ( audioService_ != null && audioService_.hasTrack() )
				{
					String nowPlaying = audioService_.getNowPlayingText();
					if ( nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals( getString( R.string.no_track ) ) )
					{
						text = getString( R.string.listening_to, nowPlaying );
					}
					
					AudioItem currentItem = audioService_.getCurrentItem();
					if ( currentItem != null && currentItem.isShareable() )
					{
						if ( text.length() > 0 )
						{
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				}
				else if ( playlist_ != null && playlist_.getCurrentIndex() != -1 )
				{
					text = describeItem( playlist_.getCurrentItem() );
				}
				
				String shareText = text.length() == 0 ? getString( R.string.listening_to, AppNameResolver.getAppName( this, appNameId_ ) ) : text;
				Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, shareText );
				startActivity( intent );
				handled = true;
				break;
			}
			
			case R.id.shuffle_mode_off:
			{
				// handled stays false for both shuffle entries, so the superclass also receives
				// them.
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				handled = false;
				break;
			}
			
			case R.id.shuffle_mode_on:
			{
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				handled = false;
				break;
			}
			
			case R.id.stop:
			{
				if ( audioService_ != null )
				{
					startService( new Intent( audioService_.getStopAction(), null, this, audioService_.getClass() ) );
				}
				handled = true;
				break;
			}
			
			default:
			{
				handled = false;
				break;
			}
		}
		
		if ( !handled )
		{
			return super.onOptionsItemSelected( item );
		}
		
		return true;
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		// pendingRingtoneType_ supplies the playlist position; a denial only drops the request,
		// and the pending pair is cleared whatever the result.
		switch ( requestCode )
		{
			case 1:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsSound( pendingRingtoneType_, RingtoneManager.TYPE_RINGTONE );
				}
				break;
				
			case 2:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsSound( pendingRingtoneType_, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
				
			case 3:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsSound( pendingRingtoneType_, RingtoneManager.TYPE_ALARM );
				}
				break;
				
			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}
		
		pendingRequestCode_ = -1;
		pendingRingtoneType_ = -1;
	}
}
