/*
 * Menu command that keeps a label, command type and priority; the shortcut character is accepted
 * but never stored.
 */
package net.fenvatro;

import javax.microedition.lcdui.Command;

class MenuItem extends Command {
    public MenuItem(String label, int commandType, int priority) {
        super(label, commandType, priority);
    }
    public MenuItem(String label, int commandType, int priority, char shortcut) {
        super(label, commandType, priority);
    }
    
}
