/*
 * Translates UI strings from a resource of lines of the form key=value, picking name_language.rb
 * and falling back to name.rb. The language is shared by all bundles, so setLanguage must be
 * called before they are built. gs returns the translation, or the key itself when none exists.
 */
package meldaren;

import java.io.DataInputStream;

public class ResourceBundle
{ private static String language;
  private String keys[],values[];

  public ResourceBundle(String name)
  { byte stringFileBytes[]=null;
    try
    { DataInputStream dis=new DataInputStream(getClass().getResourceAsStream("/"+name+"_"+language+".rb"));
      stringFileBytes=new byte[dis.available()];
      dis.read(stringFileBytes);
      dis.close();
    }
    catch (Exception e)
    { // If language specific file is missing, fall back to default file
      try
      { DataInputStream dis=new DataInputStream(getClass().getResourceAsStream("/"+name+".rb"));
        stringFileBytes=new byte[dis.available()];
        dis.read(stringFileBytes);
        dis.close();
      }
      catch (Exception ee)
      { // If default file is missing, simply don't translate
        keys=new String[0];
        values=new String[0];
        return;
      }
    }
    String stringFile=Tools.toUnixFormat(new String(stringFileBytes));
    String lines[]=Tools.split(stringFile,'\n');
    keys=new String[lines.length];
    values=new String[lines.length];
    for (int i=0; i<lines.length; i++)
    { int j=lines[i].indexOf("=");
      // Lines without '=' leave null slots, which gs skips.
      if (j==-1) continue;
      keys[i]=lines[i].substring(0,j).trim();
      // Only the first '=' splits the line, so a value may itself contain '='.
      values[i]=Tools.treatNewLineChars(lines[i].substring(j+1).trim());
    }
  }

  public static void setLanguage(String language)
  { ResourceBundle.language=language;
  }

	  public String gs(String s)
	  { for (int i=0; i<keys.length; i++)
	      if (keys[i]!=null&&keys[i].equals(s)) return values[i];
	    return s;
	  }

}
