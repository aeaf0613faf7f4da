/*
 * Keeps string properties in a Hashtable backed by a named record store, holding one record of
 * key, tab and value per property. The constructor loads every record; set changes only memory,
 * and save rewrites the whole store from the table. A load error blocks later saves.
 */
package meldaren;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class PropsRS
{ private String name;
  private Hashtable ht;
  // set when the stored properties could not be read, so save does not overwrite them
  private boolean loadFailed;

  public PropsRS(String name)
  { this.name=name;
    ht=new Hashtable();
    RecordStore rs=null;
    RecordEnumeration re=null;
    try
    { rs=RecordStore.openRecordStore(name,true);
      re=rs.enumerateRecords(null,null,false);
      while (re.hasNextElement())
      { String record=new String(re.nextRecord());
        // Split at the first tab; set refuses tabs in keys, while values may contain them.
        int i=record.indexOf('\t');
        set(record.substring(0,i),record.substring(i+1));
      }
    }
    catch (RecordStoreException e) { loadFailed=true; }
    finally
    { try
      { re.destroy();
        rs.closeRecordStore();
      }
      catch (Exception ee) { }
    }
  }

  public String get(String key)
  { return (String)ht.get(key);
  }
	
	  public int getInt(String key)
	  { try { return Integer.parseInt(get(key)); }
	    catch (NumberFormatException e) { return Integer.MIN_VALUE; }
	  }

  public Enumeration keys()
  { return ht.keys();
  }

  public boolean set(String key, String value)
  { if (key==null||key.indexOf("\t")>=0||value==null) return false;
    ht.put(key,value);
    return true;
  }

  public boolean set(String key, int value)
  { return set(key,""+value);
  }

  public boolean save()
  { if (loadFailed) return false;
    RecordStore rs=null;
    RecordEnumeration re=null;
    try
    { rs=RecordStore.openRecordStore(name,true);
      re=rs.enumerateRecords(null,null,false);
      // Old records are removed first so that keys gone from the table do not survive in the
      // store.
      while (re.hasNextElement())
      { rs.deleteRecord(re.nextRecordId());
      }
      Enumeration e=ht.keys();
      while (e.hasMoreElements())
      { String key=(String)e.nextElement();
        String value=get(key);
        // Bytes use the platform default encoding, the same one new String(byte[]) uses on load.
        String s=key+"\t"+value;
        byte b[]=s.getBytes();
        rs.addRecord(b,0,b.length);
      }
      return true;
    }
    catch (RecordStoreException e) { return false; }
    finally
    { try
      { re.destroy();
        rs.closeRecordStore();
      }
      catch (Exception ee) { }
    }
  }

  public static boolean delete(String name)
  { try
    { RecordStore.deleteRecordStore(name);
      return true;
    }
    catch (RecordStoreException e) { return false; }
  }

}
