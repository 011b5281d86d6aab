/*
 * Declares what a drawer port implementation must supply, each returning an int result code. Only
 * the mode-and-host open has a body here, and it ignores both arguments and calls the plain open.
 */
package jp.co.dradania.vx.framework.device;

/**
 * The port through which a Drawer reaches its cash drawers. Drawer owns one port at a time and
 * forwards open, close, setOpen and getStatus to it.
 */
public abstract class DrawerPortBase {

    /** Opens the port with the settings it was built with. */
    public abstract int open();

    /** Opens the port with the given mode and host; a port without such settings opens as built. */
    public int open(int mode, String host) {
        // Subclasses that take a mode and host override this; here both arguments are dropped.
        return open();
    }

    /**
     * Answers an int result code, like the other operations.
     */
    public abstract int close();

    /** Opens drawer number drawer (1-based). */
    public abstract int setOpen(int drawer);

    /** Stores the open state of the drawer in status[0]. */
    public abstract int getStatus(int drawer, boolean[] status);
}
