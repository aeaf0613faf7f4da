package meldaren;

/**
 * FileIOListener.
 */
public interface FileIOListener {

  /**
   * Methode fileRead(int state, byte[] content)
   *
   * @param state
   * @param content
   */
  public void fileRead(int state, byte[] content);

  /**
   * Methode fileWritten(int state)
   *
   * @param state
   */
  public void fileWritten(int state);

  /**
   * Methode fileAppended(int state)
   *
   * @param state
   */
  public void fileAppended(int state);
}
