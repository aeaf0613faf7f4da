package meldaren;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * FileIO.
 */
public class FileIO implements Runnable {

  public final static int STATE_OK             = 0;
  public final static int STATE_PROBLEM        = 1;
  public final static int STATE_NOT_READY      = 2;
  public final static int STATE_FILENAME_NULL  = 3;
  public final static int STATE_CONTENT_NULL   = 4;

  private final static int OPERATION_NOP     = 0;
  private final static int OPERATION_READ    = 1;
  private final static int OPERATION_WRITE   = 2;
  private final static int OPERATION_APPEND  = 3;

  private int operation = OPERATION_NOP;

  private FileConnection fc;
  private InputStream is;
  private OutputStream os;

  private String filename;
  private byte[] content;

  private FileIOListener listener;

  /**
   * Konstruktor FileIO()
   *
   * @param listener
   */
  public FileIO(FileIOListener listener) {
    // One instance runs one asynchronous operation at a time; operation is reset to OPERATION_NOP
    // only in close().
    this.listener = listener;
  }

  /**
   * Methode mkdir(String filename)
   *
   * @param filename
   * @return STATE_OK
   * @return STATE_FILENAME_NULL
   * @return STATE_PROBLEM
   */
  public int mkdir(String filename) {
    // mkdir, create and exists run on the caller's thread and do not check whether an asynchronous
    // operation is already running.
    if (filename == null) return STATE_FILENAME_NULL;
    // A connection of its own, closed at the end, leaves the one of a running operation alone.
    FileConnection fc = null;
    try {
      fc = (FileConnection)Connector.open("file://"+filename,Connector.WRITE);
      fc.mkdir();
    } catch (Exception e) {
      System.out.println("FileIO.mkdir: " + e);
      return STATE_PROBLEM;
    } finally {
      try { fc.close(); } catch (Exception e) {}
    }
    return STATE_OK;
  }

  /**
   * Methode create(String filename)
   *
   * @param filename
   * @return STATE_OK
   * @return STATE_FILENAME_NULL
   * @return STATE_PROBLEM
   */
  public int create(String filename) {
    if (filename == null) return STATE_FILENAME_NULL;
    // A connection of its own, closed at the end, leaves the one of a running operation alone.
    FileConnection fc = null;
    try {
      fc = (FileConnection)Connector.open("file://"+filename,Connector.WRITE);
      fc.create();
    } catch (Exception e) {
      System.out.println("FileIO.create: " + e);
      return STATE_PROBLEM;
    } finally {
      try { fc.close(); } catch (Exception e) {}
    }
    return STATE_OK;
  }

  /**
   * Methode exists(String filename)
   *
   * @param filename
   * @return STATE_OK
   * @return STATE_PROBLEM
   * @return STATE_FILENAME_NULL
   */
  public int exists(String filename) {
    if (filename == null) return STATE_FILENAME_NULL;
    FileConnection fc = null;
    try {
      fc = (FileConnection)Connector.open("file://"+filename,Connector.READ);
      if (fc.exists()) return STATE_OK;
    } catch (Exception e) {
      System.out.println("FileIO.exists: " + e);
    } finally {
      try { fc.close(); } catch (Exception e) {}
    }
    return STATE_PROBLEM;
  }

  /**
   * Methode read(String filename)
   * Liest den Inhalt von 'filename' in einem eigenen Thread ein. Laeuft noch
   * eine Operation, wird STATE_NOT_READY zurueckgemeldet. Ist der Dateiname
   * null, wird eine Fehlermeldung zurückgemeldet.
   *
   * @param filename
   */
  public void read(String filename) {
    // A second call made while an operation is running is rejected through the listener; it is not
    // queued.
    if (operation != OPERATION_NOP) {
      listener.fileRead(STATE_NOT_READY, null);
      return;
    }
    this.filename = filename;
    if (filename == null) listener.fileRead(STATE_FILENAME_NULL,null);
    else                  start(OPERATION_READ);
  }

  /**
   * Methode write(String filename, byte[] content)
   * Schreibt den Inhalt von 'content' in einem eigenen Thread in die Datei
   * 'filename'. Zuerst wird der Dateiname abgefragt und bei null eine
   * Fehlermeldung zurückgemeldet.
   *
   * @param filename
   * @param content
   */
  public void write(String filename, byte[] content) {
    if (operation != OPERATION_NOP) {
      listener.fileWritten(STATE_NOT_READY);
      return;
    }
    this.filename = filename;
    this.content = content;
    if (filename == null)     listener.fileWritten(STATE_FILENAME_NULL);
    else if (content == null) listener.fileWritten(STATE_CONTENT_NULL);
    else                      start(OPERATION_WRITE);
  }

  /**
   * Methode append(String filename, byte[] content)
   * Appends the content of 'content' to the end of the file 'filename'
   * in a separate thread.
   *
   * @param filename
   * @param content
   */
  public void append(String filename, byte[] content) {
    if (operation != OPERATION_NOP) {
      listener.fileAppended(STATE_NOT_READY);
      return;
    }
    this.filename = filename;
    this.content = content;
    if (filename == null)     listener.fileAppended(STATE_FILENAME_NULL);
    else if (content == null) listener.fileAppended(STATE_CONTENT_NULL);
    else                      start(OPERATION_APPEND);
  }

  /**
   * Methode run()
   */
  public void run() {
    // read
    if (operation == OPERATION_READ) {
      try {
        // The listener is called on the worker thread before close() runs, so a new request made
        // from inside the callback gets STATE_NOT_READY.
        fc = (FileConnection)Connector.open("file://"+filename, Connector.READ);
        is = fc.openInputStream();
        // Whole file is read into one array sized from fileSize; the cast to int limits this to
        // files under 2 GB. readFully reads on until the array is full.
        content = new byte[(int)fc.fileSize()];
        new DataInputStream(is).readFully(content);
        listener.fileRead(STATE_OK,content);
      }
      catch (Exception e) {
        System.out.println("FileIO.read: " + e);
        listener.fileRead(STATE_PROBLEM,null);
      }
      finally {
        close();
      }
    }

    // write; else if, so a worker whose read has ended never runs an operation started after it
    else if (operation == OPERATION_WRITE) {
      try {
        // WRITE mode does not create the file; a file that does not exist yet must be created
        // first, or the write fails with STATE_PROBLEM.
        fc = (FileConnection)Connector.open("file://"+filename, Connector.WRITE);
        os = fc.openOutputStream();
        os.write(content);
        // Truncating after the write removes the old tail when the new content is shorter than the
        // file.
        fc.truncate(content.length);
        listener.fileWritten(STATE_OK);
      }
      catch (Exception e) {
        System.out.println("FileIO.write: " + e);
        listener.fileWritten(STATE_PROBLEM);
      }
      finally {
        close();
      }
    }

    // append
    else if (operation == OPERATION_APPEND) {
      try {
        fc = (FileConnection)Connector.open("file://"+filename, Connector.WRITE);
        // offset at the end of the file, so the data is appended
        os = fc.openOutputStream(fc.fileSize());
        os.write(content);
        os.flush();
        listener.fileAppended(STATE_OK);
      }
      catch (Exception e) {
        System.out.println("FileIO.append: " + e);
        listener.fileAppended(STATE_PROBLEM);
      }
      finally {
        close();
      }
    }
  }

  /**
   * Methode start(int operationStart)
   * Startet die Operation in einem eigenen Thread.
   *
   * @param operationStart
   */
  private void start(int operationStart) {
    operation = operationStart;
    new Thread(this).start();
  }

  /**
   * Methode close()
   * Schließt alle eröffneten Verbindungen.
   */
  private void close() {
    // Every stream is closed separately, so a null field or a failed close does not stop the rest
    // or the reset of operation.
    try { is.close();} catch (Exception e) {}
    try { os.close();} catch (Exception e) {}
    try { fc.close();} catch (Exception e) {}
    operation = OPERATION_NOP;
  }
}
