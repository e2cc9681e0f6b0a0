package com.dormeria.layangdungorestu;

/**
 * Forwards a resolved item to the owner and keeps the message of codes NO_FILE_NAME and
 * FILE_NOT_FOUND as its error text.
 */
final class AudioplayerItemListener implements ItemResolver.Listener
{
   final   Audioplayer_1611663086_5f44f9c153    owner;
   final   AudioItem         item;

   AudioplayerItemListener( Audioplayer_1611663086_5f44f9c153 audioplayer, AudioItem audioItem )
   {
      owner = audioplayer;
      item = audioItem;
   }

   @Override
   public final void onResolved( ResolvedItem result )
   {
      // The item goes along, but only the resolved file name is played.
      Audioplayer_1611663086_5f44f9c153.playResolvedItem( owner, item, result );
   }

   @Override
   public final void onStatus( String message, int code )
   {
      switch ( code )
      {
      default:
         break;

      // Other status codes are ignored and leave errorMessage unchanged.
      case ItemResolver.FILE_NOT_FOUND:
      case ItemResolver.NO_FILE_NAME:
         // playItem shows this message only if it is set before resolve returns.
         owner.errorMessage = message;
         break;
      }
   }
}
