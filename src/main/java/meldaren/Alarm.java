package meldaren;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Alarm
 */
public class Alarm implements PlayerListener {
  /**
   * One shared instance, created lazily on first use; there is no synchronization, so getInstance
   * should be called from one thread at a time.
   */
  private static Alarm instance;

  private String soundFile;
  private String contentType;

  private Player player;
  private boolean stop;
  private int volume = 100;

  /**
   * Konstruktor Alarm()
   * Privater Konstruktor, Instanzen nur ueber getInstance().
   */
  private Alarm() {}

  /**
   * Methode getInstance()
   * Liefert die einzige Instanz der Klasse Alarm. Es wird nur ein unzugänglicher
   * Konstruktor bereitgestellt. Damit muss ein Objekt der Klasse Alarm über
   * diese Klassenmethode erzeugt werden.
   *
   * @return new Alarm() &uuml;ber einzige Konstruktor erzeugte Objekt der Klasse Alarm
   */
  public static Alarm getInstance  () {
    if (instance == null) instance = new Alarm();
    return instance;
  }

  /**
   * Methode setSoundFile(String soundFile, String contentType)
   * Setzt die Audiodatei für den Alarm.
   *
   * @param soundFile
   * @param contentType
   */
  public void setSoundFile(String soundFile, String contentType) {
    this.soundFile = soundFile;
    this.contentType = contentType;
  }

  /**
   * Methode setVolume(int volume)
   * Lauterstärke des Alarmsignals.
   *
   * @param volume
   */
  public void setVolume( int volume ) {
    this.volume = volume;
  }

  /**
   * Methode on(boolean loop)
   * Audiodatei einschalten. Mit 'loop' wird definiert, ob die Audiodatei
   * wiederholt abgespielt werden soll. Soll das Audio nur einmal erklingen,
   * muss 'loop' auf false gesetzt werden.
   *
   * @param loop
   */
  public void on(boolean loop) {
    // With loop false, stop is set at once so the END_OF_MEDIA handler does not restart playback;
    // off() also sets it to end a loop.
    stop = !loop;
    // A player that is still STARTED is left alone, so repeated calls do not stack overlapping
    // sounds.
    if ((player == null) || player.getState() != Player.STARTED) alarm();
  }

  /**
   * Methode off()
   * Audio abbrechen.
   */
  public void off() {
    stop = true;
    try {
      // Throws NullPointerException if on() was never called; the catch only logs it.
      player.stop();
    }
    catch (Exception e) {
      System.out.println("Alarm.off: " + e);
    }
  }

  public void playerUpdate(Player p, String event, Object eventData) {
    // Looping is done by building a fresh player at each end of media rather than by setting a
    // loop count.
    if (event.equals(PlayerListener.END_OF_MEDIA) && !stop) alarm();
  }

  private void alarm() {
    try {
      // Each call creates a new player; the old one is closed first, so its resources are freed.
      if (player != null) player.close();
      player = Manager.createPlayer(this.getClass().getResourceAsStream(soundFile),contentType);
      player.addPlayerListener(this);
      player.realize();
      try {
        // Not every device offers a VolumeControl; a failure here is logged and playback still
        // starts at the default level.
        VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
        vc.setLevel(volume);
      }
      catch (Exception e) { System.out.println("Alarm.alarm1: "+e); }
      player.start();
    }
    catch (Exception e) {
      // falls das Sound-File nicht abgespielt werden konnte,
      // wird eine Standard-Tonfolge erzeugt
      System.out.println("Alarm.alarm2: "+e);
      try {
        // Fallback when the sound resource is missing or its content type is not supported: the
        // built-in tone device plays a fixed sequence instead.
        player = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
        player.addPlayerListener(this);
        player.realize();
        ToneControl tc = (ToneControl)player.getControl("ToneControl");
        tc.setSequence(new byte[] {
          // Version 1, Lautstaerke
          -2, 1, -8, (byte)volume,

          // Tonfolge, dreimal
          80,10, 85,10, 90,10,
          80,10, 85,10, 90,10,
          80,10, 85,10, 90,10
        });
        player.start();
      }
      catch (Exception e1) { System.out.println("Alarm.alarm3: "+e1); }
    }
  }
}
