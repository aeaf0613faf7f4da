/*
 * Stores one GPS fix: position, altitude, speed, heading and timestamp, with map pixels projected
 * through MapCanvas. From the heading it precomputes two 20-pixel screen vectors: dx,dy along the
 * heading and dx1,dy1 at heading plus 135 degrees.
 */
package net.fenvatro.map;

public class oneGPSPos
{
	int px,py;
        public double speed;
        public double m_lon,m_lat;
        public double m_dir;
        public double m_alt;
        public int angle;
        public long stamp;

	int dx,dy,dx1,dy1;
        
        public boolean isValid=true;
        public static final int DEFAULT_SIZE=20;
        
	public oneGPSPos(double lon,double lat,double alt,double dir,double speed,long stamp)
	{
            m_lon=lon;
            m_lat=lat;
            this.px=MapCanvas.xFromLon((float)m_lon);
            this.py=MapCanvas.yFromLat((float)m_lat);
            this.speed=speed;
            this.stamp=stamp;
            m_alt=alt;
            m_dir=dir;
            
            System.out.println("Angle:"+dir);
            // NaN fails both comparisons, so NaN and headings outside [0,360) become 0. m_dir
            // keeps the raw value.
            if (!(dir>=0) || !(dir<360))
		  dir=0;
            System.out.println("Angle:"+dir);
            if (dir!=Double.NaN)
            {
                angle=(int) dir;
                float dirr=(float) Math.toRadians(dir);
                dx=(int)(Math.sin(dirr)*DEFAULT_SIZE);
                // Cosine is negated because screen y grows downward. Example: dir 90 gives dx=20,
                // dy=0, dx1=-14, dy1=14.
                dy=-(int)(Math.cos(dirr)*DEFAULT_SIZE);
                float d2=(float) Math.toRadians(dir+90+45);
                dx1=(int)(Math.sin(d2)*DEFAULT_SIZE);
                dy1=-(int)(Math.cos(d2)*DEFAULT_SIZE);
            }
	}
}
