package net.fenvatro.util;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

import meldaren.PropsRS;

/**
 * The settings of the MIDlet, kept in a record store.
 */
public class Settings
{
    /**
     * Only one Settings exists at a time.
     */
    static Settings instance=null;

    String m_name;
    PropsRS m_props;

    Settings(String name)
    {
        m_name=name;
        m_props=new PropsRS(name);
    }

    /**
     * The settings stored under name; with a null name, the ones opened last.
     */
    public static Settings getInstance(MIDlet midlet,String name)
    {
        // Another name replaces the instance, and holders of the old one keep it. A null name
        // before any open returns null.
        if (name!=null && (instance==null || !name.equals(instance.m_name))) instance=new Settings(name);
        return instance;
    }

    public String getStringProperty(String key,String def)
    {
        String res=m_props.get(key);
        return res==null ? def : res;
    }

    public void setStringProperty(String key,String val)
    {
        m_props.set(key,val);
    }

    public int getIntProperty(String key,int def)
    {
        try
        {
            // A missing key makes parseInt fail on null, so it gives def like a non-number does.
            return Integer.parseInt(m_props.get(key));
        }
        catch (Exception e)
        {
            return def;
        }
    }

    public void setIntProperty(String key,int val)
    {
        setStringProperty(key,String.valueOf(val));
    }

    public void setBooleanProperty(String key,boolean val)
    {
        setStringProperty(key,String.valueOf(val));
    }

    public Hashtable getProperties()
    {
        Hashtable res=new Hashtable();
        for (Enumeration e=m_props.keys();e.hasMoreElements();)
        {
            String key=(String) e.nextElement();
            res.put(key,m_props.get(key));
        }
        return res;
    }

    /**
     * Stores the settings; the flag asks nothing more of this store.
     */
    public boolean save(boolean force)
    {
        // force is not used.
        return m_props.save();
    }
}
