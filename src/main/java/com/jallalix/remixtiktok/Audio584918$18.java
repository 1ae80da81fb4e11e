package com.jallalix.remixtiktok;

final class Audio584918$18 implements Runnable
{
	final Audio584918 owner;
	final AudioItem track;

	Audio584918$18(Audio584918 owner, AudioItem track)
	{
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void run()
	{
		// Fills the same fields as onInfoLoaded with no track info, leaving artist, album and year
		// empty, then shows dialog 2.
		this.owner.removeDialog(3);
		this.owner.releaseWakeLock();
		this.owner.setupTrackInfoTabs();
		this.owner.trackInfoTitle = track.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = track.description;
		this.owner.setupTrackInfo();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
