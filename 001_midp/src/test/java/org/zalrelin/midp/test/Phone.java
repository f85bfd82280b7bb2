package org.zalrelin.midp.test;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The user's side of a phone: starts a MIDlet in MicroEmulator's headless mode
 * and drives it by its commands, keys and pointer, reading what the screen shows.
 */
public final class Phone {
    static {
        // record stores kept in files (--rms file) go to a new home of this test run
        try {
            // Without its own home the run can't start from empty stores, so a failure stops the
            // class from loading.
            System.setProperty("user.home", java.nio.file.Files.createTempDirectory("phone").toString());
        } catch (java.io.IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Phone() {
    }

    /** Starts the MIDlet on a phone with no record stores, with extra emulator options first. */
    public static MIDlet start(String midletClass, String... options) {
        if (MIDletBridge.getMicroEmulator() != null && !(midlet() instanceof org.microemu.app.launcher.Launcher)) {
            // the MIDlet that runs may store its data as it ends, before the new phone's stores
            MIDletBridge.notifyDestroyed();
        }
        // memory stores are new with each start; those in files go too
        delete(new java.io.File(System.getProperty("user.home"), ".microemulator"));
        return restart(midletClass, options);
    }

    /** Starts the MIDlet again, keeping what the phone has stored. */
    public static MIDlet restart(String midletClass, String... options) {
        // Options come first, then the class-loader setting, with the MIDlet class last. For
        // example, {"--rms", "file"} becomes {"--rms", "file", "--appclassloader", "system",
        // midletClass}. The system loader lets the test's type checks and casts match the MIDlet's
        // classes.
        String[] args = new String[options.length + 3];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = "--appclassloader";
        args[options.length + 1] = "system";
        args[options.length + 2] = midletClass;
        Headless.main(args);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // No MIDlet, or one of another class, means the start failed; the test fails here rather
        // than later.
        if (midlet == null || !midlet.getClass().getName().equals(midletClass)) {
            throw new AssertionError("not started: " + midletClass);
        }
        return midlet;
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public static DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        // Null while no MIDlet runs.
        return access == null ? null : access.getDisplayAccess();
    }

    public static Displayable current() {
        DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }

    /** Waits until the screen shown is of the given type, and returns it. */
    public static <T> T waitFor(Class<T> type, long millis) {
        // Polls every 20 ms. After a match it waits 50 ms more so the screen settles before the
        // test acts.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            Displayable shown = current();
            if (type.isInstance(shown)) {
                pause(50);
                return type.cast(shown);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("shown: " + shown + ", wanted: " + type.getName());
            }
            pause(20);
        }
    }

    /** Waits for the shared splash, closes it with a key, and waits for the screen after it. */
    public static <T> T pastSplash(Class<T> next) {
        // The splash closes on a key, so the test needn't wait for its timer.
        waitFor(org.zalrelin.midp.common.SplashCanvas.class, 2000);
        key(Canvas.KEY_NUM5);
        return waitFor(next, 2000);
    }

    /** Waits until the given screen is shown. */
    public static void waitFor(Displayable screen, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (current() != screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("shown: " + current() + ", wanted: " + screen);
            }
            pause(20);
        }
        pause(50);
    }

    /** Picks the command that the MIDlet keeps in the given field, on the screen shown. */
    public static void command(String field) {
        // The field is read by reflection, so the name must match the MIDlet's field exactly.
        command(get(midlet(), field, Command.class));
    }

    /** Picks a command; as for a user, it must be on the screen shown. */
    public static void command(Command command) {
        // A command not on the shown screen fails the test, since a user couldn't pick it either.
        if (!commands(current()).contains(command)) {
            throw new AssertionError("not on the screen: " + command);
        }
        display().commandAction(command, current());
        pause(50);
    }

    /** The commands that a screen offers. */
    public static java.util.List<Object> commands(Displayable screen) {
        try {
            // Displayable has no public way to list its commands, so the emulator's getCommands is
            // called by reflection. The result is copied into a new list.
            java.lang.reflect.Method method = Displayable.class.getDeclaredMethod("getCommands");
            method.setAccessible(true);
            return new java.util.ArrayList<Object>((java.util.Vector<?>) method.invoke(screen));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses and releases the key of a game action (Canvas.LEFT, FIRE, ...). */
    public static void action(int gameAction) {
        // The shown screen must be a Canvas. The key code comes from the device's mapping of the
        // game action, so tests work on any key layout.
        key(((Canvas) current()).getKeyCode(gameAction));
    }

    public static void key(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        pause(30);
    }

    public static void tap(int x, int y) {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        pause(30);
    }

    /** What the screen shows now, as pixels. */
    public static Image screen() {
        Displayable shown = current();
        Image image = Image.createImage(shown.getWidth(), shown.getHeight());
        // Paints the shown screen into an off-screen image of its size.
        display().paint(image.getGraphics());
        return image;
    }

    public static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            // Alpha is dropped so colours compare as 0xRRGGBB, with black as 0.
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }

    /** How many pixels of the image have the given colour. */
    public static int count(Image image, int color) {
        int n = 0;
        for (int pixel : pixels(image)) {
            if (pixel == color) {
                n++;
            }
        }
        return n;
    }

    /** Reads a field of an object (or of a class, for a static one). */
    public static <T> T get(Object owner, String name, Class<T> type) {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        try {
            // getDeclaredField finds only fields declared by that class itself, not inherited
            // ones; the same holds in set.
            Field field = c.getDeclaredField(name);
            field.setAccessible(true);
            return type.cast(field.get(owner instanceof Class ? null : owner));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void delete(java.io.File file) {
        java.io.File[] inside = file.listFiles();
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        for (int i = 0; inside != null && i < inside.length; i++) {
            delete(inside[i]);
        }
        file.delete();
    }

    /** Sets a field of an object, for a test that sets up a case. */
    public static void set(Object owner, String name, Object value) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored rather than lost; the pause just ends early.
            Thread.currentThread().interrupt();
        }
    }
}
