/*
 * Lists the tag names kept in the "Pags" index of the "Lists" store and acts on the selected one.
 * which() copies the selected name into a field, and studyBody() loads that tag's "Body" store
 * into the date, time, position and text fields, so actions call them in that order. Details shows
 * the values on a form, Go to marks the tag on a MapCanvas, Erase asks for confirmation before
 * deleting, and Edith erases the tag and reopens it in a TagForm. When no tag remains, an alert
 * leads back to nextDisplayable and RambleCoach.destroyOld(3) is called.
 */
package tests;

import meldaren.PropsRS;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import net.fenvatro.map.MapCanvas;
import net.fenvatro.map.OneLoc;
import net.fenvatro.util.UtilMidp;

public class TagList extends List implements CommandListener
{
	private Command 		viewCommand, gotoCommand, eraseCommand, edithCommand, backCommand, infoCommand, yesCommand, noCommand;
	private Display 		display;
	private Displayable		nextDisplayable;
	private PropsRS			lists;
	private String			frase, body, name, date, time, lat, lon, opTxt;
	private MapCanvas 		m_map;
	Alert erased;

	public TagList(Display display, Displayable nextDisplayable, MIDlet midlet) 
	{
		super("Tags list", List.IMPLICIT);
		UtilMidp.checkMIDP( midlet );
		
		m_map = new MapCanvas();
    	m_map.init();
    	
		this.display = display;
		this.nextDisplayable = nextDisplayable;
		
		lists = new PropsRS("Lists");
		if(lists.get("Pags") == null)
		{
			Alert mer = new Alert("No tags", "Sorry, but you haven't set any tag", null, AlertType.WARNING );
			mer.setTimeout(Alert.FOREVER);
			lists.save();
			display.setCurrent(mer, nextDisplayable);
		    RambleCoach.destroyOld(3);
		}
		else frase = lists.get("Pags");
		
	 	viewCommand = new Command("Details", Command.SCREEN, 0);
	 	gotoCommand = new Command("Go to", Command.SCREEN, 1);
	 	edithCommand = new Command("Edith", Command.SCREEN, 2);
	 	eraseCommand = new Command("Erase", Command.SCREEN, 3);
	 	backCommand = new Command("Back", Command.SCREEN, 4);
	 	infoCommand = new Command("Info", Command.SCREEN, 5);
	 	// Yes and No go on the erase alert, not on the list; their events reach commandAction
	 	// through the alert's listener.
	 	yesCommand = new Command("Yes", Command.SCREEN, 1);
	 	noCommand = new Command("No", Command.SCREEN, 0);
	 	
	 	addCommand(viewCommand);
	 	addCommand(gotoCommand);
	 	addCommand(eraseCommand);
	 	addCommand(edithCommand);
	    addCommand(backCommand);
	    
	    setCommandListener(this);
	    
	    buildList(false);
	    
	    if(size()==0)
		{
			Alert mer = new Alert("No tags", "Sorry, but you haven't set any tag", null, AlertType.WARNING);
			mer.setTimeout(Alert.FOREVER);
			lists.save();
			display.setCurrent(mer, nextDisplayable);
		    RambleCoach.destroyOld(3);
		}
	    else
	    	display.setCurrent(this);
	}
	
    /**
     * Needs name set by which() first. Piece 0 of the body is the name, so the other values are
     * read from index 1 on.
     */
    public void studyBody(){
     	PropsRS la = new PropsRS(name);
     	body = la.get("Body");
     	String temp[] = UtilMidp.explode(body, '$');
     	date = temp[1];
     	time = temp[2];
     	lat = temp[3];
     	lon = temp[4];
     	opTxt = temp[5];
     	la.save();
     }
  
	public void commandAction(Command c, Displayable d) 
	{
		if (c == viewCommand) 
		{
			which();
			studyBody();
			Form viewForm = new Form("Tag details");
			viewForm.addCommand(backCommand);
			viewForm.setCommandListener(this);
			StringItem nameI = new StringItem("Name: ",name);
			StringItem dateI = new StringItem("Date: ",date);
			StringItem timeI = new StringItem("Time: ",time);
			StringItem latI = new StringItem("Latitude: ",lat);
			StringItem lonI = new StringItem("Longitude: ",lon);
			StringItem opTxtI = new StringItem("Optional texte: ",opTxt);
			viewForm.append(nameI); 
			viewForm.append(dateI); 
			viewForm.append(timeI); 
			viewForm.append(latI); 
			viewForm.append(lonI); 
			viewForm.append(opTxtI); 
			display.setCurrent(viewForm);
		}
		else if (c == gotoCommand) 
		{
			which();
			studyBody();
			float lonf = Float.valueOf(lon).floatValue();
			float latf = Float.valueOf(lat).floatValue();
			OneLoc la = new OneLoc(lonf, latf);
			la.m_type=OneLoc.ICON_CIRCLE;
			la.name= name;
			la.description = opTxt;
			
			// The place list is cleared first so only the chosen tag is marked. Longitude goes
			// before latitude both in OneLoc and in the goTo string.
			m_map.m_listMyPlaces.removeAllElements();
    		m_map.m_listMyPlaces.addElement(la);

			m_map.goTo(lon+" "+lat+" 8 true");
			// The map's commands are routed here, so its Back and Info fall into the branches
			// below.
			m_map.addCommand(backCommand);
			m_map.addCommand(infoCommand);
			m_map.setCommandListener(this);
			display.setCurrent(m_map);
		}
		else if (c == eraseCommand) 
		{
			which();
			erased = new Alert("Erase Tag", "Are you sure youn want to erase this tag", null, AlertType.WARNING);
			erased.setTimeout(Alert.FOREVER);
			erased.addCommand(yesCommand);
			erased.addCommand(noCommand);
			erased.setCommandListener(this);
			display.setCurrent(erased);
		}
			
		else if (c == edithCommand) 
		{
			which();
			edith();
		}
		
	    else if (c == infoCommand)
	    {
	    	Methods.j2meMapInfo(display.getCurrent());
	    }
		
		else if (c == backCommand)
		{
			// Only the list's own title sends Back to nextDisplayable; other screens, such as the
			// details form, return to the list. Putting the literal first also handles a null
			// title.
			if( "Tags list".equals(d.getTitle()) )
			{
				lists.save();
				display.setCurrent(nextDisplayable);
			    RambleCoach.destroyOld(3);
			}
			else
				display.setCurrent(this);
			
		}
		
		else if( d == erased )
		{
			if ( c == yesCommand)
				erase(false);
			else if(c == noCommand)
				display.setCurrent( this );
		}
	}
	
	public void buildList(boolean a)
	{
		if( a )
		{
			// a is true after TagForm has saved, so the index is reread from the store instead of
			// the cached frase.
			lists = new PropsRS("Lists");
			frase = lists.get("Pags");
		}
		
		this.deleteAll();
		
		String temp[] = (UtilMidp.explode(frase, '$'));
		int lengthT = temp.length;
		
		// No pieces, or one empty piece, mean no tag.
		if( lengthT == 0 || lengthT == 1 && (temp[0] == null || temp[0].equals("")) )
		{
			Alert mer = new Alert("No tags", "Sorry, but you haven't set any tag", null, AlertType.WARNING);
			mer.setTimeout(Alert.FOREVER);
			lists.save();
			display.setCurrent(mer, nextDisplayable);
		    RambleCoach.destroyOld(3);
		}
		
		// The last piece, after the final '$', is not listed. With no tag, lengthT-1 is at most 0,
		// so nothing is appended.
		for(int i = 0; i<lengthT-1; i++)
			append(temp[i],null);
	}
	
	public void which(){ name = getString(getSelectedIndex()); }
	
	public void erase( boolean temporal )
	{
		PropsRS.delete(name);
		frase = lists.get("Pags");
		String temp[] = (UtilMidp.explode(frase, '$'));
		int lengthT = temp.length;
		frase = "";
		// Names equal to the erased one, ignoring case, are dropped; for example, erasing "lake"
		// turns "Park$Lake$" into "Park$".
		for(int i = 0; i<lengthT-1; i++)
			if(name.equalsIgnoreCase(temp[i]))
				temp[i] = "";
			else frase += temp[i]+"$";
		// Only set here; the store is saved later in the Back, empty-list and edith paths.
		lists.set("Pags", frase);
		
		buildList(false);
		
		if(size()==0)
		{
			Alert mer = new Alert("No tags", "Sorry, but you haven't set any tag", null, AlertType.WARNING);
			mer.setTimeout(Alert.FOREVER);
			lists.save();
			display.setCurrent(mer, nextDisplayable);
		    RambleCoach.destroyOld(3);
		}
		else
			display.setCurrent(this);
	}
	
	public void edith(){
		
		// The body is read before erase deletes its store. newBody follows the order TagForm
		// expects, with name and text at indexes 4 and 5.
		studyBody();
		
		String newBody[]={date,time,lat,lon,name,opTxt};
		
		erase(true);
		// The shortened index is saved before TagForm opens its own "Lists" store, so the tag can
		// keep its old name.
		lists.save();
		
		new TagForm(display, this, newBody, true, this, null);
		
	}
}
