package meldaren;

/**
 * HttpNetListener.
 */
public interface HttpNetListener {

  /**
   * Methode msgArrived(int id, String message)
   *
   * @param id
   * @param message
   */
  public void msgArrived(int id, String message);
}
