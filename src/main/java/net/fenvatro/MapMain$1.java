package net.fenvatro;

import javax.microedition.midlet.MIDlet;

final class MapMain$1 extends Thread
{
	private final MapMain main;
	
	MapMain$1(MapMain main)    {
	this.main = main;
	}
	
	public void run()
	{
	try
	{
	main.destroyApp(false);
	}
	catch (Exception e)
	{
	e.printStackTrace();
	}
	((MIDlet) main).notifyDestroyed();
	}
}
