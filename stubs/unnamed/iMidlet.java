// Stand-in for unnamed.iMidlet, an outside helper class the game calls at exit (its original is not
// available). fxEnd ends the running MIDlet in MicroEmulator 2.0.4: it asks the emulator's
// org.microemu.MIDletBridge.getCurrentMIDlet() for the MIDlet and calls notifyDestroyed() on it.
// MIDlet.notifyDestroyed marks the MIDlet destroyed before the emulator runs its destroy steps, so
// destroyApp is not called again; with --quit the emulator then calls System.exit(0).
// The bridge is reached by reflection through the loader of javax.microedition.midlet.MIDlet: the
// emulator's MIDletClassLoader loads its own, never initialised, copy of any org.microemu class that
// MIDlet code names directly.
package unnamed;

import javax.microedition.midlet.MIDlet;

public class iMidlet {

    public static void fxEnd() {
        try {
            ClassLoader loader = MIDlet.class.getClassLoader();
            if (loader == null) {
                loader = ClassLoader.getSystemClassLoader();
            }
            Class<?> bridge = Class.forName("org.microemu.MIDletBridge", true, loader);
            MIDlet midlet = (MIDlet) bridge.getMethod("getCurrentMIDlet").invoke(null);
            if (midlet != null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
