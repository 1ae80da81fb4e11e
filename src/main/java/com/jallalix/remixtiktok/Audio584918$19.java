package com.jallalix.remixtiktok;

import android.widget.Toast;

final class Audio584918$19 implements Runnable
{
	final Audio584918 owner;

	Audio584918$19(Audio584918 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Removes dialog 3 and reports the failure with a long toast.
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
