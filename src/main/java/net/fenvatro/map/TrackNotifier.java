package net.fenvatro.map;

/**
 * Told when a track is listed, when it has loaded (or failed to) and when it is stored.
 */
public interface TrackNotifier
{
    public void onTrackCreated(Track t);

    public void onTrackLoaded(Track t);

    public void onTrackSaved(Track t);
}
