package meldaren;

import javax.microedition.lcdui.Display;

/**
 * FlashBacklight.
 */
public class FlashBacklight implements Runnable {

  private Display display;

  /**
   * Delay is in seconds and duration is in milliseconds; a delay of zero or less pauses flashing,
   * and the thread checks again every 3 s.
   */
  private int delay;
  private int duration;

  private volatile boolean stop;
  private Thread runner;

  /**
   * Konstruktor FlashBacklight()
   *
   * @param display
   * @param delay
   * @param duration
   */
  public FlashBacklight(Display display, int delay, int duration) {
    this.display = display;
    this.delay = delay;
    this.duration = duration;

    // The thread starts at construction time, so no separate start() call is needed.
    start();
  }

  /**
   * Methode setDelay(int delay)
   * Delay ist in Sekunden.
   *
   * @param delay
   */
  public void setDelay(int delay) {
    this.delay = delay;
  }

  /**
   * Methode setDuration(int duration)
   * Duration ist in Millisekunden.
   *
   * @param duration
   */
  public void setDuration(int duration) {
    this.duration = duration;
  }

  /**
   * Methode stop()
   * Stops thead.
   */
  public void stop() {
    stop = true;
  }

  /**
   * Methode start()
   * Thread.start() kann nur einmal aufgerufen werden. Sobald der Thread
   * bellebig oft neu gestartet werden soll, muss eine Wrapper-Funktion
   * implementiert werden. Achtung! Die neue Instanz, die ueber start()
   * entsteht, wird an Stelle von stop() ineffektiv.
   */
  public void start() {
    // Stops any running thread and waits for it to finish before starting a new one, so only one
    // loop flashes; the join can take up to a whole delay.
    stop = true;
    try {
      if (runner != null) runner.join();
      runner = null;
    }
    catch (InterruptedException ie) {}

    stop = false;
    runner = new Thread(this);
    runner.start();
  }

  /**
   * Methode run()
   */
  public void run() {
    while (!stop) {
      if (delay > 0) {
        display.flashBacklight(duration);
        try { Thread.sleep(delay * 1000); } catch (InterruptedException ie) {}
      }
      else try { Thread.sleep(3000); } catch (InterruptedException ie) {}
    }
    System.out.println("FlashBacklight.run: finished execution");
  }
}
