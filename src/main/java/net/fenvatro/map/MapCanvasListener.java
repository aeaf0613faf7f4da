package net.fenvatro.map;

/**
 * Hears the map: the place the user opens, and every key before the map acts on it.
 */
public interface MapCanvasListener
{
    /**
     * MapMain answers with a form of the place's details.
     */
    public void oneLocationSelected(MapCanvas map, OneLoc theLoc);

    /**
     * @return true when the map shall handle the key itself.
     */
    public boolean mapKeyPressed(MapCanvas map, int keyCode);
}
