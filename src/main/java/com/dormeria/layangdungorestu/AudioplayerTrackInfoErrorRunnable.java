/*
 * Closes dialog 3 on the owner and shows a long toast with the unable_to_get_track_info string,
 * using the owner as the toast's context.
 */
package com.dormeria.layangdungorestu;

import android.widget.Toast;

final class AudioplayerTrackInfoErrorRunnable implements Runnable
{
   final Audioplayer_1611663086_5f44f9c153    owner;

   AudioplayerTrackInfoErrorRunnable( Audioplayer_1611663086_5f44f9c153 audioplayer )
   {
      owner = audioplayer;
   }

   @Override
   public final void run()
   {
      owner.removeDialog( 3 );
      Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
   }
}
