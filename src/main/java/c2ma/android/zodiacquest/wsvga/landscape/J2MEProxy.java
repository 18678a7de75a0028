/*
 * Exposes the shared J2ME proxy under this game's package without adding or changing any
 * behaviour.
 */
package c2ma.android.zodiacquest.wsvga.landscape;

public class J2MEProxy extends c2ma.android.J2MEProxy {
}
