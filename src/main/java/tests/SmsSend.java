package tests;

import meldaren.PropsRS;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Builds and sends an SMS with the current coordinates and an editable text; the number field
 * starts with the stored "Seppings.sms".
 */
public class SmsSend implements CommandListener 
{
	private Sender sender;
	private Display 		display;
	private Command 		backCommand, sendCommand;
	private String 		lat, lon, number, body;
	private Form 			myForm;
	private TextField		optionTxt, numero;
	private StringItem 		latI, lonI;
	private Displayable		nextDisplayable;

	public SmsSend(Display display, Displayable nextDisplayable, PropsRS props, String lon, String lat, boolean urgent) 
	{
		this.display = display;
		this.nextDisplayable = nextDisplayable;
		this.lat = lat;		this.lon = lon;
		number = props.get("Seppings.sms");
				
		myForm = new Form("SMS send");
	 	sender = Sender.getInstance();
	 	
       backCommand = new Command("Back", Command.EXIT, 0);
       sendCommand = new Command("Send", Command.SCREEN, 1);
       
       // The field holds 15 characters, as many as the settings field allows.
       numero = new TextField("Number", number, 15, TextField.NUMERIC);	 
       // The urgent flag only changes the default message text.
       if(!urgent)
       optionTxt = new TextField("Optional text", "Take a look of this place", 50, TextField.ANY);
       else optionTxt = new TextField("Optional text", "Please, i need help. Come!!!", 50, TextField.ANY);
         latI = new StringItem("Latitude", lat);
         lonI = new StringItem("Longitude", lon);
	
       myForm.addCommand(backCommand);
       myForm.addCommand(sendCommand);
       	 myForm.append(numero);
       	 myForm.append(latI);
       	 myForm.append(lonI);
       	 myForm.append(optionTxt);

       myForm.setCommandListener(this);
       display.setCurrent(myForm);
	}
    
	public void commandAction(Command c, Displayable d) 
	{
		if (c == backCommand)
		    display.setCurrent(nextDisplayable);
		else if (c == sendCommand){
			buildBody();
			number = numero.getString();
			// The body is built before the number is read, and both are read at Send time, so
			// edits the user makes on the form are used. The screen goes back first, so an error of
			// the sending comes over it.
		    display.setCurrent(nextDisplayable);
			sendSMS();
		}
	}
	
	public void sendSMS()
	{	
		// Only RuntimeException is caught; the failure is printed and shown over nextDisplayable,
		// after the screen change that Send queues.
		try
		{
			sender.sendMsg(this.number, "1234", this.body);
		}
		catch( final RuntimeException e )
		{
			e.printStackTrace();
			display.callSerially(new Runnable() {
				public void run() {
					Methods.display(e, nextDisplayable);
				}
			});
		}
	}
	
	public void buildBody(){
		body = "My location \nLatitude: "+lat+"\nLongitude: "+lon+"\n"+optionTxt.getString();
	
	}

}
