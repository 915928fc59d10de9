package com.bralara.lagu.malaysia.lengkap;

final class Audio437308$18
    implements Runnable
{

    @Override
    public void run()
    {
        owner.removeDialog(3);
        Audio437308.access$5300(owner);
        Audio437308.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio437308.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio437308 owner;
    final AudioItem item;

    Audio437308$18(Audio437308 audio437308, AudioItem audioitem)
    {
        owner = audio437308;
        item = audioitem;
    }

}
