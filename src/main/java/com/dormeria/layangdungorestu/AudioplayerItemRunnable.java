/*
 * Fills the info dialog for a track whose tag came back empty, with only the title and file name
 * set and the other fields cleared.
 */
package com.dormeria.layangdungorestu;

final class AudioplayerItemRunnable implements Runnable
{
   final Audioplayer_1611663086_5f44f9c153 owner;
   final AudioItem item;

   AudioplayerItemRunnable( Audioplayer_1611663086_5f44f9c153 audioplayer, AudioItem audioItem )
   {
      owner = audioplayer;
      item = audioItem;
   }

   @Override
   public final void run()
   {
      owner.removeDialog( 3 );
      Audioplayer_1611663086_5f44f9c153.removeInfoDialog( owner );
      // This runs on the UI thread, so ending the request before the fields are set cannot let
      // another answer slip in.
      Audioplayer_1611663086_5f44f9c153.endInfoRequest( owner );
      owner.infoTitle = item.title;
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoYear = "";
      owner.infoComment = "";
      owner.infoFileName = item.fileName;
      Audioplayer_1611663086_5f44f9c153.updateInfoText( owner );
      owner.infoReady = true;
      owner.showDialog( 2 );
   }
}
