package net.fenvatro.map;

/**
 * Hears the places of one track on the map.
 */
public interface TrackListener
{
    public void onLocSelected(Track t, OneLoc theLoc);

    /**
     * @return true when the listener has opened the place itself.
     */
    public boolean onLocOpened(Track t, OneLoc theLoc);
}
