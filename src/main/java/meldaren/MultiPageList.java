/*
 * Pages through coloured lines of text on a canvas, with a page header showing the current page
 * and the page count. The lines per page and the page count are worked out in paint from the
 * screen height, and paint also adds the Next command once there is more than one page. OK returns
 * to the screen given at construction.
 */
package meldaren;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MultiPageList extends Canvas implements CommandListener
{ private String items[];
  /**
   * One RGB colour per item, at the same index as in items.
   */
  private int colors[];
  private int vertSpace;
  private Display display;
  private Displayable nextDisplayable;
  private Command cmdOK;
  private Command cmdNext;

  private int currentPage,nbPages;
  private ResourceBundle rb;

  public MultiPageList(String[] items, int[] colors, int vertSpace, Display display, Displayable nextDisplayable)
  { this.items=items;
    this.colors=colors;
    this.vertSpace=vertSpace;
    this.display=display;
    this.nextDisplayable=nextDisplayable;
    rb=new ResourceBundle("meldaren/MultiPageList");
    cmdOK=new Command(rb.gs("OK"),Command.ITEM,0);
    addCommand(cmdOK);
    cmdNext=new Command(rb.gs("Next"),Command.ITEM,0);
    // cmdNext is not added yet; paint adds it once the page count, known only from the screen
    // size, exceeds one.
    setCommandListener(this);
    currentPage=1;
    display.setCurrent(this);
  }

  public void commandAction(Command c, Displayable d)
  { if (c.equals(cmdOK))
    { display.setCurrent(nextDisplayable);
    }
    if (c.equals(cmdNext))
    { currentPage=(currentPage==nbPages)?1:currentPage+1;
      repaint();
    }
  }

  public void paint(Graphics g)
  { int w=getWidth();
    int h=getHeight();
    g.setColor(255,255,255);
    g.fillRect(0,0,w,h);

    // A header row and a 5 px margin are reserved; e.g. a height of 200 with 20 px rows gives 8
    // lines per page.
    int nbLines=(h-vertSpace-5)/vertSpace;
    nbPages=(int)Math.ceil((double)items.length/nbLines);
    // An empty list still shows page 1 / 1.
    if (nbPages==0) nbPages=1;
    // MIDP ignores adding a command already present, so repeated paints add Next only once.
    if (nbPages>1) addCommand(cmdNext);

    g.setColor(0,0,255);
    g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
    g.drawString(rb.gs("Page")+" "+currentPage+" / "+nbPages,w/2,5,Graphics.TOP|Graphics.HCENTER);
    g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM));
    // Index of the page's first item; e.g. page 3 with 8 lines starts at item 16.
    int first=(currentPage-1)*nbLines;
    for (int i=0; i<nbLines && first+i<items.length; i++)
    { g.setColor(colors[first+i]);
      g.drawString(items[first+i],2,vertSpace+5+i*vertSpace,0);
    }
  }

}
