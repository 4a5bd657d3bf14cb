/*
 * Drives the Swing admin window through the event thread, both as SuperContainerServer.main shows
 * it and through a bare controller. Each test saves the real user preferences and system
 * properties it touches, clears the registration keys, chooses a free port and a temporary Files
 * folder, and restores all of these afterwards. Because the install is unregistered, every start
 * shows a registration notice, and the test must dismiss it before the start finishes. Many clicks
 * open modal dialogs, so the helpers split work into queuing a task on the event thread, polling
 * for a window, and waiting for the task.
 */
package com.nortetix.supercontainer.server;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import com.nortetix.supercontainer.model.Configuration;

import java.awt.*;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.*;
import java.net.http.*;
import java.nio.file.Path;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Predicate;
import java.util.logging.*;
import java.util.prefs.Preferences;

import javax.swing.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The admin window as SuperContainerServer.main shows it, its Start/Stop toggle and its Options dialog. */
class AdminWindowTest {
    /**
     * Expected texts come from the localized bundle, so assertions hold in any locale it supports.
     */
    static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.nortetix.supercontainer.server.scbundle");
    /**
     * Preference keys removed before each test and put back afterwards; with no activation code
     * the server runs unregistered.
     */
    static final String[] KEYS = {AppServerWrapper.PORT_NUMBER, "filesFolder", "username", "password", "activationCode", "registeredTo"};
    static final String[] PROPS = {"filesFolder", "username", "password", "catalina.home", "catalina.base",
            "apple.laf.useScreenMenuBar", "com.apple.mrj.application.apple.menu.about.name"}; // main sets the last two
    /**
     * This is the real user node, which is why every key in KEYS is saved first.
     */
    final Preferences prefs = Preferences.userNodeForPackage(Configuration.class);
    final Map<String, String> savedPrefs = new HashMap<>(), savedProps = new HashMap<>();
    /**
     * Admin panels attach their log handler here, and tearDown uses these handlers to reach each
     * controller.
     */
    final Logger nortetix = Logger.getLogger("com.nortetix");
    Level savedLevel;
    @TempDir Path tmp;
    int port;

    @BeforeEach
    void setUp() throws Exception {
        // The old value is kept before the key is removed; null records that the key was absent.
        for (String k : KEYS) { savedPrefs.put(k, prefs.get(k, null)); prefs.remove(k); }
        for (String p : PROPS) savedProps.put(p, System.getProperty(p));
        System.clearProperty("username");
        System.clearProperty("password");
        savedLevel = nortetix.getLevel();
        // Chosen free now and stored as the port preference so the server binds to it.
        port = freePort();
        prefs.put(AppServerWrapper.PORT_NUMBER, String.valueOf(port));
        // Keeps uploads and settings inside the temporary folder.
        System.setProperty("filesFolder", tmp.resolve("Files").toString());
    }

    @AfterEach
    void tearDown() throws Exception {
        // Closes every window the test left open, including dialogs.
        for (Window w : Window.getWindows()) edt(w::dispose);
        for (Handler h : nortetix.getHandlers()) {
            if (!(h instanceof AdminPanelLogHandler)) continue;
            AdminPanelController c = ((AdminPanelLogHandler) h).controller;
            // Stops a server that is still running so its port is released before the next test.
            if (c.getCurrentState() != AdminPanelController.STOPPED) onEdt(() -> { c.stopServer(); return null; });
            nortetix.removeHandler(h);
            // The same handler is also attached to this logger, so it is removed there too.
            Logger.getLogger("org.apache.catalina.startup.ContextConfig").removeHandler(h);
        }
        nortetix.setLevel(savedLevel);
        // null means the key did not exist before, so it is removed rather than set.
        savedPrefs.forEach((k, v) -> { if (v == null) prefs.remove(k); else prefs.put(k, v); });
        savedProps.forEach((k, v) -> { if (v == null) System.clearProperty(k); else System.setProperty(k, v); });
        prefs.flush();
    }

    @Test
    void mainStartsTheServerAndTheToggleStopsAndStartsIt() throws Exception {
        // main runs off the test thread so the test can find and dismiss the registration notice
        // while main waits.
        FutureTask<Void> main = new FutureTask<>(() -> {
            // Callable may throw only Exception, so any Throwable from main is wrapped and later
            // surfaces from main.get.
            try { SuperContainerServer.main(new String[0]); } catch (Throwable t) { throw new Exception(t); }
            return null;
        });
        new Thread(main, "SuperContainerServer.main").start();
        JFrame frame = await("admin window", () -> showing(JFrame.class, f -> "SuperContainer Server".equals(f.getTitle())));
        dismissRegistrationNotice();
        main.get(30, SECONDS);
        AdminPanelLocalized panel = (AdminPanelLocalized) frame.getContentPane();
        assertServer(panel, true);
        // (?s) lets . cross newlines, so the URL line may sit anywhere in the log.
        await("URL line in the log", () -> panel.getLog().getText().matches("(?s).*SuperContainer URL: http://[^\\s]+:" + port + "/SuperContainer\n.*"));
        // a record with only an exception and no message still reaches the log
        Logger.getLogger(SuperContainerServer.class.getName()).log(Level.WARNING, null, new IOException("disk gone"));
        // The exception's message appears on its own tab-indented line.
        await("exception line in the log", () -> panel.getLog().getText().contains("\tdisk gone\n"));

        JButton toggle = panel.getToggleStartButton();
        // Stopping opens no dialog, so waiting for the click to finish is enough.
        edt(toggle::doClick);
        assertServer(panel, false);
        // Starting shows the modal notice again, so the click is only queued and awaited after the
        // dismissal.
        FutureTask<Void> start = later(toggle::doClick);
        dismissRegistrationNotice();
        start.get(30, SECONDS);
        assertServer(panel, true);
        edt(toggle::doClick);
        assertServer(panel, false);
    }

    @Test
    void optionsDialogRefusesBadValuesAndWritesGoodOnesBack() throws Exception {
        // Swing objects are built on the event thread.
        AdminPanelController controller = onEdt(AdminPanelController::new);
        AppServerWrapper server = new AppServerWrapper();
        server.setBaseFolder(new File("SuperContainer"));
        controller.setServer(server);

        // The options dialog is modal: this click finishes only when the dialog closes, so its
        // task is awaited later.
        FutureTask<Void> click = later(controller.getPanel().getOptionsButton()::doClick);
        LocalizedOptionsDialog dialog = await("options dialog", () -> showing(LocalizedOptionsDialog.class, d -> true));
        // Fields are found through the labels whose localized text matches.
        JTextField portField = field(dialog, "portLabel"), filesField = field(dialog, "filesFolderLabel");
        JButton ok = onEdt(() -> find(dialog, JButton.class, b -> text("buttonOK").equals(b.getText())));
        String files = server.getFilesDirectory();
        // The fields are prefilled from the port preference and the filesFolder property set in
        // setUp.
        assertEquals(port + " " + tmp.resolve("Files"), onEdt(() -> portField.getText() + " " + filesField.getText()));

        // Each row holds a port, a files path, and a fragment the warning must contain: zero, out
        // of range, not a number, empty path, unwritable folder.
        String[][] bad = {{"0", files, "greater than zero"}, {"65536", files, "Invalid value"}, {"abc", files, "Invalid value"},
                {"8020", "", "must specify a file path"}, {"8020", unwritablePath(), "not writable"}};
        for (String[] b : bad) {
            edt(() -> { portField.setText(b[0]); filesField.setText(b[1]); });
            FutureTask<Void> okClick = later(ok::doClick);
            // Each refusal pops a modal warning, which keeps the OK click from returning until the
            // warning is closed.
            JDialog warning = await("warning for " + b[0] + " " + b[1], () -> showing(JDialog.class, d -> "Invalid Option Value".equals(d.getTitle())));
            JOptionPane pane = onEdt(() -> find(warning, JOptionPane.class, p -> true));
            assertTrue(String.valueOf(pane.getMessage()).contains(b[2]), "message was: " + pane.getMessage());
            // Setting a value closes the option pane's dialog, which lets the OK click finish.
            edt(() -> pane.setValue(JOptionPane.OK_OPTION));
            okClick.get(10, SECONDS);
            // After a refusal the options dialog stays open for a corrected value.
            assertTrue(onEdt(dialog::isShowing), "dialog closed on " + b[0] + " " + b[1]);
        }

        String newPort = String.valueOf(freePort()), newFiles = tmp.resolve("Other/Files").toString();
        // Done in one event-thread task; OK closes the dialog, which completes the first click.
        edt(() -> { portField.setText(newPort); filesField.setText(newFiles); ok.doClick(); });
        click.get(10, SECONDS);
        // The values reach both the server and the stored preferences.
        assertEquals(newPort + " " + newFiles, server.getPortNumber() + " " + server.getFilesDirectory());
        assertEquals(newPort + " " + newFiles, prefs.get(AppServerWrapper.PORT_NUMBER, null) + " " + prefs.get("filesFolder", null));

        click = later(controller.getPanel().getOptionsButton()::doClick);
        LocalizedOptionsDialog again = await("options dialog", () -> showing(LocalizedOptionsDialog.class, d -> true));
        edt(() -> {
            field(again, "portLabel").setText("1234");
            ((JComponent) again.getContentPane()).getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0)).actionPerformed(null);
        });
        click.get(10, SECONDS);
        assertEquals(newPort + " " + newPort, server.getPortNumber() + " " + prefs.get(AppServerWrapper.PORT_NUMBER, null), "Escape changed the port");

        // a relative folder that does not exist yet is checked against the working folder
        click = later(controller.getPanel().getOptionsButton()::doClick);
        LocalizedOptionsDialog relative = await("options dialog", () -> showing(LocalizedOptionsDialog.class, d -> true));
        edt(() -> field(relative, "filesFolderLabel").setText("NewFiles/sub"));
        // The click is only queued; the options click waited on below ends when this OK closes the
        // dialog.
        later(() -> find(relative, JButton.class, b -> text("buttonOK").equals(b.getText())).doClick());
        click.get(10, SECONDS);
        // The relative path is kept as typed.
        assertEquals("NewFiles/sub", server.getFilesDirectory());
    }

    /** A files path the dialog must refuse: its nearest existing folder is one canWrite() reports false for, even to root. */
    String unwritablePath() {
        File readOnly = tmp.resolve("readOnly").toFile();
        // The folder is made unwritable for every user; the assertion fails if that cannot be
        // done.
        assertTrue(readOnly.mkdir() && readOnly.setWritable(false, false));
        // The second candidate is used when the first folder still reports writable, as it can for
        // root.
        for (File candidate : new File[]{new File(readOnly, "Files"), new File("/proc/sys/SuperContainerFiles")}) {
            File existing = candidate;
            while (existing != null && !existing.exists()) existing = existing.getParentFile();
            if (existing != null && !existing.canWrite()) return candidate.getPath();
        }
        // fail throws, and its generic return type lets it stand as the return value.
        return fail("found no unwritable path here");
    }

    void dismissRegistrationNotice() throws Exception {
        // The notice is recognised by its localized title; its message must be the not-registered
        // text.
        JDialog notice = await("registration notice", () -> showing(JDialog.class, d -> b("registrationDialogTitle").equals(d.getTitle())));
        assertEquals(b("notRegistered"), onEdt(() -> find(notice, JOptionPane.class, p -> true).getMessage()));
        edt(() -> find(notice, JButton.class, b -> "OK".equals(b.getText())).doClick());
    }

    /** The controller's state, the status label and toggle text, and whether the port answers with the web app. */
    void assertServer(AdminPanelLocalized panel, boolean running) throws Exception {
        // Picks the controller whose panel is this one from the handlers on the com.nortetix
        // logger.
        AdminPanelController c = ((AdminPanelLogHandler) Arrays.stream(nortetix.getHandlers()).filter(h -> h instanceof AdminPanelLogHandler
                && ((AdminPanelLogHandler) h).controller.getPanel() == panel).findFirst().orElseThrow()).controller;
        // The state, status text and button text are joined into one string, so a failure shows
        // all three.
        assertEquals((running ? AdminPanelController.RUNNING : AdminPanelController.STOPPED) + " " + b(running ? "serverRunning" : "serverStopped")
                + " " + b(running ? "stopServer" : "startServer"),
                onEdt(() -> c.getCurrentState() + " " + panel.getStatusLabel().getText() + " " + panel.getToggleStartButton().getText()));
        // A stopped server must refuse connections.
        if (!running) assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close(), "port still answers");
        else {
            // An unregistered server refuses /Files with 402, which proves the web app is
            // answering and not just the port.
            HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/SuperContainer/Files/a")).timeout(Duration.ofSeconds(20)).build();
            assertEquals(402, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode());
        }
    }

    static String b(String key) {
        return BUNDLE.getString(key);
    }

    static String text(String optionKey) {
        return b("LocalizedOptionsDialog." + optionKey + ".text");
    }

    static JTextField field(Container dialog, String labelKey) {
        // The label's labelFor points at its text field.
        return (JTextField) find(dialog, JLabel.class, l -> text(labelKey).equals(l.getText())).getLabelFor();
    }

    /**
     * Searches depth-first in component order and returns the first match, or null when none
     * matches.
     */
    static <T extends Component> T find(Container c, Class<T> type, Predicate<T> p) {
        for (Component x : c.getComponents()) {
            if (type.isInstance(x) && p.test(type.cast(x))) return type.cast(x);
            T inner = x instanceof Container ? find((Container) x, type, p) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    static <W extends Window> W showing(Class<W> type, Predicate<W> p) {
        // Only windows on screen count, so disposed dialogs are ignored.
        for (Window w : Window.getWindows()) if (type.isInstance(w) && w.isShowing() && p.test(type.cast(w))) return type.cast(w);
        return null;
    }

    /** Polls on the event thread for up to 10 s until the probe gives something other than null or false. */
    static <T> T await(String what, Callable<T> probe) throws Exception {
        // The deadline uses nanoTime, so clock changes cannot shorten or stretch it.
        long end = System.nanoTime() + SECONDS.toNanos(10);
        while (true) {
            // The probe runs on the event thread so it reads Swing state safely.
            T v = onEdt(probe);
            // Boolean.FALSE counts as not ready, just like null.
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            if (System.nanoTime() > end) return fail("timed out waiting for " + what);
            // The sleep happens off the event thread, leaving it free to open the awaited window.
            Thread.sleep(50);
        }
    }

    static <T> T onEdt(Callable<T> c) throws Exception {
        FutureTask<T> task = new FutureTask<>(c);
        SwingUtilities.invokeLater(task);
        // Waits at most 60 s; an exception from the callable arrives wrapped in an
        // ExecutionException.
        return task.get(60, SECONDS);
    }

    static void edt(Runnable r) throws Exception {
        // Waits for the runnable to finish, so it suits only actions that open no modal dialog.
        later(r).get(60, SECONDS);
    }

    /** For clicks that open a modal dialog: queued on the event thread, done when the dialog has closed. */
    static FutureTask<Void> later(Runnable r) {
        // The result is null; callers use the task only to wait for completion.
        FutureTask<Void> task = new FutureTask<>(r, null);
        SwingUtilities.invokeLater(task);
        return task;
    }

    static int freePort() throws IOException {
        // Port 0 lets the system pick a free port; the socket closes on return, so that port is
        // free to bind.
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }
}
