/*
 * Builds a settings screen for the values stored under the "Seppings." keys of a PropsRS, and
 * shows it as soon as it is constructed. The constructor fills the fields from stored values when
 * "Seppings.acc" exists, and from built-in defaults otherwise. Save parses the four numeric
 * fields, writes all six values back, saves the store, switches to nextDisplayable and then calls
 * RambleCoach.destroyOld(1). Help shows an explanation over this form through Methods.display.
 */
package tests;

import meldaren.PropsRS;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class SettingForm extends Form implements CommandListener
{

	private Command saveCommand; 
	private Command helpCommand; 
	/**
	 * Parsed copies of the numeric fields; they are filled only during Save, just before being
	 * written to props.
	 */
	private int acc, zom, sos, sol;
	private String sms; 
	private TextField accIn, smsIn, zomIn, sosIn, solIn;
	private ChoiceGroup cg;
	private Display display;
	private Displayable nextDisplayable;
	private PropsRS props;
	/**
	 * stringTemp is shared scratch for each field's text; sat holds "true" or "false" for the view
	 * mode.
	 */
	private String stringTemp, sat;

	public SettingForm(PropsRS props, Display display, Displayable nextDisplayable) 
	{
		super("Settings");
		this.props = props;
		saveCommand = new Command("Save", Command.SCREEN, 0);
		helpCommand = new Command("Help", Command.SCREEN, 1);

		addCommand(saveCommand);
		addCommand(helpCommand);

		deleteAll();

		this.display = display;
		this.nextDisplayable = nextDisplayable;

		String[] ViewModeS = {"Satelital mode", "Street mode"};
		
		StringItem instructionsI =  new StringItem("Instructions: ", null);
		StringItem myin =  new StringItem(null, "Please entrance your preferences\nIf any question press help, there you will see for example which units the fields refer");
		
		// Only the presence of the accuracy key decides the branch, so the other keys are read
		// only when it is stored.
		if( props.get("Seppings.acc") == null )
		{
		 accIn = new TextField("Accuracy", "30", 4, TextField.DECIMAL);
		 smsIn = new TextField("Sms Number", "0700000000", 15, TextField.NUMERIC);
		 zomIn = new TextField("Zoom level", "7", 2, TextField.NUMERIC);
		 sosIn = new TextField("SOS interval", "15", 2, TextField.NUMERIC);
		 solIn = new TextField("SOS loop", "1", 1, TextField.NUMERIC);
		 // In an EXCLUSIVE group the first element, "Satelital mode", starts selected, so new
		 // settings default to the satellite view.
		 cg = new ChoiceGroup("View Mode", ChoiceGroup.EXCLUSIVE, ViewModeS, null);
		} 
		else 
			{
			 stringTemp = String.valueOf(props.getInt("Seppings.acc"));
			 accIn = new TextField("Accuracy", stringTemp, 4, TextField.DECIMAL);
			 stringTemp = props.get("Seppings.sms");
			 smsIn = new TextField("SMS Number", stringTemp, 15, TextField.NUMERIC);
			 stringTemp = String.valueOf(props.getInt("Seppings.zom"));
			 zomIn = new TextField("Zoom level", stringTemp, 2, TextField.NUMERIC);
			 stringTemp = String.valueOf(props.getInt("Seppings.sos"));
			 sosIn = new TextField("SOS interval", stringTemp, 2, TextField.NUMERIC);
			 stringTemp = String.valueOf(props.getInt("Seppings.sol"));
			 solIn = new TextField("SOS loop", stringTemp, 1, TextField.NUMERIC);
			 cg = new ChoiceGroup("View Mode", ChoiceGroup.EXCLUSIVE, ViewModeS, null);
			 // The stored text "true" selects index 0 (satellite); any other value, or a missing
			 // key, selects index 1 (street).
			 cg.setSelectedIndex("true".equals(props.get("Seppings.sat")) ? 0 : 1, true);
			}
		
		append(instructionsI);
		append(myin);
		append(accIn);
		append(smsIn);
		append(zomIn);
		append(sosIn);
		append(solIn);
		append(cg);

		// The listener is set before the form is made current, so Save and Help work from the
		// moment it appears.
		setCommandListener(this);

		// Constructing the form is enough to show it; callers do not need to set it current
		// themselves.
		display.setCurrent(this);
	}

	public void commandAction(Command c, Displayable d) 
	{
		if (c == saveCommand) 
		{
			// An empty field, or text such as "12.5" from the DECIMAL field, is no whole number:
			// the form stays, with an alert, and nothing is saved.
			try {
			stringTemp = accIn.getString();
			acc = Integer.valueOf(stringTemp).intValue();
			stringTemp = smsIn.getString();
			sms = stringTemp;
			stringTemp = zomIn.getString();
			zom = Integer.valueOf(stringTemp).intValue();
			stringTemp = sosIn.getString();
			sos = Integer.valueOf(stringTemp).intValue();
			stringTemp = solIn.getString();
			sol = Integer.valueOf(stringTemp).intValue();
			} catch (NumberFormatException e) {
				// after the screen that a menu may have queued
				display.callSerially(new Runnable() {
					public void run() {
						Methods.display("Please enter whole numbers only", SettingForm.this);
					}
				});
				return;
			}

			// Numbers are stored as ints and read back with getInt in the constructor, while the
			// view mode below is stored as the text "true" or "false".
			props.set("Seppings.acc",acc);
			props.set("Seppings.sms", sms);
			props.set("Seppings.zom", zom);
			props.set("Seppings.sos", sos);
			props.set("Seppings.sol", sol);
			
			// Index 0 is "Satelital mode", following the order of ViewModeS.
			if(cg.getSelectedIndex() == 0)
				sat = "true";
			else sat = "false";
				
			props.set("Seppings.sat",sat);
			props.save();

			// The next screen is made current before RambleCoach.destroyOld(1) runs.
			display.setCurrent(nextDisplayable);
			
			RambleCoach.destroyOld(1);
		}
		else if (c == helpCommand)
		     Methods.display("Instructions\n\nAccuracy\nThis field represents the interval (how often in seconds) in which your position will be taken while you are moving\nA great number in low speed\nA small number in high speed\n\nSMS Number\nThis field represents the default destination number\nEach time you’ll send a SMS you’ll have a field to change it if you wish it\n\nZoom level\nIs linked to the “View Mode” they represent your defaults preference about map loading when you use the option “My position”\nIn this way, you could spend less streaming kilobytes. Its value goes from 0 to 16 (16 being the closest)\n\nSOS interval\nThis field represents the interval (how often in minutes) an alarm will sound if you haven’t changed your position in 7 inunterrupted minutes\n\nSOS loop\nThis field represents for how long (minutes) the alarm will sound looping",this);
	}

}
