/*
 * Removes dialog 3 from the owner and shows a long toast saying track info could not be obtained.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.widget.Toast;

final class Audio442247$19 implements Runnable
{
	final Audio442247 owner;
	
	Audio442247$19(final Audio442247 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
