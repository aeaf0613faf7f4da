package net.fenvatro.map;

/**
 * Tiles drawn over the map (provider 4 of BufferImage).
 */
public interface MapCustomOverlay
{
    /**
     * @return true when the base map shall be drawn below the overlay.
     */
    public boolean isTransparent();

    /**
     * @return the URL of the tile at column x, row y of the zoom level (0 shows the whole world).
     */
    public String getTileUrl(int x, int y, int zoom);
}
