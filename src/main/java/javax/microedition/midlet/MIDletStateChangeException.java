package javax.microedition.midlet;

/**
 * MIDP: a MIDlet refuses a change of its life-cycle state.
 */
public class MIDletStateChangeException extends Exception
{
}
