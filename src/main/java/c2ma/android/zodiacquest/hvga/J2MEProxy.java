/*
 * Ties the shared J2MEProxy behaviour to this game package.
 */
package c2ma.android.zodiacquest.hvga;

public class J2MEProxy extends c2ma.android.J2MEProxy {
}
