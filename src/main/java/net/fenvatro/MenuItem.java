package net.fenvatro;

import javax.microedition.lcdui.Command;

class MenuItem extends Command {
    public MenuItem(String s, int i, int i1) {
        super(s, i, i1);
    }
    public MenuItem(String s, int i, int i1,  char c ) {
        super(s, i, i1);
    }
    
}
