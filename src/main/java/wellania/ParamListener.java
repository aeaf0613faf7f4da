package wellania;

/** Parameters listener. */
public interface ParamListener {
    /** When parameters changed. */
    void paramChanged(
        boolean sats,
        boolean lat,
        boolean lon,
        boolean elevation,
        boolean speed,
        boolean heading,
        boolean date,
        boolean time,
        boolean autoGps
    );
}
