/*
 * Shows an SOS screen that plays an alarm sound on a one-minute timer until Ok ends the MIDlet.
 * The interval and loop fields, seeded from "Seppings.sos" and "Seppings.sol", are read on every
 * tick. When the alarm is off and the minute count is a multiple of the interval, the alarm
 * starts; once it has played for loop ticks, it stops. Ok cancels the timer, stops the alarm and
 * the backlight flashing, saves RambleCoach.props and calls notifyDestroyed.
 */
package tests;

import meldaren.Alarm;
import meldaren.PropsRS;

import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

public class SosCall implements CommandListener 
{
    Alarm alarm;
	private Timer trackTimer;
	/**
	 * Minutes elapsed since the first tick. With interval 15 and loop 1, the alarm starts at ticks
	 * 0, 15 and 30 and stops one tick later each time.
	 */
	int chrono = 0;
	boolean on;
	TextField interval;
	TextField loop;
	/**
	 * playing counts the ticks the alarm has sounded in the current round and is reset to 0 when
	 * it stops.
	 */
	int intervalI, loopI, playing = 0;
	
	String intervalS, loopS;
	public SosCall(PropsRS props)
	{
		on = false;
		
		interval = new TextField("Interval (minutes)", props.get("Seppings.sos"), 3, TextField.NUMERIC);
		loop = new TextField("Loop (minutes)", props.get("Seppings.sol"), 1, TextField.NUMERIC);
		
		alarm = Alarm.getInstance();
	    alarm.setSoundFile("/sos.wav", "audio/x-wav");
	    alarm.setVolume(100);
	    
		java.util.TimerTask timerTask = new java.util.TimerTask()
		{
			public void run() {

				    // The fields are read again on every tick, so edits take effect on the next
				    // minute. An empty or unreadable field falls back to 15 or 1, and so does an
				    // interval below 1.
				    intervalS = interval.getString();
					if( intervalS.equalsIgnoreCase("") )
						intervalI = 15;
					else try { intervalI = Integer.parseInt( intervalS ); } catch (NumberFormatException e) { intervalI = 15; }
					// Falling back here also keeps chrono%intervalI from dividing by zero.
					if( intervalI < 1 )
						intervalI = 15;
			
					loopS = loop.getString();
				    if( loopS.equalsIgnoreCase("") )
				    	loopI = 1;
				    else try { loopI = Integer.parseInt(loopS); } catch (NumberFormatException e) { loopI = 1; }
					
					if(on)
						playing++;
					
					if(!on && chrono%intervalI == 0)
					{
						alarm.on(true);
						on = true;
					}
					else if(on && playing >= loopI)
					{
						alarm.off();
						on = false;
						playing = 0;
					}
					
				chrono++;
			}
		};
		
		trackTimer = new Timer();
		// The zero delay runs the first tick at once, so the alarm starts as the screen opens.
		trackTimer.schedule(timerTask, 0L, 60000L); //1 minute
		
		Form form = new Form("SOS call");
		Command okCommand = new Command("Ok", Command.EXIT, 0);
		
		form.append(new ImageItem(null, Methods.loadImage("/sound.png"), ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER | ImageItem.LAYOUT_CENTER, null));
		form.append(interval);
		form.append(loop);
		form.addCommand(okCommand);
		form.setCommandListener(this);
		Display.getDisplay(RambleCoach.instance).setCurrent(form);
	}
	
	public void commandAction(Command c, Displayable d) 
    {
		trackTimer.cancel();
		if (on)
			alarm.off();

		RambleCoach.flashBacklight.stop();
      	RambleCoach.props.save();
      	System.gc();
      	RambleCoach.instance.notifyDestroyed();
    }
    
}
