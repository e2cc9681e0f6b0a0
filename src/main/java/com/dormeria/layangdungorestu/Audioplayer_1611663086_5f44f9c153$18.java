package com.dormeria.layangdungorestu;

/**
 * Shows dialog 2 with only the title and file name when no track info is available.
 */
final class AudioplayerItemRunnable implements Runnable
{
   final Audioplayer_1611663086_5f44f9c153 owner$1;
   final AudioItem val$item;

   AudioplayerItemRunnable( Audioplayer_1611663086_5f44f9c153 audioplayer, AudioItem audioitem )
   {
      owner$1 = audioplayer;
      val$item = audioitem;
   }

   @Override
   public final void run()
   {
      // Dialog 3 is removed before dialog 2 is shown so both are never open at once.
      owner$1.removeDialog( 3 );
      Audioplayer_1611663086_5f44f9c153.access$5300( owner$1 );
      Audioplayer_1611663086_5f44f9c153.access$5500( owner$1 );
      owner$1.infoTitle = val$item.title;
      owner$1.infoArtist = "";
      owner$1.infoAlbum = "";
      owner$1.infoYear = "";
      owner$1.infoComment = "";
      owner$1.infoFileName = val$item.fileName;
      Audioplayer_1611663086_5f44f9c153.access$5100( owner$1 );
      owner$1.infoReady = true;
      owner$1.showDialog( 2 );
   }
}
