// Stand-in for the WMA API (JSR 120), which MicroEmulator 2.0.4 does not serve:
// only what the MIDlet calls.
package javax.wireless.messaging;

public interface Message {
}
