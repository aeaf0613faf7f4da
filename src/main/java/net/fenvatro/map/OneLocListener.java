package net.fenvatro.map;

/**
 * Told when the icon of a place has arrived, so the place can be drawn again.
 */
public interface OneLocListener
{
    public void iconDownloaded(OneLoc theLoc);
}
