/*
 * Runnable bound to the outer object, which also serves as the Toast context, replacing dialog 3
 * with a long message to the user.
 */
package com.renletix.djrmxttdonate;

import android.widget.Toast;

final class Audioplayer_1586188829_0ad584c8ce$19
  implements Runnable
{
  final Audioplayer_1586188830_28fdd2588b outer;
  
  Audioplayer_1586188829_0ad584c8ce$19(Audioplayer_1586188830_28fdd2588b outer)
  {
    this.outer = outer;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    
    // Dismisses dialog 3 and shows a toast instead.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
