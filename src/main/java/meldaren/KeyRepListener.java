/*
 * Receives a repeated key code with its press count from KeyRep.
 */
package meldaren;

public interface KeyRepListener
{ public void keyRepAction(int key, int counter);
}
