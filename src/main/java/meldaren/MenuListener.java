/*
 * Receives the index of the item chosen in a Menu.
 */
package meldaren;

public interface MenuListener
{ public void menuItemChoosen(int n);
}
