/*
 * Runs playlist work for the LOAD, EXPAND and SAVE actions on the IntentService worker thread, one
 * intent at a time, and reports each outcome through local broadcasts. Every state change goes
 * through setStatus, which keeps the in-memory status and the STATUS shared preference in step, so
 * other components can query progress through the static getStatus helpers without a service
 * instance. The static currentPlaylist is shared state: LOAD and EXPAND replace it before
 * broadcasting, and SAVE writes it to a file. CANCEL is intercepted in onStartCommand on the main
 * thread. There it sets the cancelled flag, cancels the live loader or builder, and stops the
 * service, and the worker checks these flags after each step.
 */
package com.dormeria.layangdungorestu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1611661743_f7f573514e_PlaylistManager extends IntentService
{
   public Audioplayer_1611661743_f7f573514e_PlaylistManager()
   {
      super( "Audioplayer_1611661743_f7f573514e_PlaylistManager" );
   }
   
   /**
    * A max age of 0 makes loadPlaylist accept the stored playlist whatever its timestamp, so
    * intents built here never end in STALE.
    */
   static Intent createLoadIntent( Context context, String fileName )
   {
      Intent intent = new Intent(
         "com.dormeria.layangdungorestu.Audioplayer_1611661743_f7f573514e.PlaylistManager.action.LOAD",
         null,
         context,
         Audioplayer_1611661743_f7f573514e_PlaylistManager.class );
      intent.putExtra(
         "com.dormeria.layangdungorestu.PlaylistManager.extra.FILENAME",
         fileName );
      intent.putExtra(
         "com.dormeria.layangdungorestu.PlaylistManager.extra.MAX_AGE_MILLISECS",
         0L );
      return intent;
   }
   
   /**
    * The volatile fields are written on the worker thread and read or cancelled from
    * onStartCommand and onDestroy on the main thread.
    */
   private LocalBroadcastManager          broadcastManager;
   private volatile Playlist.PlaylistBuilder builder;
   
   /**
    * Static, so it outlives the service instance and is shared with any caller of
    * getCurrentPlaylist and setCurrentPlaylist.
    */
   static private Playlist                currentPlaylist;
   private volatile Playlist.PlaylistLoader loader;
   private volatile boolean               cancelled;
   
   /**
    * In-memory copy of the persisted STATUS, which broadcastError and the not-loaded broadcast put
    * into their STATUS extra.
    */
   private volatile PlaylistStatus         status = PlaylistStatus.UNKNOWN;
   
   //--------------------------------------------------------
   
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }
   
   static public String getPrefsName()
   {
      return "com.dormeria.layangdungorestu.Audioplayer_1611661743_f7f573514e.PlaylistManager";
   }
   
   /**
    * Reads the persisted value, so it reflects the last setStatus of any instance and returns
    * UNKNOWN when the key was never written. A stored string that names no constant would make
    * valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus getStatus( ContextWrapper context )
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences settings = context.getSharedPreferences( "com.dormeria.layangdungorestu.Audioplayer_1611661743_f7f573514e.PlaylistManager", MODE_PRIVATE );
      if ( settings != null )
      {
         if ( settings.contains( "STATUS" ) )
         {
            status = PlaylistStatus.valueOf( settings.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
         }
      }
      return status;
   }
   
   static boolean isExpanding( ContextWrapper context )
   {
      return getStatus( context ) == PlaylistStatus.EXPANDING;
   }
   
   static boolean isLoadingOrExpanding( ContextWrapper context )
   {
      PlaylistStatus status = getStatus( context );
      return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
   }
   
   static boolean isSavingOrExpanding( ContextWrapper context )
   {
      PlaylistStatus status = getStatus( context );
      return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
   }
   
   static void setCurrentPlaylist( Playlist playlist )
   {
      currentPlaylist = playlist;
   }
   
   /**
    * The STATUS extra is taken from the current field, so callers set the failure status first and
    * receivers see the cause. File name and playlist id extras are left out when null.
    */
   private void broadcastError( String fileName, String currentPlaylistId )
   {
      Intent intent = new Intent();
      intent.setAction( "com.dormeria.layangdungorestu.Audioplayer_1611661743_f7f573514e.PlaylistManager.broadcast.ERROR" );
      intent.addCategory( Intent.CATEGORY_DEFAULT );
      
      intent.putExtra( "com.dormeria.layangdungorestu.PlaylistManager.extra.STATUS", status.name() );
      
      if ( fileName != null )
      {
         intent.putExtra( "com.dormeria.layangdungorestu.PlaylistManager.extra.FILENAME", fileName );
      }
      if ( currentPlaylistId != null )
      {
         intent.putExtra( "com.dormeria.layangdungorestu.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistId );
      }
      broadcastManager.sendBroadcast( intent );
   }
   
   private void broadcastSaved( String fileName )
   {
      Intent intent = new Intent();
      intent.setAction( "com.dormeria.layangdungorestu.Audioplayer_1611661743_f7f573514e.PlaylistManager.broadcast.PLAYLIST_SAVED" );
      intent.addCategory( Intent.CATEGORY_DEFAULT );
      
      intent.putExtra( "com.dormeria.layangdungorestu.PlaylistManager.extra.FILENAME", fileName );
      broadcastManager.sendBroadcast( intent );
   }
   
   /**
    * Returns null for STALE, NOT_FOUND and ERROR_LOADING, and also when the loader is cancelled
    * during open. In that last case no status is set, so it stays LOADING. The loader is stored in
    * the field before opening so that CANCEL can mark it.
    */
   private Playlist loadPlaylist( String fileName, long maxAge )
   {
      Playlist playlist = null;
      
      loader = new Playlist.PlaylistLoader();
      try
      {
         // Time is sampled before open, so time spent opening does not count toward the age. With
         // maxAge 86400000 and a timestamp 1000 ms old, age is 1000 and the playlist is read
         // (FRESH). A timestamp in the future gives a negative age, which is treated as STALE.
         long now = System.currentTimeMillis();
         loader.open( this, fileName );
         if ( !loader.isCancelled() && !loader.isFailed() )
         {
            long age = now - loader.timestamp;
            if ( maxAge <= 0 || ( age >= 0L && age <= maxAge ) )
            {
               playlist = loader.read( this );
               setStatus( PlaylistStatus.FRESH );
               // AudioService is told about the playlist here, before onHandleIntent checks
               // cancellation and broadcasts.
               AudioService.onPlaylistLoaded( playlist );
            }
            else
            {
               setStatus( PlaylistStatus.STALE );
            }
         }
         else if ( loader.isFailed() )
         {
            setStatus( PlaylistStatus.ERROR_LOADING );
         }
      }
      catch ( FileNotFoundException e )
      {
         setStatus( PlaylistStatus.NOT_FOUND );
      }
      catch ( IOException e )
      {
         e.printStackTrace();
         setStatus( PlaylistStatus.ERROR_LOADING );
      }
      return playlist;
   }
   
   /**
    * commit writes synchronously, so the new value is stored before any broadcast that follows,
    * and a receiver calling getStatus sees it.
    */
   private void putStatus( String name, PlaylistStatus status )
   {
      SharedPreferences  settings = getSharedPreferences( "com.dormeria.layangdungorestu.Audioplayer_1611661743_f7f573514e.PlaylistManager", MODE_PRIVATE );
      if ( settings != null )
      {
         SharedPreferences.Editor editor = settings.edit();
         if ( editor != null )
         {
            editor.putString( name, status.name() );
            editor.commit();
         }
      }
   }
   
   private void savePlaylist( Playlist playlist, String fileName )
   {
      // A null playlist, a null file name or an empty file name fails without touching the loader.
      if ( playlist == null || fileName == null || "".equals( fileName ) )
      {
         setStatus( PlaylistStatus.ERROR_SAVING );
         broadcastError( fileName, null );
      }
      else
      {
         setStatus( PlaylistStatus.SAVING );
         // Replaces the field with a loader wrapping the playlist. onDestroy does not cancel it
         // while the status is SAVING.
         loader = new Playlist.PlaylistLoader( playlist );
         try
         {
            loader.save( this, fileName );
            setStatus( PlaylistStatus.SAVED );
      
            broadcastSaved( fileName );
         }
         catch ( IOException e )
         {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_SAVING );
      
            broadcastError( fileName, null );
         }
      }
   }

   private void setStatus( PlaylistStatus status )
   {
      this.status = status;
      putStatus( "STATUS", this.status );
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      
      broadcastManager = LocalBroadcastManager.getInstance( this );
   }
   
   @Override
   public void onDestroy()
   {
      // Only a pending or running loader is marked cancelled, and not during SAVING, so an ongoing
      // save is left to finish.
      if ( status != PlaylistStatus.SAVING && loader != null && ( loader.isPending() || loader.isRunning() ) )
      {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if ( builder != null && ( builder.isPending() || builder.isRunning() ) )
      {
         builder.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent( Intent intent )
   {
      if ( intent != null )
      {
         final String action = intent.getAction();

         if ( "com.dormeria.layangdungorestu.Audioplayer_1611661743_f7f573514e.PlaylistManager.action.LOAD".equals( action ) )
         {
            setStatus( PlaylistStatus.LOADING );
            
            String fileName = intent.getStringExtra( "com.dormeria.layangdungorestu.PlaylistManager.extra.FILENAME" );
            // The one-day default applies only when the extra is absent. createLoadIntent always
            // supplies 0.
            long maxAge = intent.getLongExtra( "com.dormeria.layangdungorestu.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
            if ( fileName == null || "".equals( fileName ) )
            {
               setStatus( PlaylistStatus.ERROR_LOADING );
               broadcastError( fileName, null );
            }
            else 
            {
               Playlist playlist = loadPlaylist( fileName, maxAge );

               // Any cancellation seen after loading turns the result into CANCELLED_LOADING, even
               // if a playlist was read. In that case currentPlaylist is not replaced.
               if ( !cancelled && ( loader == null || !loader.isCancelled() ) && ( builder == null || !builder.isCancelled() ) )
               {
                  if ( playlist == null )
                  {
                     Intent broadcast = new Intent();
                     broadcast.setAction( "com.dormeria.layangdungorestu.Audioplayer_1611661743_f7f573514e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                     broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                     
                     // The status here is whichever of STALE, NOT_FOUND, ERROR_LOADING or LOADING
                     // loadPlaylist left.
                     broadcast.putExtra( "com.dormeria.layangdungorestu.PlaylistManager.extra.STATUS", status.name() );
                     broadcast.putExtra( "com.dormeria.layangdungorestu.PlaylistManager.extra.FILENAME", fileName );

                     broadcastManager.sendBroadcast( broadcast );
                  }
                  else
                  {
                     Intent broadcast = new Intent();
                     broadcast.setAction( "com.dormeria.layangdungorestu.Audioplayer_1611661743_f7f573514e.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                     broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                  
                     // Set before sending, so a receiver that calls getCurrentPlaylist gets the
                     // playlist named by PLAYLIST_ID.
                     currentPlaylist = playlist;

                     broadcast.putExtra( "com.dormeria.layangdungorestu.PlaylistManager.extra.FILENAME", fileName );
                     broadcast.putExtra( "com.dormeria.layangdungorestu.PlaylistManager.extra.PLAYLIST_ID", playlist.id );

                     broadcastManager.sendBroadcast( broadcast );
                  }
               }
               else
               {
                  setStatus( PlaylistStatus.CANCELLED_LOADING );
                  broadcastError( fileName, null );
               }
            }
         }
         else if ( "com.dormeria.layangdungorestu.Audioplayer_1611661743_f7f573514e.PlaylistManager.action.EXPAND".equals( action ) )
         {
            setStatus( PlaylistStatus.EXPANDING );
            
            // The local copy keeps the original playlist for the base data even after the static is
            // replaced below.
            Playlist currentPlaylist = Audioplayer_1611661743_f7f573514e_PlaylistManager.currentPlaylist;
            if ( currentPlaylist == null )
            {
               setStatus( PlaylistStatus.ERROR_EXPANDING );
               broadcastError( null, null );
            }
            else
            {
            String currentPlaylistId = currentPlaylist.id;
            // The four resource ids default to 0 when their extras are missing.
            int filesResId = intent.getIntExtra( "com.dormeria.layangdungorestu.PlaylistManager.extra.FILES_RES_ID", 0 );
            int titlesResId = intent.getIntExtra( "com.dormeria.layangdungorestu.PlaylistManager.extra.TITLES_RES_ID", 0 );
            int descriptionsResId = intent.getIntExtra( "com.dormeria.layangdungorestu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
            int trackTypesResId = intent.getIntExtra( "com.dormeria.layangdungorestu.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
            String fileName = intent.getStringExtra( "com.dormeria.layangdungorestu.PlaylistManager.extra.FILENAME" );
            // A null file name passes this check, because "".equals(null) is false. savePlaylist
            // then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals( fileName )
               && intent.getBooleanExtra( "com.dormeria.layangdungorestu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
         
            Playlist playlist = null;
            // A CANCEL received earlier ends the expansion before any resources are read.
            if ( cancelled )
            {
               setStatus( PlaylistStatus.CANCELLED_EXPANDING );
               broadcastError( null, currentPlaylist.id );
               return;
            } 
            else
            {
               Resources res = getResources();
               if ( res != null )
               {
                  // The builder is published to the field before the tracks are added, so a CANCEL
                  // arriving meanwhile can call builder.cancel(). The base playlist's id, title
                  // and metadata carry over to the expanded one.
                  builder = new Playlist.PlaylistBuilder( currentPlaylist.id, currentPlaylist.title );
                  String fileNames[] = res.getStringArray( filesResId );
                  String titles[] = res.getStringArray( titlesResId );
                  String descriptions[] = res.getStringArray( descriptionsResId );
                  String trackTypes[] = res.getStringArray( trackTypesResId );
               
                  builder.description = currentPlaylist.description;
                  builder.artwork = currentPlaylist.artwork;
                  builder.author = currentPlaylist.author;
                  builder.category = currentPlaylist.category;
               
                  playlist = builder.addTracks( fileNames, titles, descriptions, trackTypes ).build();
               }
            }
            // builder stays null only when getResources returned null. Then playlist is also null,
            // and the result is ERROR_EXPANDING.
            if ( builder == null || !builder.isCancelled() )
            {
               if ( playlist != null )
               {
                  setStatus( PlaylistStatus.EXPANDED );
                  AudioService.onPlaylistExpanded( playlist );

                  Intent broadcast = new Intent();
                  broadcast.setAction( "com.dormeria.layangdungorestu.Audioplayer_1611661743_f7f573514e.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                  broadcast.addCategory( Intent.CATEGORY_DEFAULT );
               
                  // The static is replaced before broadcasting, so receivers can fetch the
                  // expanded playlist.
                  Audioplayer_1611661743_f7f573514e_PlaylistManager.currentPlaylist = playlist;

                  broadcast.putExtra( "com.dormeria.layangdungorestu.PlaylistManager.extra.PLAYLIST_ID", playlist.id );

                  broadcastManager.sendBroadcast( broadcast );
                  // The save runs only after the expanded broadcast has gone out, and it reports
                  // through its own SAVED or error broadcast.
                  if ( saveAfterExpanding )
                  {
                     savePlaylist( playlist, fileName );
                  }
               }
               else
               {
                  setStatus( PlaylistStatus.ERROR_EXPANDING );
                  broadcastError( null, currentPlaylistId );
               }
            }
            else
            {
               setStatus( PlaylistStatus.CANCELLED_EXPANDING );
               broadcastError( null, currentPlaylistId );
            }
            }
         }
         else if ( "com.dormeria.layangdungorestu.Audioplayer_1611661743_f7f573514e.PlaylistManager.action.SAVE".equals( action ) )
         {
            // Saves the static currentPlaylist. If none is set, savePlaylist ends in ERROR_SAVING.
            setStatus( PlaylistStatus.SAVING );
            Playlist playlist = currentPlaylist;
            String fileName = intent.getStringExtra( "com.dormeria.layangdungorestu.PlaylistManager.extra.FILENAME" );
         
            savePlaylist( playlist, fileName );
         }
         else if ( "com.dormeria.layangdungorestu.Audioplayer_1611661743_f7f573514e.PlaylistManager.action.CANCEL".equals( action ) )
         {
            // no-op
         }
      }
   }

   /**
    * Runs on the main thread before the intent is queued, so CANCEL takes effect while a long load
    * or expansion is still running on the worker. The intent is still passed to super, where
    * onHandleIntent ignores it.
    */
   @Override
   public int onStartCommand( Intent intent, int flags, int startId )
   {
      if ( intent != null )
      {
         String action = intent.getAction();
         if ( "com.dormeria.layangdungorestu.Audioplayer_1611661743_f7f573514e.PlaylistManager.action.CANCEL".equals( action ) )
         {
            // Nothing in the class resets this flag. Once set, every later LOAD handled by this
            // instance ends in CANCELLED_LOADING, and every later EXPAND ends in
            // CANCELLED_EXPANDING.
            cancelled = true;
            if ( loader != null )
            {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if ( builder != null )
            {
               builder.cancel();
            }
            stopSelf();
         }
      }
      return super.onStartCommand( intent, flags, startId );
   }
}
