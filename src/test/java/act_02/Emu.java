package act_02;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;
import org.microemu.log.StdOutAppender;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the real MIDlet act_02.Twin in MicroEmulator (headless, as org.microemu.app.Headless does) inside
 * the test JVM. The game's classes come from MicroEmulator's MIDlet class loader (a new one each start,
 * so statics start fresh), which is what lets GameLoader's getResourceAsStream("/res/...") work.
 * Test code must therefore never name a game class directly (that would be another copy of it):
 * reach the game through screen(), cls(name) and get/set/call.
 *
 * Lockstep: the game runs only inside frames()/until(). Between them its thread is parked in
 * serviceRepaints() (the harness holds MicroEmulator's event thread right after a paint), so fields
 * read or written by the test are stable, and press()/release() are delivered, on the event thread
 * as the host does, before the game's next processInput().
 */
public final class Emu {

    public static final String MIDLET = "act_02.Twin";

    /** Key codes as GameScreen.keyPressed receives them (also '1', '3', '5' etc. as chars). */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7, STAR = '*';

    private static final long WAIT_MS = 15000;

    private static final Object LOCK = new Object();

    private static Common common;

    private static Emu running;

    private static final List<String> log = new ArrayList<String>();

    /** A game thread ended with an exception: waits give up after a second without a frame. */
    private static volatile boolean crashed;

    private long lastFrameAt = System.currentTimeMillis();

    private final RecordStoreManager rms;

    private MIDlet midlet;

    private ClassLoader loader;

    private int frame, allowed = 1;

    private boolean held, stopped;

    private Runnable task;

    private Throwable taskError;

    private J2SEMutableImage image;

    private List<String> texts = new ArrayList<String>(), drawing = new ArrayList<String>();

    private Emu(RecordStoreManager rms) {
        this.rms = rms;
    }

    /** Starts Twin with an empty in-memory RMS and returns once its screen has painted once. */
    public static Emu start() {
        return launch(new MemoryRecordStoreManager());
    }

    /** Stops this game and starts Twin again with the same RMS (for "Continue"). */
    public Emu restart() {
        stop();
        return launch(rms);
    }

    private static Emu launch(RecordStoreManager rms) {
        if (running != null) {
            running.stop();
        }
        synchronized (LOCK) {
            init();
            synchronized (log) {
                log.clear();
            }
            crashed = false;
            running = new Emu(rms);
        }
        Emu e = running;
        common.setRecordStoreManager(rms);
        common.initMIDlet(true);
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m == null || !m.getClass().getName().equals(MIDLET)) {
            throw new AssertionError("MIDlet did not start: " + log);
        }
        e.midlet = m;
        e.loader = m.getClass().getClassLoader();
        e.waitFrame();
        while (e.screen() == null) {
            e.frames(1); // a last paint of the game stopped before can come first
        }
        return e;
    }

    private static void init() {
        if (common != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        StdOutAppender.enabled = false;
        Logger.addAppender(ev -> {
            StackTraceElement at = ev.getLocation();
            boolean error = ev.getLevel() >= LoggingEvent.ERROR || ev.getThrowable() != null;
            String line = ev.getMessage() + (ev.getThrowable() == null ? "" : ": " + ev.getThrowable());
            if (!line.startsWith("Loading MIDlet class") && (error || ev.getLevel() >= LoggingEvent.WARN
                    || (at != null && at.getClassName().startsWith("act_02.")))) {
                System.out.println("[emu] " + line);
            }
            if (error) {
                synchronized (log) {
                    log.add(line);
                }
                crashed |= line.startsWith("MIDletThread throws");
            }
        });
        common = new Common(new Context());
        List<String> params = new ArrayList<String>(Arrays.asList("--resizableDevice", "128", "160", MIDLET));
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
    }

    /** Ends the game as its own exit does (quitting = true ends GameScreen.run, which calls destroyApp). */
    public void stop() {
        synchronized (LOCK) {
            if (stopped) {
                return;
            }
            Displayable s = screen();
            if (!destroyed() && s != null) {
                set(s, "quitting", true);
            }
            stopped = true;
            lastFrameAt = System.currentTimeMillis();
            LOCK.notifyAll();
        }
        // Every thread still in GameScreen.run is waited for, not only this game's: one ending
        // after the next game has started would destroy that game (notifyDestroyed ends the
        // current MIDlet).
        long end = System.currentTimeMillis() + WAIT_MS;
        Thread t;
        while ((t = gameThread()) != null && System.currentTimeMillis() < end
                && !(crashed && System.currentTimeMillis() > lastFrameAt + 1000)) {
            try {
                t.join(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        MIDletContext mc = MIDletBridge.getMIDletContext(midlet);
        if (!destroyed() && mc != null) {
            try {
                mc.getMIDletAccess().destroyApp(true);
            } catch (Exception e) {
                // already gone
            }
        }
        synchronized (LOCK) {
            if (running == this) {
                running = null;
            }
        }
    }

    /** A thread running GameScreen.run, or null. */
    private static Thread gameThread() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement s : t.getValue()) {
                if (s.getClassName().equals("act_02.GameScreen") && s.getMethodName().equals("run")) {
                    return t.getKey();
                }
            }
        }
        return null;
    }

    /** True once the MIDlet called notifyDestroyed (e.g. after the menu's Exit). */
    public boolean destroyed() {
        return midlet == null || (Boolean) get(midlet, "destroyed");
    }

    /** The MIDlet (act_02.Twin in the MIDlet class loader). */
    public MIDlet midlet() {
        return midlet;
    }

    /** The current Displayable of the game's Display: the GameScreen while the game runs. */
    public Displayable screen() {
        MIDletContext mc = midlet == null ? null : MIDletBridge.getMIDletContext(midlet);
        MIDletAccess ma = mc == null ? null : mc.getMIDletAccess();
        DisplayAccess da = ma == null ? null : ma.getDisplayAccess();
        return da == null ? null : da.getCurrent();
    }

    /** GameScreen.player and GameScreen.loader. */
    public Object player() {
        return get(screen(), "player");
    }

    public Object loader() {
        return get(screen(), "loader");
    }

    /** A game class as the game sees it, e.g. cls("GameScreen") for statics: get(emu.cls("GameScreen"), "running"). */
    public Class<?> cls(String simpleName) {
        try {
            return Class.forName("act_02." + simpleName, false, loader);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Frames painted so far (one a pass of GameScreen.run). */
    public int frame() {
        synchronized (LOCK) {
            return frame;
        }
    }

    /** Lets the game run n frames; returns at once if the MIDlet is destroyed. */
    public void frames(int n) {
        synchronized (LOCK) {
            allowed = frame + n;
            lastFrameAt = System.currentTimeMillis();
            LOCK.notifyAll();
        }
        waitFrame();
    }

    /** Runs frame by frame until cond holds (checked before each frame); false if maxFrames pass first. */
    public boolean until(int maxFrames, BooleanSupplier cond) {
        for (int i = 0; i < maxFrames; i++) {
            if (cond.getAsBoolean()) {
                return true;
            }
            frames(1);
        }
        return cond.getAsBoolean();
    }

    private void waitFrame() {
        long end = System.currentTimeMillis() + WAIT_MS;
        synchronized (LOCK) {
            while (!(frame >= allowed && held) && !destroyed()) {
                long now = System.currentTimeMillis();
                if (now > end || (crashed && now > lastFrameAt + 1000)) {
                    throw new AssertionError("game did not reach frame " + allowed + " (at " + frame + "); log " + log
                            + "\n" + threads());
                }
                wait(LOCK, 20);
            }
        }
    }

    /** Key press / release with the code GameScreen.keyPressed receives (Emu.FIRE, '1', ...). */
    public void press(int code) {
        key(code, true);
    }

    public void release(int code) {
        key(code, false);
    }

    /** Press, one frame, release. */
    public void tap(int code) {
        press(code);
        frames(1);
        release(code);
    }

    private void key(final int code, final boolean down) {
        final Displayable d = screen();
        if (d == null) {
            throw new AssertionError("no current Displayable");
        }
        onEventThread(() -> call(d, down ? "keyPressed" : "keyReleased", code));
    }

    /** Runs r on MicroEmulator's event thread while the game is held (the thread the host runs key events on). */
    public void onEventThread(Runnable r) {
        synchronized (LOCK) {
            if (!held) {
                throw new AssertionError("game is not held at a frame (destroyed? " + destroyed() + ")");
            }
            task = r;
            taskError = null;
            LOCK.notifyAll();
            while (task != null) {
                wait(LOCK, 20);
            }
            if (taskError instanceof RuntimeException) {
                throw (RuntimeException) taskError;
            } else if (taskError != null) {
                throw new AssertionError(taskError);
            }
        }
    }

    /** The host pausing and resuming the MIDlet (MIDlet.pauseApp / startApp), on the event thread. */
    public void pause() {
        final MIDletAccess ma = MIDletBridge.getMIDletContext(midlet).getMIDletAccess();
        onEventThread(() -> ma.pauseApp());
    }

    public void resume() {
        final MIDletAccess ma = MIDletBridge.getMIDletContext(midlet).getMIDletAccess();
        onEventThread(() -> {
            try {
                ma.startApp();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Copy of the last painted frame (128x160). */
    public BufferedImage image() {
        synchronized (LOCK) {
            BufferedImage src = (BufferedImage) image.getImage();
            BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
            copy.getGraphics().drawImage(src, 0, 0, null);
            return copy;
        }
    }

    /** RGB (0xRRGGBB) of a pixel of the last painted frame. */
    public int pixel(int x, int y) {
        return image().getRGB(x, y) & 0xffffff;
    }

    /** Strings drawn (drawString/drawSubstring/drawChar(s)) in the last painted frame, in order. */
    public List<String> texts() {
        synchronized (LOCK) {
            return new ArrayList<String>(texts);
        }
    }

    /** Errors MicroEmulator logged since the start (exceptions of the game's threads included). */
    public List<String> errors() {
        synchronized (log) {
            return new ArrayList<String>(log);
        }
    }

    public RecordStoreManager rms() {
        return rms;
    }

    /** Records of a RecordStore (index 0 = record id 1; null for a deleted id); null if there is no such store. */
    public byte[][] records(String store) {
        try {
            String[] names = rms.listRecordStores();
            if (names == null || !Arrays.asList(names).contains(store)) {
                return null;
            }
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try {
                byte[][] out = new byte[rs.getNextRecordID() - 1][];
                for (int id = 1; id <= out.length; id++) {
                    try {
                        out[id - 1] = rs.getRecord(id);
                    } catch (Exception deleted) {
                        out[id - 1] = null;
                    }
                }
                return out;
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // ---- reflection: fields and methods of game objects (target an object, or a Class for statics) ----

    public static Object get(Object target, String name) {
        try {
            return field(target, name).get(target instanceof Class ? null : target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public static int getInt(Object target, String name) {
        Object v = get(target, name);
        return v instanceof Character ? (Character) v : v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    public static void set(Object target, String name, Object value) {
        Field f = field(target, name);
        try {
            f.set(target instanceof Class ? null : target, coerce(f.getType(), value));
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method by name; numbers are narrowed to the parameter types (call(s, "changeState", 3, 0)). */
    public static Object call(Object target, String name, Object... args) {
        boolean isStatic = target instanceof Class;
        for (Class<?> c = isStatic ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals(name) || m.getParameterCount() != args.length) {
                    continue;
                }
                Object[] a = new Object[args.length];
                try {
                    for (int i = 0; i < a.length; i++) {
                        a[i] = coerce(m.getParameterTypes()[i], args[i]);
                    }
                } catch (IllegalArgumentException wrongTypes) {
                    continue;
                }
                m.setAccessible(true);
                try {
                    return m.invoke(isStatic ? null : target, a);
                } catch (InvocationTargetException e) {
                    Throwable t = e.getCause();
                    if (t instanceof RuntimeException) {
                        throw (RuntimeException) t;
                    }
                    if (t instanceof Error) {
                        throw (Error) t;
                    }
                    throw new AssertionError(t);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name + "/" + args.length + " in " + target);
    }

    private static Field field(Object target, String name) {
        if (target == null) {
            throw new AssertionError("null target for field " + name);
        }
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name + " in " + target);
    }

    private static Object coerce(Class<?> type, Object v) {
        if (v instanceof Number || v instanceof Character) {
            long n = v instanceof Character ? (Character) v : ((Number) v).longValue();
            if (type == byte.class || type == Byte.class) {
                return (byte) n;
            } else if (type == short.class || type == Short.class) {
                return (short) n;
            } else if (type == int.class || type == Integer.class) {
                return (int) n;
            } else if (type == long.class || type == Long.class) {
                return n;
            } else if (type == char.class || type == Character.class) {
                return (char) n;
            }
        }
        if (v == null ? type.isPrimitive() : !(type.isPrimitive() ? v instanceof Boolean && type == boolean.class : type.isInstance(v))) {
            throw new IllegalArgumentException();
        }
        return v;
    }

    private static String threads() {
        StringBuilder sb = new StringBuilder();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("MIDletThread") || t.getName().equals("event-thread")) {
                sb.append(t.getName()).append(' ').append(t.getState()).append('\n');
                for (StackTraceElement s : t.getStackTrace()) {
                    sb.append("    at ").append(s).append('\n');
                }
            }
        }
        return sb.toString();
    }

    private static void wait(Object lock, long ms) {
        try {
            lock.wait(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    // ---- MicroEmulator side: what org.microemu.app.Headless sets up, with a display that holds the game ----

    /** Called on the event thread after the game painted: counts the frame and parks until the test lets it go. */
    private void painted() {
        synchronized (LOCK) {
            frame++;
            lastFrameAt = System.currentTimeMillis();
            List<String> t = texts;
            texts = drawing;
            drawing = t;
            drawing.clear();
            while (frame >= allowed && !stopped) {
                held = true;
                LOCK.notifyAll();
                if (task != null) {
                    try {
                        task.run();
                    } catch (Throwable e) {
                        taskError = e;
                    }
                    task = null;
                    continue;
                }
                wait(LOCK, 1000);
            }
            held = false;
        }
    }

    private static final class Recorder extends J2SEDisplayGraphics {
        private final List<String> out;

        Recorder(Graphics2D g, MutableImage image, List<String> out) {
            super(g, image);
            this.out = out;
        }

        public void drawString(String str, int x, int y, int anchor) {
            out.add(str);
            super.drawString(str, x, y, anchor);
        }
    }

    private static final class Display implements DisplayComponent {
        public void addDisplayRepaintListener(DisplayRepaintListener l) {
        }

        public void removeDisplayRepaintListener(DisplayRepaintListener l) {
        }

        public MutableImage getDisplayImage() {
            Emu e = running;
            return e == null ? null : e.image;
        }

        public void repaintRequest(int x, int y, int width, int height) {
            MIDletAccess ma = MIDletBridge.getMIDletAccess();
            DisplayAccess da = ma == null ? null : ma.getDisplayAccess();
            Displayable current = da == null ? null : da.getCurrent();
            Emu e = running;
            if (current == null || e == null || !current.getClass().getName().startsWith("act_02.")) {
                return;
            }
            if (e.image == null) {
                DeviceDisplay dd = DeviceFactory.getDevice().getDeviceDisplay();
                e.image = new J2SEMutableImage(dd.getFullWidth(), dd.getFullHeight());
                BufferedImage b = (BufferedImage) e.image.getImage();
                java.awt.Graphics bg = b.getGraphics();
                bg.setColor(java.awt.Color.BLACK); // as MicroEmulator's window starts
                bg.fillRect(0, 0, b.getWidth(), b.getHeight());
            }
            Graphics2D g = (Graphics2D) ((BufferedImage) e.image.getImage()).getGraphics();
            g.setClip(x, y, width, height);
            da.paint(new Recorder(g, e.image, e.drawing));
            g.dispose();
            e.painted();
        }
    }

    private static final class Context implements EmulatorContext {
        private final DisplayComponent displayComponent = new Display();

        private final InputMethod inputMethod = new J2SEInputMethod();

        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
            return displayComponent;
        }

        public InputMethod getDeviceInputMethod() {
            return inputMethod;
        }

        public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
            return fontManager;
        }

        public java.io.InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            return false;
        }
    }
}
