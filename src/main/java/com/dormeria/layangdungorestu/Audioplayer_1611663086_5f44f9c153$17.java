package com.dormeria.layangdungorestu;

/**
 * Fills the owner's info fields from the track info and shows dialog 2 in place of dialog 3.
 */
final class AudioplayerInfoCallback implements TrackInfoListener
{
   final Audioplayer_1611663086_5f44f9c153    owner$1;
   final   AudioItem         val$item;

   AudioplayerInfoCallback( Audioplayer_1611663086_5f44f9c153 audioplayer, AudioItem audioitem )
   {
      owner$1 = audioplayer;
      val$item = audioitem;
   }

   @Override
   public final void onTrackInfo( TrackInfo trackInfo )
   {
      owner$1.removeDialog( 3 );
      Audioplayer_1611663086_5f44f9c153.access$5300( owner$1 );
      owner$1.infoTitle = val$item.title;
      // Null info yields empty strings, so the dialog never reads stale values from a previous
      // item.
      if ( trackInfo != null )
      {
         owner$1.infoArtist = trackInfo.artist;
         owner$1.infoAlbum = trackInfo.album;
         owner$1.infoYear = trackInfo.year;
      } else
      {
         owner$1.infoArtist = "";
         owner$1.infoAlbum = "";
         owner$1.infoYear = "";
      }
      owner$1.infoComment = "";
      owner$1.infoFileName = val$item.fileName;
      Audioplayer_1611663086_5f44f9c153.access$5100( owner$1 );
      // infoReady is set only after every field is filled.
      owner$1.infoReady = true;
      Audioplayer_1611663086_5f44f9c153.access$5500( owner$1 );
      owner$1.showDialog( 2 );
   }
}
