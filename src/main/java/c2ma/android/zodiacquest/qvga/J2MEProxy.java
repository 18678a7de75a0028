package c2ma.android.zodiacquest.qvga;

/**
 * Subclasses c2ma.android.J2MEProxy under this game's package, adding nothing.
 */
public class J2MEProxy extends c2ma.android.J2MEProxy {
}
