/*
 * Draws a list of short labels as a grid on a canvas, filled row by row, with a cursor cell drawn
 * in red. Above the grid it can show a title and the full text of the item under the cursor. Arrow
 * keys move the cursor with wrap-around, skipping empty cells, and FIRE or the Select command
 * passes the index line*columns+column to the listener. The Help command opens a form with the
 * current item's help text and an OK command back to the grid.
 */
package meldaren;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

public class Menu extends Canvas implements CommandListener
{ private final Font PLAIN=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
  private final Font BOLD=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
  private String items[];
  private String itemsFull[];
  private String itemsHelp[];
  private Display display;
  private boolean bold;
  private int vertSpace;
  private String title;
  private MenuListener listener;

  private int nbCol;
  private int nbLines,currentLine;
  private int currentCol;
  /**
   * decalY is the top of the first grid row: a 5 px margin plus 5+vertSpace for each header line
   * (title, full text).
   */
  private int decalY;

  private Command cmdSelect;
  private Command cmdHelp;
  private Command cmdOK;
  private ResourceBundle rb;

  public Menu(String[] items, String[] itemsFull, String[] itemsHelp, Display display, boolean bold, int vertSpace, String title, MenuListener listener)
  { this.items=items;
    this.itemsFull=itemsFull;
    this.itemsHelp=itemsHelp;
    this.display=display;
    this.bold=bold;
    this.vertSpace=vertSpace;
    this.title=title;
    this.listener=listener;
    rb=new ResourceBundle("meldaren/Menu");
    // 0 picks the preferred column count; this also sets the line count and centres the cursor.
    setNbCol(0);
    decalY=5;
    if (itemsFull!=null) decalY+=5+vertSpace;
    if (title!=null) decalY+=5+vertSpace;
    cmdSelect=new Command(rb.gs("Select"),Command.ITEM,0);
    addCommand(cmdSelect);
    cmdHelp=new Command(rb.gs("Help"),Command.ITEM,0);
    if (itemsHelp!=null) addCommand(cmdHelp);
    setCommandListener(this);
  }

  public Menu(String[] items, String[] itemsFull, MenuListener listener)
  { this(items,itemsFull,null,null,false,15,null,listener);
  }

  public void setVertSpace(int vertSpace)
  { this.vertSpace=vertSpace;
    // decalY depends on vertSpace, so it is rebuilt the same way as in the constructor.
    decalY=5;
    if (itemsFull!=null) decalY+=5+vertSpace;
    if (title!=null) decalY+=5+vertSpace;
  }

  public void setNbCol(int nbCol)
  { if (nbCol<1) nbCol=getPreferredNumberOfColumns();
    this.nbCol=nbCol;
    // E.g. 10 items in 3 columns give 4 lines, the last holding a single item.
    nbLines=(int)Math.ceil((double)items.length/nbCol);
    currentLine=(nbLines-1)/2;
    currentCol=(nbCol-1)/2;
    repaint();
  }

  public int getMaxNumberOfColumns()
  { int stringWidth=0;
    for (int i=0; i<items.length; i++)
    { if (!bold&&PLAIN.stringWidth(items[i])>stringWidth) stringWidth=PLAIN.stringWidth(items[i]);
      if (bold&&BOLD.stringWidth(items[i])>stringWidth) stringWidth=BOLD.stringWidth(items[i]);
    }
    // Each column needs the widest item plus 2 px; e.g. 176 px width and a 40 px widest item allow
    // 4 columns; at least one column, even when an item is wider than the screen.
    return Math.max(1,getWidth()/(stringWidth+2));
  }

  public int getPreferredNumberOfColumns()
  { int preferredNumberOfColumns;
    // The column count grows with the item count; above 24 items it is the integer square root,
    // e.g. 30 items give 5.
    if (items.length<=3) preferredNumberOfColumns=1;
    else if (items.length<=6) preferredNumberOfColumns=2;
    else if (items.length<=13) preferredNumberOfColumns=3;
    else if (items.length<=24) preferredNumberOfColumns=4;
    else preferredNumberOfColumns=(int)Math.sqrt(items.length);
    int maxNumberOfColumns=getMaxNumberOfColumns();
    // Capped by what fits across the width, so no column is narrower than the widest label.
    return (preferredNumberOfColumns<maxNumberOfColumns)?preferredNumberOfColumns:maxNumberOfColumns;
  }

  /**
   * True when the columns fit by width and the band of the last row ends above the bottom edge.
   */
  public boolean fitsOnScreen()
  { return (nbCol<=getMaxNumberOfColumns() &&
            decalY+nbLines*vertSpace<getHeight());
  }

  public void commandAction(Command c, Displayable d)
  { if (c.equals(cmdSelect))
    { listener.menuItemChoosen(currentLine*nbCol+currentCol);
    }
    if (c.equals(cmdHelp))
    { Form f=new Form(rb.gs("Information"));
      f.append(itemsHelp[currentLine*nbCol+currentCol]);
      // A new OK command is made for each help view; commandAction compares against the latest one
      // to return to this canvas.
      cmdOK=new Command(rb.gs("OK"),Command.ITEM,0);
      f.addCommand(cmdOK);
      f.setCommandListener(this);
      display.setCurrent(f);
    }
    if (c.equals(cmdOK))
    { display.setCurrent(this);
    }
  }

  public void paint(Graphics g)
  { g.setColor(255,255,255);
    int w=getWidth();
    g.fillRect(0,0,w,getHeight());
    g.setColor(0,0,0);
    g.setFont(BOLD);
    if (title!=null) g.drawString(title,w/2,5,Graphics.TOP|Graphics.HCENTER);
    // The cursor item's full text goes on the first header line, or on the second when a title
    // takes the first.
    if (itemsFull!=null)
    { if (title==null) g.drawString(itemsFull[currentLine*nbCol+currentCol],w/2,5,Graphics.TOP|Graphics.HCENTER);
      else g.drawString(itemsFull[currentLine*nbCol+currentCol],w/2,10+vertSpace,Graphics.TOP|Graphics.HCENTER);
    }
    // n walks the items row by row; cells past the last item in the final row stay blank.
    for (int i=0,n=0; i<nbLines; i++)
	    for (int j=0; j<nbCol; j++,n++)
	    { if (n<items.length)
	      { if (currentLine==i&&currentCol==j) { g.setFont(bold?BOLD:PLAIN); g.setColor(255,0,0); }
	        else { g.setFont(PLAIN); g.setColor(0,0,0); }
	        // Each label is centred in its column; e.g. a width of 176 with 4 columns centres
	        // column 1 at 66 px.
	        g.drawString(items[n],(int)((0.5+j)*w/nbCol),decalY+i*vertSpace,Graphics.TOP|Graphics.HCENTER);
	      }
	    }
  }

  protected void keyPressed(int keyCode)
  { int action=getGameAction(keyCode);
    if (action==FIRE) listener.menuItemChoosen(currentLine*nbCol+currentCol);
    if (action==UP) do { currentLine=(currentLine-1+nbLines)%nbLines; }
    while (currentLine*nbCol+currentCol>=items.length);
    if (action==DOWN) do { currentLine=(currentLine+1)%nbLines; }
    while (currentLine*nbCol+currentCol>=items.length);
    // On a last row holding one item, left and right wrap through the empty cells back to where
    // they started.
    if (action==LEFT) do { currentCol=(currentCol-1+nbCol)%nbCol; }
    while (currentLine*nbCol+currentCol>=items.length);
    if (action==RIGHT) do { currentCol=(currentCol+1)%nbCol; }
    while (currentLine*nbCol+currentCol>=items.length);
    repaint();
  }

}
