/*
 * Applies a track tag that has been read to the main screen on the UI thread. It closes the
 * progress dialog and the old info dialog, fills the activity's info fields from the tag, or with
 * empty strings when there is none, rebuilds the text and shows dialog 2.
 */
package com.dormeria.layangdungorestu;

final class AudioplayerInfoCallback implements TrackInfoListener
{
   final Audioplayer_1611663086_5f44f9c153    owner;
   final   AudioItem         item;

   AudioplayerInfoCallback( Audioplayer_1611663086_5f44f9c153 audioplayer, AudioItem audioItem )
   {
      owner = audioplayer;
      item = audioItem;
   }

   @Override
   public final void onTrackInfo( TrackInfo trackInfo )
   {
      owner.removeDialog( 3 );
      Audioplayer_1611663086_5f44f9c153.removeInfoDialog( owner );
      owner.infoTitle = item.title;
      if ( trackInfo != null )
      {
         owner.infoArtist = trackInfo.artist;
         owner.infoAlbum = trackInfo.album;
         owner.infoYear = trackInfo.year;
      } else
      {
         owner.infoArtist = "";
         owner.infoAlbum = "";
         owner.infoYear = "";
      }
      owner.infoComment = "";
      owner.infoFileName = item.fileName;
      // The text must be rebuilt before showDialog(2), because the dialog was removed and is
      // created anew from infoText.
      Audioplayer_1611663086_5f44f9c153.updateInfoText( owner );
      owner.infoReady = true;
      Audioplayer_1611663086_5f44f9c153.endInfoRequest( owner );
      owner.showDialog( 2 );
   }
}
