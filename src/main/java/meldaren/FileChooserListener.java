package meldaren;

/**
 * FileChooserListener.
 */
public interface FileChooserListener {

  /**
   * Methode fileChosen(int state, String filename)
   *
   * @param state
   * @param filename
   */
  public void fileChosen(int state, String filename);
}
