/*
 * Marks a rectangular area on the map by its min and max longitude and latitude, with the centre
 * as the point's own position. validate also projects both corners, and paint draws the outline
 * once the centre passes the screen check.
 */
package net.fenvatro.map;

import javax.microedition.lcdui.Graphics;

class OneLocSquare extends OneLoc
{
    int px1,py1,px2,py2;
    float m_minx,m_miny,m_maxx,m_maxy;
    
    public OneLocSquare(float minx,float miny,float maxx,float maxy)
    {
        super((maxx+minx)/2,(maxy+miny)/2);
        m_minx=minx;
        m_miny=miny;
        m_maxx=maxx;
        m_maxy=maxy;
        // The super constructor already ran the overridden validate while the corner fields were
        // still zero. This call projects the real corners.
        validate();
    }
    
    public boolean validate()
    {
        super.validate();
        px1=MapCanvas.xFromLon(m_minx);
        py1=MapCanvas.yFromLat(m_miny);
        px2=MapCanvas.xFromLon(m_maxx);
        py2=MapCanvas.yFromLat(m_maxy);
        return true;
    }
    
    public void paint(Graphics g,int inpx,int inpy,int offx,int offy,int w,int h,int currentZoom)
    {
        if (m_type==ICON_INVISIBLE) return;
        int x=(w/2)+(px-inpx)/(1<<currentZoom);
        int y=(h/2)+(py-inpy)/(1<<currentZoom);
        if ((x<=-m_widthB)||(y<=-m_heightB)||(x>=(w))||(y>=(h)))
        {
            return;
        }
        int x1=(w/2)+(px1-inpx)/(1<<currentZoom);
        int y1=(h/2)+(py1-inpy)/(1<<currentZoom);
        int x2=(w/2)+(px2-inpx)/(1<<currentZoom);
        int y2=(h/2)+(py2-inpy)/(1<<currentZoom);
        
        g.setColor(0xffffff);
        g.drawRect(x1,y1,x2-x1,y2-y1);
        g.setColor(0);
        // The white frame and the black one, offset by a pixel, stay visible on both light and
        // dark map backgrounds.
        g.drawRect(x1+1,y1+1,x2-x1,y2-y1);
    }
}
