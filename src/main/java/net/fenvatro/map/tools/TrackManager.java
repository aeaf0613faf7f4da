/*
 * Keeps one shared list screen of the recorded tracks and turns its menu commands into showing,
 * renaming, deleting, importing, exporting and editing recording parameters. It registers itself
 * as the global Track notifier, so tracks that are created, loaded or saved add or update rows
 * here or open the rename box. commandAction dispatches first on which screen raised the command
 * (feed form, format list, file list, destination list) and only then on the command for the main
 * list and the per-track screens. curTrack and sel are reset from the list on each main-list
 * command, and selTypeExport carries the chosen destination from the destination list to the
 * format list. init must run before getManager builds the single instance.
 */
package net.fenvatro.map.tools;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import net.fenvatro.map.MapCanvas;
import net.fenvatro.map.OneLoc;
import net.fenvatro.map.Track;
import net.fenvatro.map.TrackNotifier;
import net.fenvatro.map.extra.FileManager;
import net.fenvatro.util.Settings;
import net.fenvatro.util.UtilMidp;

/**
 * Row i of this implicit list is read as Track.tracks.elementAt(i), so rows must stay in the same
 * order as that vector.
 */
public class TrackManager extends List implements CommandListener, TrackNotifier
	{
	Command showCommand = new Command("Show track", Command.ITEM, 1);
	Command loadCommand = new Command("Debug Load KML...", Command.ITEM, 1);
	Command deleteCommand = new Command("Delete...", Command.ITEM, 1);
	Command renameCommand = new Command("Rename...", Command.ITEM, 1);
	Command recCommand = new Command("Import...", Command.ITEM, 1);
	Command sendCommand = new Command("Export...", Command.ITEM, 1);
	Command paramCommand = new Command("Params...", Command.ITEM, 1);
	/**
	 * Shared by the feed form and the params form; commandAction checks loadFeedForm first, so an
	 * OK from any other screen falls through to the params branch.
	 */
	Command okCommand  = new Command("OK", Command.ITEM, 1);
    Command exitCommand = new Command("Close", Command.ITEM, 1);
	
	/**
	 * The track that rename, delete, export and the detail form act on; reset from sel on each
	 * main-list command and set by onTrackSaved.
	 */
	Track curTrack = null;
	Displayable root;
	/**
	 * Static so init can set it before any instance exists; getManager refuses to build the
	 * manager while it is null.
	 */
	static Display display = null;
	Track reader;
	MapCanvas canvas;
	/**
	 * Index of the selected row, -1 when the list is empty; the commands that need a track check
	 * it first.
	 */
	int sel = -1;
	Alert alert;
	/**
	 * Copied from canvas.id each time the destination list opens and sent as the id query
	 * parameter on uploads.
	 */
	int id = -1;
	StringItem infoItem = null;
	List sendList = null, typeExport = null;
	/**
	 * Destination normalized to 0 Bluetooth, 1 file system, 2 internet, whichever rows the
	 * destination list actually shows.
	 */
	int selTypeExport;
	/**
	 * Indefinite gauge shown as the alert indicator while sending; sending sets it to 3, the value
	 * of Gauge.INCREMENTAL_UPDATING.
	 */
	Gauge progressGauge = new Gauge(null,false,Gauge.INDEFINITE,Gauge.INCREMENTAL_IDLE);
	/**
	 * Export directory from the "rootDir" setting; empty means not configured, and a trailing '/'
	 * is added before building a file URL.
	 */
	String rootDir = null;
	Form paramForm = null;
	Form loadFeedForm;
	List listFile;
	/**
	 * Decides whether a pick in the destination list starts an import or an export.
	 */
	boolean m_isReceive = false;
	Settings mySettings;
	/**
	 * While true, onTrackLoaded brings this list back to the front; only Close on the list itself
	 * clears it.
	 */
	boolean m_mustAppear = false;
	
	/**
	 * The screen current at construction becomes root, where Close returns; the notifier is
	 * registered before initTracks so any notification it fires reaches this list.
	 */
	protected TrackManager(Display inDisplay, MapCanvas map)
		{
		super("Tracks....", Choice.IMPLICIT);
		display = inDisplay;
		root = inDisplay.getCurrent();
		canvas = map;
		try
			{
			mySettings = Settings.getInstance(null,null);
			}
		catch (Exception e){ e.printStackTrace();}
		rootDir = mySettings.getStringProperty("rootDir", "");
		this.addCommand(showCommand);
		this.addCommand(recCommand);
		this.addCommand(sendCommand);
		this.addCommand(deleteCommand);
		this.addCommand(renameCommand);
		this.addCommand(paramCommand);
		this.addCommand(exitCommand);
		this.setCommandListener(this);
		Track.setGlobalNotifier(this);
		Track.initTracks();
		}	
		
	/**
	 * The single instance, created lazily by getManager.
	 */
	static TrackManager currentMngr=null;
	
	/**
	 * Builds the row label as name, two spaces, then size, waypoint count and date in parentheses,
	 * e.g. "Walk" with 120 points, 3 waypoints and timestamp 0 gives "Walk  (120 3)"; a zero
	 * timestamp drops the date.
	 */
	public String getTrackName(Track track)
		{
		String extra="";
		if (track.getTimeStamp()!=0) extra=" "+new Date(track.getTimeStamp()).toString();
		return track.m_name+"  (" + track.getSizeTrack() +" " + track.getNbWayPoints()+extra  +")"; 
		}
	
	/**
	 * Must be called before the first getManager call.
	 */
	public static void init(Display d)
		{
		display=d;
		}
		
	/**
	 * The map argument is used only when the instance is first built; later calls return the same
	 * manager, and the result is null if init was never called.
	 */
	public static TrackManager getManager(MapCanvas map)
		{		
		if (currentMngr==null)
			{
			if (display==null) System.out.println("You need to cal TrackManager.init() at least once");
			else currentMngr = new TrackManager(display, map);
			}
		return currentMngr;
		}
	
	/**
	 * Records the screen being left so Close from the list returns to it.
	 */
	public void show()
		{
		root=display.getCurrent();
		display.setCurrent(this);
		}
	

	/**
	 * The box holds at most 64 characters and is prefilled with the current name; its OK command
	 * has type OK, so commandAction's Command.OK branch sees a TextBox and renames curTrack, which
	 * must be non-null here.
	 */
	public void renameTrack()
		{
		new Form("Enter a name");
		TextBox tb = new TextBox("Enter a name...", "Name:",64,TextField.ANY);
		tb.setString(curTrack.m_name);
		tb.addCommand(new Command("OK", Command.OK, 1));
		tb.addCommand(exitCommand);
		tb.setCommandListener(this);
		display.setCurrent(tb);
		}

		
	/**
	 * The list is built once with rows only for available transports, so its row index is not the
	 * transport code; commandAction shifts it back.
	 */
	public void showListInterface(boolean isReceive)
		{
		id = canvas.id;
		if (sendList==null)
			{
			sendList = new List("Send to?", Choice.IMPLICIT);
			if (UtilMidp.m_bluetoothEnabled) sendList.append("Bluetooth", null);
			if (UtilMidp.m_isFileAPIEnabled) sendList.append("File System",null);
			sendList.append("Internet", null);
			sendList.addCommand(exitCommand);
			sendList.setCommandListener(this);
			}
		if (isReceive)
			sendList.setTitle("Import from?");
		else
			sendList.setTitle("Export to?");
		m_isReceive = isReceive;
		display.setCurrent(sendList);
		m_mustAppear=true;
		}
		
		

	
	/**
	 * Form items are appended in a fixed order, 0 note, 1 URL field, 2 refresh choice, and
	 * commandAction reads items 1 and 2 by index, so that order must not change.
	 */
	public void loadYourFeed()
		{
		// ask for the data URL to load
		loadFeedForm = new Form("Load your data");
		loadFeedForm.append("Note: look at documentation to use this function");
		loadFeedForm.append(new TextField("URL",mySettings.getStringProperty("lastURLData", "http://feeds.example/maps/showXml/5"), 200, TextField.URL));
		String[] choices = { "no", "3 min", "10 min" };
		ChoiceGroup cg = new ChoiceGroup("Auto Refresh:", Choice.EXCLUSIVE, choices, null);
		// The saved autoRefresh value is a choice index and must stay within the three choices.
		cg.setSelectedIndex(mySettings.getIntProperty("autoRefresh", 0), true);
		loadFeedForm.append(cg);
		loadFeedForm.addCommand(exitCommand);
		loadFeedForm.addCommand(okCommand);
		loadFeedForm.setCommandListener(this);
		display.setCurrent(loadFeedForm);
		m_mustAppear = true;
		}

	/**
	 * Seconds between reloads; 0 makes the refresh thread's loop end.
	 */
	int refreshRate=0;
	/**
	 * Null when no refresh loop runs; a new OK starts a thread only if none is running, and a
	 * running one reads refreshRate and trackRefresh afresh each cycle.
	 */
	Thread refreshThread=null;
	String urlRefresh;
	Track trackRefresh=null;
	
	public void showFileBrowser()
		{
		}

	public void commandAction(Command command, Displayable displayable)
		{
		try
			{
			// Feed form OK stores the URL and refresh choice in settings before loading.
			if (displayable==loadFeedForm)
				{
				if (command==okCommand)
					{
					// retrieve and load your data, then display it... do it async
					urlRefresh = ((TextField) loadFeedForm.get(1)).getString();
					int sel = ((ChoiceGroup) loadFeedForm.get(2)).getSelectedIndex();
					// Choice 1 gives 180 seconds, choice 2 gives 600, anything else 0.
					switch (sel)
						{
						case 1: refreshRate = 3*60; break;
						case 2: refreshRate = 10*60; break;
						default: refreshRate = 0;
						}
					mySettings.setIntProperty("autoRefresh",sel);
					mySettings.setStringProperty("lastURLData",urlRefresh);
					mySettings.save(false);
					// With no refresh the track loads once with on-screen feedback; otherwise it
					// loads silently with m_autoDisplay set, so onTrackLoaded puts it on the
					// canvas.
					if (refreshRate==0)
						Track.getTrack(display, urlRefresh, "Request URL " + urlRefresh, canvas);
					else
						{
						trackRefresh = Track.getTrack(null, urlRefresh, null, canvas);
						trackRefresh.m_autoDisplay=true;
						if (refreshThread==null)
							{
							//start thread
							refreshThread=new Thread(new Runnable() {
								public void run()
									{
									try
										{
										while (refreshRate!=0)
											{
											//refresh track at each refresh..
											int count=refreshRate;
											// Counts down in 10-second sleeps, e.g. a 180-second
											// rate sleeps 18 times, showing 180, 170 … 10 before
											// each refreshTrack.
											do
												{
												Thread.sleep(10000);
												canvas.setInfoOnScreen("Refresh in..."+count+" sec..");
												canvas.repaint();
												count-=10;
												}
											while (count>0);
											trackRefresh.refreshTrack(canvas);
											}
										}
									catch (Exception e)
										{
										e.printStackTrace();
										}
									// Clearing the field lets a later OK start a new refresh
									// thread.
									refreshThread=null;
									}});
							refreshThread.start();
							display.setCurrent(canvas);
							}
						}
					}
				else display.setCurrent(this);
				return;
				}
					
			if (displayable==typeExport)
				{
				if (command==List.SELECT_COMMAND)
					{
					// Format row 1 (GPX) gives export id 1; any other row gives 0, KML.
					int selTypeExportFormat = typeExport.getSelectedIndex();
					int typeExportId = 0;
					if (selTypeExportFormat==1)	typeExportId = 1;
					System.out.println("selection:"+selTypeExportFormat);				
					switch (selTypeExport)
						{
						case 0:
							{
							display.setCurrent(this);
							// export to bluetooth
							curTrack=(Track)Track.tracks.elementAt(sel);
							ObexManager.getManager(display).sendFile(curTrack,typeExportId);
							return;
							}							
						case 1:
							{
							// export to a local file
							String pre=".kml";
							if (typeExportId == 1) pre=".gpx";
							// An empty rootDir only shows a warning and writes no file.
							if (rootDir.length()<1)
								{
								UtilMidp.MsgBox("Warning", "Please, configure output directory first", AlertType.ERROR,-2);
								return;
								}
							if (rootDir.charAt(rootDir.length()-1)!='/') rootDir+='/';
							OutputStream os = FileManager.getOutputStream("file:///" + rootDir + curTrack.m_name + pre);
							// The finally closes the file stream even when export throws.
							try { curTrack.export(os,typeExportId); } finally { os.close(); }
							Alert alt = new Alert("Export ok", "Exporting ok, file:" + rootDir + curTrack.m_name + pre, null, AlertType.INFO);
							display.setCurrent(alt,this);
							return;
							}						
						case 2:
							alert = new Alert("Sending...", "Please wait...", null, AlertType.INFO);
							alert.setTimeout(Alert.FOREVER);
							alert.setIndicator(progressGauge);
							display.setCurrent(alert,this);
							Thread sendThread = new Thread(new Runnable(){public void run(){sending(curTrack);}});
							sendThread.start();
							}
					}
				else display.setCurrent(this);
				return;
				}

			if (displayable==listFile)
				{
				if (command==exitCommand) display.setCurrent(this);
				else
					{
					new Thread()
						{
						public void run()
							{
							display.setCurrent(TrackManager.this);
							}
						}.start();
					}
				}
			else if (displayable==sendList)
				{
				// Undoes the missing rows, e.g. without Bluetooth but with file API, row 0 becomes
				// 1 and row 1 becomes 2; with neither, the single Internet row 0 becomes 1 and
				// then 2.
				if (command==List.SELECT_COMMAND)
					{					
					selTypeExport=sendList.getSelectedIndex();
					// shift if no bluetooth are in the list
					if (!UtilMidp.m_bluetoothEnabled)
						selTypeExport++;
					// shift the entries after it if no file are in the list
					if (!UtilMidp.m_isFileAPIEnabled && selTypeExport>0)
						selTypeExport++;
								
					// Bluetooth and file exports first ask for a format; the internet export
					// uploads right away.
					if (!m_isReceive)
						{
						if (selTypeExport!=2)
							{
							if (typeExport==null)
								{
								typeExport = new List("Export as:", Choice.IMPLICIT);
								typeExport.append("KML (GoogleEarth)", null);
								typeExport.append("GPX", null);
								typeExport.addCommand(exitCommand);
								typeExport.setCommandListener(this);
								}
							display.setCurrent(typeExport);
							}
						else	
							{
							//send track
							final Alert alert = new Alert("Sending...", "Please wait, sending track....", null, AlertType.INFO);
							alert.setTimeout(Alert.FOREVER);
							display.setCurrent(alert,this);
							// The upload runs on its own thread, so the event thread is free meanwhile.
							new Thread(new Runnable(){public void run(){
							// The result string of sendTrack replaces the alert text when the
							// upload ends; the time parameter is the timestamp in seconds.
							String res = curTrack.sendTrack("http://mapupload.example/uploadRecords.php?id="+id+"&time="+(curTrack.getTimeStamp()/1000L));
							alert.setString(res);
							}}).start();
							}
						}
					else	
						{
						// Import: 0 receives over Bluetooth, 1 opens the file browser, 2 opens the
						// feed form.
						switch (selTypeExport)
							{
							case 0:
								display.setCurrent(this);
								ObexManager.getManager(display).receiveFile(this);
								break;
							case 1:
								{
								showFileBrowser();
								break;
								}
							case 2:
								{
								loadYourFeed();
								break;
								}
							}
						}
					}
				else display.setCurrent(this);
				return;
				}

			// From here on the selection comes from the main list whatever screen raised the
			// command, so the detail form, alerts and TextBox act on the list's current row.
			sel = getSelectedIndex();
			if (sel!=-1)
				curTrack = (Track) Track.tracks.elementAt(sel);
			// Close on the list returns to root and stops auto-surfacing; Close on any other
			// screen returns to the list.
			if (command == exitCommand)
				{
				if (displayable==this)
					{
					m_mustAppear=false;
					display.setCurrent(root);
					}
				else display.setCurrent(this);
				}
			else if (command==okCommand)
				{
				// Maps the chosen rate row to seconds through tabSec, e.g. row 3 gives 30; item 1
				// is read as rootDir only when the form has it.
				Track.m_curRate=tabSec[((ChoiceGroup) paramForm.get(0)).getSelectedIndex()];
				if (UtilMidp.m_isFileAPIEnabled && paramForm.size()>1)
					rootDir = ((TextField) paramForm.get(1)).getString();
				mySettings.setStringProperty("rootDir", rootDir);
				listFile = null;
				display.setCurrent(TrackManager.this);
				}
			else if (command == List.SELECT_COMMAND)
				{
				Form form = new Form(curTrack.m_name);
				if (curTrack.getTimeStamp()!=0)	form.append(new StringItem("Recorded:", new Date(curTrack.getTimeStamp()).toString()+"\n"));
				form.append(new StringItem("TrackSize:", curTrack.getSizeTrack() + " entries\n"));
				form.append(new StringItem("Waypoint:", curTrack.getNbWayPoints()+" entries\n"));
				// draw a picture of the track			
				int offx=10,offy=10,sizeIma=100,sizeAlt=50;
				// Pairs of ints: the even index is used as y and the odd index as x.
				int[] m_segments= curTrack.getTrack();
				if (curTrack.alts==null) sizeAlt=0;
				Image image = Image.createImage(sizeIma+2*offx,sizeIma+2*offy+sizeAlt);
				Graphics graphics =image.getGraphics();
				int size = 256;
				// Start bounds are ±128*1024*256, i.e. ±33554432, so the first point always
				// replaces them.
				int miny = 128*1024*size,minx = 128*1024*size;
				int maxy = -128*1024*size,maxx = -128*1024*size;
				if (m_segments!=null)
				for (int i = 0; i < m_segments.length; i += 2)
					{
					if (m_segments[i+1] > maxx)
						maxx = m_segments[i+1];
					if (m_segments[i+1] < minx)
						minx = m_segments[i+1];
					if (m_segments[i] > maxy)
						maxy = m_segments[i];
					if (m_segments[i] < miny)
						miny = m_segments[i];
					}
				Vector listPlaces= curTrack.getWaypoints();
				Enumeration e = listPlaces.elements();
				while (e.hasMoreElements())
					{
					OneLoc l = (OneLoc) e.nextElement();
					if (l.px>maxx) maxx=l.px;
					if (l.py>maxy) maxy=l.py;
					if (l.px<minx) minx=l.px;
					if (l.py<miny) miny=l.py;
					}
				// A zero extent is widened by 256 on each side so span is never zero.
				if (maxx==minx)
					{
					minx-=256; maxx+=256;
					}
				if (maxy==miny)
					{
					miny-=256; maxy+=256;
					}
				int px = maxx-minx;
				int py = maxy-miny;
				// Scaling by the larger extent keeps the aspect ratio, e.g. span 2000 and an
				// offset of 500 from the minimum maps to 500*100/2000 = 25, plus the 10-pixel
				// margin = 35.
				int span = px>py?px:py;
				graphics.setColor(0x000000);
				// Joins consecutive points, reading 2*getSizeTrack entries from the segment array.
				for (int i = 0; i < curTrack.getSizeTrack()-1; i++)
					{
					System.out.println((m_segments[2 * (i + 1) + 1] - minx)*100/span + " "+(m_segments[2 * (i + 1)] - miny)*100/span + " " + (m_segments[2 * (i) + 1] - minx)*100/span +" "+(m_segments[2 * (i)] - miny)*100/span );
					graphics.drawLine(
						offx+(m_segments[2 * (i + 1) + 1] - minx)*sizeIma/span,
						offy+(m_segments[2 * (i + 1)] - miny)*sizeIma/span,
						offx+(m_segments[2 * (i) + 1] - minx)*sizeIma/span,
						offy+(m_segments[2 * (i)] - miny)*sizeIma/span);
					}
				graphics.setColor(0xff0000);
				// Each waypoint is a 9-pixel red disc, shifted by 4 so it is centered on the
				// point.
				for (int i = 0; i < curTrack.getNbWayPoints(); i++)
					{
					OneLoc l = (OneLoc) curTrack.listPlaces.elementAt(i);
					graphics.fillArc(
									offx+(l.px - minx)*sizeIma/span-4,
									offy+(l.py - miny)*sizeIma/span-4,
									9, 9, 0, 360);
					}					
				
				// draw altitudes
				System.out.println("CurTrack:"+curTrack.alts);
				// With fewer than 100 samples the bars are right-aligned, e.g. 40 samples start at
				// x = 120 - 40 = 80; with more, x = 20 + 100*i/n spreads them over the area.
				if (curTrack.alts!=null)
					{
					int nbElem = curTrack.alts.length;
					float cur;
					
					// Start bounds are replaced by the first sample.
					float max=-100; float min=10000;
					for (int i=0; i<nbElem; i++)
						{
						if (curTrack.alts[i]>max) max=curTrack.alts[i];
						if (curTrack.alts[i]<min) min=curTrack.alts[i];			
						}
					System.out.println("Min:"+min+" Max:"+max);
					for (int i=0; i<nbElem; i++)
						{
						cur=curTrack.alts[i];						
						int pos = sizeIma + 2*offx - nbElem + i;
						if (nbElem>sizeIma) pos=2*offx + sizeIma*i/nbElem; 
						graphics.setColor(0);
						// Bar height is scaled into the 50-pixel strip, and each bar extends 10
						// pixels above that height.
						int altSize = (int) ((cur - min)*sizeAlt/ (max-min));
						graphics.drawLine(pos, sizeIma+sizeAlt+offy-altSize-10,
											  pos, sizeIma+sizeAlt+offy);
						}
					graphics.setColor(0xFF0000);
					graphics.drawString("Altitude..."+Float.toString(min), 0, sizeIma+sizeAlt+2*offy, Graphics.BOTTOM|Graphics.LEFT);
					graphics.drawString(Float.toString(max), 0, sizeIma+2*offy, Graphics.BOTTOM|Graphics.LEFT);
					}
					form.append(new ImageItem(null, image, Item.LAYOUT_CENTER, null));
				form.addCommand(showCommand);
				form.addCommand(sendCommand);
				form.addCommand(exitCommand);
				form.setCommandListener(this);
				display.setCurrent(form);
				}
			else if (command==paramCommand)
				{
				// display a form to set record parameters
				if (paramForm==null)
					{
					paramForm = new Form("Params Track record");
					String[] rates = {"1 sec", "5 sec","10 sec","30 sec","60 sec","5 min","30 min" };
					ChoiceGroup cg = new ChoiceGroup("Sampling rate:", Choice.POPUP, rates, null);
					int index=0;
					while (index<tabSec.length-1 && tabSec[index]<Track.m_curRate) index++;
					cg.setSelectedIndex(index, true);
					paramForm.append(cg);
					paramForm.addCommand(exitCommand);
					paramForm.addCommand(okCommand);
					paramForm.setCommandListener(this);
					}
				display.setCurrent(paramForm);
				}
			else if (command.getCommandType() == Command.OK)
				{
				if (displayable instanceof TextBox)
					{
					TextBox tb = (TextBox) displayable;
					curTrack.setName(tb.getString());
					set(this.sel, getTrackName(curTrack), null);
					}
				else
					{
					// Removing from Track.tracks and deleting list row sel together keeps rows
					// aligned with the vector.
					Track.removeTrack(curTrack);
					this.delete(sel);
					curTrack=null;
					}
				display.setCurrent(this);
				}
			else if (command == renameCommand)
				{
				if (sel != -1)
					renameTrack();
				}
			else if (command == loadCommand)
				{
				// Loads a bundled KML resource with a reading message and no canvas.
				Track.getTrack(display,"res:/t.kml", "Reading waypoint", null);
				}
			else if (command == sendCommand)
				{
				if (sel != -1)
					showListInterface(false);
				}
			else if (command == deleteCommand)
				{
				if (sel!=-1)
					{
					Alert ok = new Alert("Warning","Do you want to delete this track:"+curTrack.m_name,null,AlertType.CONFIRMATION);
					ok.addCommand(exitCommand);
					ok.addCommand(new Command("OK",Command.OK,1));
					ok.setCommandListener(this);
					display.setCurrent(ok);
					}
				}
			else if (command == recCommand)
				showListInterface(true);
			else if (command == showCommand)
				{
				if (sel != -1)
					{
					canvas.displayTrack(curTrack, true);
					display.setCurrent(canvas);
					}
				}
			}
		catch (Exception e) {	UtilMidp.showException(e); }
		}


	/**
	 * Relabels the track's row as name, size, waypoint count and "pt"; auto-display tracks go to
	 * the canvas, passing true when m_refreshType is 0, otherwise the list reappears while
	 * m_mustAppear is set.
	 */
	public void onTrackLoaded(Track track)
		{
		System.out.println("Track loaded..."+track.m_name);
		int pos = Track.tracks.indexOf(track);
		if (pos!=-1)
			set(pos,track.m_name+" "+track.getSizeTrack()+" "+track.listPlaces.size()+" pt",null);
		if (track.m_autoDisplay)
			{
			canvas.displayTrack(track,track.m_refreshType==0);
			canvas.setInfoOnScreen("Track received...");
			}
		else
		if (m_mustAppear)
			display.setCurrent(this);
		}

	public void sendServerRecords ()
		{
		}		
		
	
	/**
	 * Runs on a worker thread: loads the track's bytes, reads the timestamp from the first record
	 * and posts the bytes in 1024-byte chunks, one HTTP POST per chunk, then returns to the list.
	 */
	public void sending(Track inTrack)
		{
		HttpConnection cnx=null;
		try
			{
			inTrack.loadTrack();
			progressGauge.setValue(3);
			byte data[] =inTrack.savedTrack;
			int sizeElem=Track.sizeElem;
			alert.setString("Saving record ");
			// and send data to server
			if (true)
				{
				int status=-1; DataOutputStream dos;
				int length=1024;
				// time stamp stored in the last 8 bytes of the first record
				long time=0;
				// Reads 8 bytes big-endian ending at sizeElem; adding 256 turns a signed byte into
				// 0..255, e.g. -1 becomes 255.
				for (int i=0; i<8; i++)
					{
					int e=inTrack.savedTrack[sizeElem-8+i];
					if (e<0) e+=256;
					time=(time<<8)+e;
					System.out.println("time:"+time + " elem:"+e);
					}
				// E.g. 2500 bytes go as chunks at 0 (1024), 1024 (1024) and 2048 (452).
				for (int i=0; i<data.length; i+=length)
					{
					if (i+length>data.length) length = data.length-i;
					System.out.println("Segment:"+i+ " length:"+length);
					String theUrl="http://mapupload.example/uploadRecords.php?id=";
					theUrl+=id;
					theUrl+="&time="+time/1000l;
					System.out.println("the url:"+theUrl+" The sel to send:"+sel);
					cnx = (HttpConnection) Connector.open(theUrl);
					cnx.setRequestMethod(HttpConnection.POST);
					dos = cnx.openDataOutputStream();
					System.out.println("open input stream...");
					// the first segment starts with the number of records
					if (i==0) dos.writeInt(data.length/sizeElem);
					System.out.println("writing ");
					dos.write(data, i, length);
					System.out.println("flush");
					dos.flush();
					// The response code is read before the output stream is closed.
					status = cnx.getResponseCode();
					dos.close();
					if (status==HttpConnection.HTTP_OK)
						{
						cnx.openInputStream().close();
						System.out.println("Loaded..");
						}
					else
						{
						System.out.println("error.."+status);
						// the segments after a refused one are not sent, and the user is told
						throw new Exception("error.."+status);
						}
					cnx.close();
					}
				}
			System.out.println("writing record: of size:"+data.length);
			}
		catch (Exception e)
			{
			// Any failure, including a refused chunk, stops the upload and shows an error; the
			// finally still closes the open connection.
			UtilMidp.MsgBox("sending", "error while sending"+e.toString(), AlertType.ERROR, -2);
			}
		finally
			{
			try { if (cnx!=null) cnx.close(); } catch (Exception e) {}
			}
		display.setCurrent(this);
		}
		
		/**
		 * Appends a row for each new track, so row order follows creation order.
		 */
		public void onTrackCreated(Track t)
			{
			System.out.println("Track created..");
			append(getTrackName(t),null);
			}
		
		/**
		 * Unless the user is already in a TextBox, selects the saved track, records the current
		 * screen as root and opens the rename box.
		 */
		public void onTrackSaved(Track t)
			{
			Displayable disp = display.getCurrent();
			if (!(disp instanceof javax.microedition.lcdui.TextBox))
				{
				root=disp;
				setSelectedIndex(Track.tracks.indexOf(t), true);
				curTrack=t;
				renameTrack();
				}
			}
			
	/**
	 * Sampling rates in seconds, index-aligned with the params form's rate labels.
	 */
	public static final int[] tabSec={1,5,10,30,60,300,1800};
	}
