/*
 * Drives the admin panel's start/stop button and options button, ties the embedded server's
 * lifecycle to the panel's labels, checks the license after each start, and routes log output to
 * the panel. currentState moves STOPPED to STARTING to RUNNING on start, and RUNNING to STOPPING
 * to STOPPED on stop. The button listener acts only in STOPPED or RUNNING, so clicks during a
 * transition do nothing. setServer must be called before the button or options are used, because
 * every server call goes through that field. Log records from the "com.nortetix" loggers and
 * Tomcat's context-config logger reach the panel through the handler created with this controller.
 */
package com.nortetix.supercontainer.server;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.Registration;
import com.nortetix.supercontainer.model.Configuration;
import com.nortetix.supercontainer.model.LogFileException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.apache.catalina.LifecycleException;
import org.xml.sax.SAXException;

public class AdminPanelController {
    AdminPanelLocalized panel;
    /**
     * Read by the button listener and doQuit; only startServer and stopServer write it.
     */
    private int currentState = STOPPED;
    private AppServerWrapper server;
    /**
     * The numeric values serve only as switch labels; no code compares them by order.
     */
    public static final int STOPPED = 0,
        RUNNING = 3,
        STOPPING = 1,
        STARTING = 2;
    static final Logger log = Logger.getLogger(AdminPanelController.class.getName());
    private ResourceBundle bundle;
    /**
     * Null until the first startServer reaches the license check.
     */
    private Registration reg;

    public AdminPanelController() {
        bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.server.scbundle");

        panel = new AdminPanelLocalized();
        // initComponents calls getLogHandler, and the handler field is already set here because
        // field initializers run before the constructor body, even though that field is declared
        // at the end of the class.
        initComponents();
    }

    public AdminPanelLocalized getPanel() {
        return panel;
    }

    public void setServer(AppServerWrapper server) {
        this.server = server;
    }

    public com.nortetix.license.client.Registration getRegistration() {
        return reg;
    }

    public void stopServer() throws LifecycleException {
        String oldStatusLabelText = panel.getStatusLabel().getText();
        try {
            panel.getStatusLabel().setText(bundle.getString("log.stoppingServer"));
            panel.getToggleStartButton().setEnabled(false);
            // Repaints the label right away. When this runs from an event handler, Swing would
            // otherwise not show the new text until the handler returns and the stop has finished.
            panel.getStatusLabel().paintImmediately(panel.getStatusLabel().getVisibleRect());

            // server.stop runs only from RUNNING. From STARTING, which is a failed start reached
            // through startServer's finally block, the state simply becomes STOPPED.
            if (currentState == RUNNING) {
                currentState = STOPPING;
                server.stop();
            }

            currentState = STOPPED;
            panel.getStatusLabel().setText(bundle.getString("serverStopped"));
            panel.getToggleStartButton().setText(bundle.getString("startServer"));
        } finally {
            // The state is still STOPPING only if server.stop threw, and then the earlier label
            // text is put back. The button is re-enabled in every case.
            if (currentState == STOPPING)
                panel.getStatusLabel().setText(oldStatusLabelText);
            panel.getToggleStartButton().setEnabled(true);

        }
    }

    @SuppressWarnings("unchecked")
    public void startServer() throws LifecycleException, IOException, SAXException, LogFileException {
        try {
            panel.getToggleStartButton().setEnabled(false);
            panel.getStatusLabel().paintImmediately(panel.getStatusLabel().getVisibleRect());

            // If server.start throws, the state stays STARTING and the finally block calls
            // stopServer, which resets the state and button label without calling server.stop.
            currentState = STARTING;
            server.start();

            currentState = RUNNING;
            panel.getStatusLabel().setText(bundle.getString("serverRunning"));
            panel.getToggleStartButton().setText(bundle.getString("stopServer"));
            panel.getToggleStartButton().setEnabled(true);

            // The license check happens only after the server is up, so a license problem shows a
            // dialog but never stops the server.
            reg = Configuration.getRegistration(Preferences.userNodeForPackage(Configuration.class));
            try {
                //If we can't find a valid license, check to see if
                //we are in demo mode.
                reg.checkLicense();
                // A variant of 0 is treated as demo mode and only produces a warning.
                if (reg.getLicense().getVariant() == 0) {
                    showRegistrationMessage(bundle.getString("demoModeWarning"), JOptionPane.INFORMATION_MESSAGE);
                }
            } catch (InvalidLicenseException e) {
                String message = e.getMessage();
                // With no stored key, the generic not-registered text replaces the exception's
                // message.
                if (reg.getLicenseKey() == null || reg.getLicenseKey().length() == 0) {
                    message = bundle.getString("notRegistered");
                }
                showRegistrationMessage(message, JOptionPane.INFORMATION_MESSAGE);
            }

            // An exception here propagates to the button listener, but the state is already
            // RUNNING, so the server keeps running.
            Configuration.checkFilePathOverride();

        } finally {
            if (currentState == STARTING) stopServer();
        }

    }

    private void showRegistrationMessage(String message, int type) {
        String btns[] = new String[]{"OK", bundle.getString("registerNowButtonLabel")};
        int choice = JOptionPane.showOptionDialog(
                panel,
                message,
                bundle.getString("registrationDialogTitle"),
                JOptionPane.OK_CANCEL_OPTION,
                type,
                null,
                btns,
                btns[0]);
        // Index 1 is the second button, the register-now label. OK or closing the dialog does
        // nothing.
        if (choice == 1) {
            try {
                openRegistrationUrl();
            } catch (Exception e1) {
                log.log(Level.WARNING, "Unable to open URL", e1);
                JOptionPane.showMessageDialog(panel,
                        "Unable to open URL, please type the URL into your browser.");
            }
        }
    }

    public void openRegistrationUrl() throws Exception {
        // The OS property is tried first, and os.name is used only when it is absent.
        String osName = System.getProperty("OS");
        if (osName == null) osName = System.getProperty("os.name");
        if (osName == null) {
            throw new RuntimeException("Cannot open URL, unsupported OS type.");
        }
        String urlToOpen = "http://localhost:" + server.getPortNumber() + "/SuperContainer/Registration";
        // macOS uses open and Windows uses the url.dll handler. Anything else probes a fixed list
        // of browsers.
        if (osName.toLowerCase().startsWith("mac")) {
            Runtime.getRuntime().exec(new String[]{"open", urlToOpen});
        } else if (osName.startsWith("Windows"))
            Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + urlToOpen);
        else {
            //assume Unix or Linux
            String[] browsers = {
                "firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape"};
            String browser = null;
            // Stops at the first name for which which exits with 0. For example, if firefox is
            // missing but opera is found, the loop ends after two probes.
            for (int count = 0; count < browsers.length && browser == null; count++)
                if (Runtime.getRuntime().exec(
                        new String[]{"which", browsers[count]}).waitFor() == 0)
                    browser = browsers[count];
            if (browser == null)
                throw new Exception("Could not find web browser");
            else
                Runtime.getRuntime().exec(new String[]{browser, urlToOpen});
        }
    }

    private void initComponents() {
        panel.getToggleStartButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                try {
                    // STARTING and STOPPING fall to default, so repeated clicks during a
                    // transition are ignored.
                    switch (getCurrentState()) {
                        case STOPPED:
                            startServer();
                            break;
                        case RUNNING:
                            stopServer();
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    String problemStartingOrStopping = bundle.getString("err.problemStartingOrStopping");
                    log.log(Level.SEVERE, problemStartingOrStopping + ": " + e.getMessage(), e);
                    // Any checked or runtime failure from start or stop ends here: it is logged at
                    // SEVERE and shown to the user.
                    JOptionPane.showMessageDialog(panel, problemStartingOrStopping + e.getMessage());
                }
            }
        });

        panel.getOptionsButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showOptionsDialog();
            }
        });
        Logger parentLog = Logger.getLogger("com.nortetix");
        // The logger lets CONFIG and above through. Setting the handler to ALL replaces the CONFIG
        // level set in its constructor, so the logger alone decides what passes.
        parentLog.setLevel(Level.CONFIG);
        getLogHandler().setLevel(Level.ALL);
        parentLog.addHandler(getLogHandler());

        Logger catalinaStartupLogger = Logger.getLogger("org.apache.catalina.startup.ContextConfig");
        // This logger's level is left as inherited. The handler drops its "No default web.xml" and
        // "Missing application web.xml" messages.
        catalinaStartupLogger.addHandler(getLogHandler());
    }

    private void showOptionsDialog() {
        LocalizedOptionsDialog optionsDialog =
                new LocalizedOptionsDialog(JOptionPane.getFrameForComponent(panel), this);
        optionsDialog.setData(server);
        optionsDialog.setVisible(true);

        // Settings are copied back into the server only when the dialog was not cancelled and
        // isModified reports a change for this server.
        if (!optionsDialog.didCancel) {
            if (optionsDialog.isModified(server)) {
                optionsDialog.getData(server);
            }
        }
    }

    int getCurrentState() {
        return currentState;
    }

    public void doQuit() {
        // Quitting while stopped exits at once; otherwise the user must confirm.
        if (getCurrentState() != STOPPED) {
            final String msg = bundle.getString("err.exitConfirm");
            final JLabel label = new JLabel(msg);
            final JOptionPane optionPane = new JOptionPane(label,
                JOptionPane.QUESTION_MESSAGE,
                JOptionPane.OK_CANCEL_OPTION, null, null, null);
            final JDialog prompt = optionPane.createDialog(panel, "Exit SuperContainer Server?");
            // Drives the countdown shown by replacing "15" in the message. getAndDecrement returns
            // the old value, so the ticks show 15, 14 and so on, and the 16th tick, about 16
            // seconds in, gets 0 and confirms automatically.
            final AtomicInteger secondsLeft = new AtomicInteger(15);
            Timer timer = new Timer(1000, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    int newSecondsLeft = secondsLeft.getAndDecrement();
                    label.setText(msg.replace("15", String.valueOf(newSecondsLeft)));
                    if (newSecondsLeft <= 0 && prompt.isVisible()) {
                        // YES_OPTION has the same value as OK_OPTION, so both this automatic
                        // answer and the user pressing OK pass the check below.
                        optionPane.setValue(JOptionPane.YES_OPTION);
                        prompt.dispose();
                    }
                }
            });
            timer.setInitialDelay(1000);
            timer.setRepeats(true);
            timer.start();
            prompt.setVisible(true); //block on dialog input until timer completes or user hits YES or NO
            timer.stop();
            // closing the dialog leaves no Integer value; treat that as a refusal
            Object selection = optionPane.getValue();
            // Cancel yields CANCEL_OPTION and also keeps the application running.
            if (!(selection instanceof Integer) || (Integer) selection != JOptionPane.YES_OPTION) {
                return;
            }
            try {
                // A stop failure is only logged; the process still exits.
                stopServer();
            } catch (LifecycleException e) {
                log.log(Level.WARNING, "Error while quitting", e);

            }
        }
        System.exit(0);
    }

    public StreamHandler getLogHandler() {
        return handler;
    }

    /**
     * Created once per controller, and the same instance is attached to both loggers in
     * initComponents.
     */
    private StreamHandler handler = new AdminPanelLogHandler(this);

}
