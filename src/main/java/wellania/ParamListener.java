package wellania;

/** Parameters listener. */
public interface ParamListener {
    /** When parameters changed. */
    void paramChanged(
        boolean flashBacklight_textColor,
        boolean flashBacklight_bgColor,
        boolean flashBacklight_delay,
        boolean flashBacklight_duration,
        boolean vertSpace,
        boolean soundVolume,
        boolean sourceFile,
        boolean server,
        boolean tagSource
    );
}
