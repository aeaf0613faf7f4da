/*
 * Shows a form for one location tag and stores it when Tag is pressed. fields holds date, time,
 * latitude and longitude, plus name and text at indexes 4 and 5 in edit mode. Tag rejects a name
 * already in the "Pags" index of the "Lists" store, ignoring case. Otherwise it appends the name
 * to that index, writes the whole tag as one '$'-separated "Body" in a store named after the tag,
 * and returns to nextDisplayable.
 */
package tests;

import meldaren.PropsRS;
import meldaren.Tools;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import net.fenvatro.util.UtilMidp;

public class TagForm implements CommandListener 
{
	private Display 		display;
	private Command 		backCommand, tagCommand;
	private String 			lat, lon, date, time, name, body; 
	private Form 			myForm;
	private TextField		optionTxt, nameTF;
	private StringItem 		latI, lonI;
	private Displayable		nextDisplayable;
	private PropsRS			lists;
	private boolean			edith;
	private TagList		tagList;

	public TagForm(Display display, Displayable nextDisplayable, String []fields, boolean edith, TagList tagList, PropsRS lists) 
	{
		this.display = display;
		this.nextDisplayable = nextDisplayable;
		this.edith = edith;
		
		this.lat = Tools.round(Double.parseDouble(fields[2]), 0, 5);
		this.lon = Tools.round(Double.parseDouble(fields[3]), 0, 5);
		
		this.date = fields[0];
		this.time = fields[1];
		
		if(lists == null)
			this.lists = new PropsRS("Lists");
		else this.lists = lists;
		// Starting the index as an empty string keeps the later += from beginning with "null".
		if(this.lists.get("Pags") == null)
			this.lists.set("Pags","");
		
		myForm = new Form("New Tag");
	 	
       backCommand = new Command("Back", Command.EXIT, 0);
       tagCommand = new Command("Tag", Command.SCREEN, 1);
       	 latI = new StringItem("Latitude", lat);
         lonI = new StringItem("Longitude", lon);
		 StringItem dateI = new StringItem("Date: ",date);
         StringItem timeI = new StringItem("Time: ",time);

         // Only a new tag gets Back. When TagList.edith opens this form, it has already erased the
         // old tag, so Tag is what writes it back.
         if(!edith) 
         {
             myForm.addCommand(backCommand);
        	 optionTxt = new TextField("Optional text", "Interesting place", 50, TextField.ANY);
        	 // The default name is the date and time joined by "-".
        	 nameTF = new TextField("Tag name", date+"-"+time, 35, TextField.ANY);
         }
         else 
         {
        	 nameTF = new TextField("Tag name", fields[4], 35, TextField.ANY);
        	 optionTxt = new TextField("Optional text", fields[5], 50, TextField.ANY);
        	 this.tagList = tagList;
         }
       myForm.addCommand(tagCommand);
       myForm.append(nameTF);
       myForm.append(dateI);
       myForm.append(timeI);
      	 myForm.append(latI);
      	 myForm.append(lonI);
      	 myForm.append(optionTxt);

       myForm.setCommandListener(this);
       display.setCurrent(myForm);
	}

	public void commandAction(Command c, Displayable d) 
	{
		if (c == backCommand){
		    lists.save();
			display.setCurrent(nextDisplayable);
		}
		else if (c == tagCommand)
			checkExist();
	}
	
	public void checkExist()
	{
		name = nameTF.getString();
		
		String pags = lists.get("Pags");
		// '$' is the separator used for both the name index and the tag body.
		String names[] = UtilMidp.explode(pags, '$');
		
		for(int i = 0; i < names.length; i++)
			if ( name.equalsIgnoreCase(names[i]) )
			{
				Alert mer = new Alert("Tag already","Sorry, but this tag name already exist. Change the name and try again", null, AlertType.WARNING );
				mer.setTimeout(Alert.FOREVER);
				// An alert shown without a next screen returns to this form once dismissed, so the
				// user can change the name and press Tag again.
				display.setCurrent(mer);
				return;
			}
		
		// Each name is followed by '$', so the index grows from "" to "Park$" to "Park$Lake$".
		pags += name+"$";
		lists.set("Pags", pags);
		
		buildBody();
	}
	
	public void buildBody(){
		// Pieces 0 to 5 are name, date, time, latitude, longitude and text, the order
		// TagList.studyBody reads them in.
		body = name+"$"+date+"$"+time+"$"+lat+"$"+lon+"$"+optionTxt.getString()+"$";
		PropsRS la = new PropsRS(name);
		la.set("Body", body);
		la.save();
		lists.save();
		// In edit mode nextDisplayable is the TagList, which is rebuilt from the saved index
		// before it is shown.
		if(edith)
		{
			tagList.buildList(true);
			display.setCurrent(nextDisplayable);
		}
		else
			display.setCurrent(nextDisplayable);
	}

}
