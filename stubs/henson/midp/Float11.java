package henson.midp;

/**
 * Stand-in for the Float11 maths library for CLDC 1.1, which no registry serves.
 * Only the members that the map code calls; java.lang.Math does the work.
 */
public class Float11 {

  public static double asin(double x) {
    return Math.asin(x);
  }

  public static double atan(double x) {
    return Math.atan(x);
  }

  public static double exp(double x) {
    return Math.exp(x);
  }

  public static double log(double x) {
    return Math.log(x);
  }
}
