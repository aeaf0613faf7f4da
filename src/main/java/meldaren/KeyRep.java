/*
 * Counts presses of one key in a row and reports the key with its count to a listener once no
 * further press comes within the delay, or as soon as another key is pressed. A timer task does
 * the reporting: each repeat cancels it and schedules a new one, and set and fire share the count
 * under the object lock.
 */
package meldaren;

import java.util.Timer;
import java.util.TimerTask;

public class KeyRep
{ private int delay;
  private KeyRepListener listener;
  private int lastKey;
  private int counter;
  private Timer timer;
  private TimerTask task;

  public KeyRep(int delay, KeyRepListener listener)
  { this.delay=delay;
    this.listener=listener;
    // -1 marks that no count is running.
    lastKey=-1;
    timer=new Timer();
  }

  public synchronized void set(int key)
  { if (lastKey==-1)
    { lastKey=key;
      counter=1;
      task=new TimerTask()
      { public void run()
        { fire();
        }
      };
      timer.schedule(task,delay);
    }
    else if (lastKey==key)
    { // Repetition
      counter++;
      task.cancel();
      task=new TimerTask()
      { public void run()
        { fire();
        }
      };
      timer.schedule(task,delay);
    }
    else
    { // New key during repetition
      task.cancel();
      // The old key's count is reported first, which resets lastKey, so the recursive call starts
      // the new key at a count of one.
      fire();
      set(key);
    }
  }

  final synchronized void fire()
  { // A task that ran while a press restarted the count finds the count already fired.
    if (lastKey==-1) return;
    listener.keyRepAction(lastKey,counter);
    lastKey=-1;
  }

}
