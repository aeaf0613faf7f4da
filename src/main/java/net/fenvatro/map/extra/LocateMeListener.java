package net.fenvatro.map.extra;

/**
 * Listener that LocateMe keeps; LocateMe does not call it yet.
 */
public interface LocateMeListener {
}
