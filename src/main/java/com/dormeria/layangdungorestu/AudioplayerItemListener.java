package com.dormeria.layangdungorestu;

/**
 * Forwards a resolved item to the owner and keeps the message of codes -1 and -3 as its error
 * text.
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
      Audioplayer_1611663086_5f44f9c153.playResolvedItem( owner, item, result );
   }

   @Override
   public final void onStatus( String s, int i )
   {
      switch ( i )
      {
      default:
         break;

      // Other status codes are ignored and leave errorMessage unchanged.
      case -3: 
      case -1: 
         owner.errorMessage = s;
         break;
      }
   }
}
