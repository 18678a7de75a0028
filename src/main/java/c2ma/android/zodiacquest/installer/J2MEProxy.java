/*
 * Subclasses c2ma.android.J2MEProxy with an empty body, inheriting everything unchanged.
 */
package c2ma.android.zodiacquest.installer;

public class J2MEProxy extends c2ma.android.J2MEProxy {
}
