package com.jallalix.remixtiktok;

final class Audio584918$17 implements TrackInfoListener
{
	final Audio584918 owner;
	final AudioItem track;

	Audio584918$17(Audio584918 owner, AudioItem track)
	{
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo)
	{
		// Dialog 3 is removed and the wake lock released before the fields are filled and dialog 2
		// is shown.
		this.owner.removeDialog(3);
		this.owner.releaseWakeLock();
		this.owner.trackInfoTitle = track.title;
		// Without track info, artist, album and year are empty. The title and description always
		// come from the track.
		if (trackInfo != null)
		{
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = track.description;
		this.owner.setupTrackInfo();
		this.owner.showingTrackInfo = true;
		this.owner.setupTrackInfoTabs();
		this.owner.showDialog(2);
	}
}
