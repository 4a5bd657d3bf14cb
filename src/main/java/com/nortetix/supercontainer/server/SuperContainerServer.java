/*
 * Starts a stand-alone server behind a Swing admin window. main prints system and class path
 * details, then probes three local URLs for a response header that marks a running instance, and
 * asks the user whether to exit or continue, choosing continue on its own after 15 seconds. It
 * then finds a base folder, falling back to an exploded build folder, and wires an
 * AdminPanelController to an AppServerWrapper. On the event thread it shows the window, adds Mac
 * hooks when needed and starts the server, reporting any failure in a dialog.
 */
package com.nortetix.supercontainer.server;

import com.nortetix.infrastructure.ClassUtils;
import com.nortetix.infrastructure.LogUtils;
import com.nortetix.supercontainer.model.Configuration;

import java.awt.EventQueue;
import java.awt.Label;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * This is the class to invoke by the jar file so that it can run as a stand-alone jar file
 */
public class SuperContainerServer {
    /**
     * Shared by main, the probe loop and the timer thread for all logging.
     */
    static final Logger log = Logger.getLogger(SuperContainerServer.class.getName());

    /**
     * This is to check if the server is already running.  It will only stop this run if there is a SuperContainer app running
     * at a specified port
     */
    public static void checkIsSuperContainerInstalled() throws IOException, SuperContainerRunningException {
        // URLs are probed in this order: default HTTP port, port 8080, default HTTPS port. A
        // prompt that is answered with continue moves on to the next URL, so two running instances
        // give two prompts.
        for(URL url:new URL[]{new URL("http://localhost/SuperContainer"),new URL("http://localhost:8080/SuperContainer"),new URL("https://localhost/SuperContainer")}) {
            try {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Any response carrying this header, whatever its value, counts as a running
                // instance, and a null result means the header was absent.
                String info = conn.getHeaderField("X-SuperContainer-Version");
                if(info!=null) {
                    final Object[] buttonTitles = {"Exit", "Continue"};
                    // No options array is given, so the pane shows the standard buttons for
                    // OK_CANCEL_OPTION.
                    final JOptionPane optionPane = new JOptionPane(new Label("SuperContainer is already running at " + url+"(Auto Start in 15 seconds)"),
                                                                   JOptionPane.QUESTION_MESSAGE,
                                                                   JOptionPane.OK_CANCEL_OPTION,
                                                                   null,
                                                                   null,
                                                                   null);
                    final JDialog prompt = optionPane.createDialog(optionPane, "Exit SuperContainer Server?");
                    // After 15 seconds, if the prompt is still open, this timer selects OK
                    // and closes it, so an unattended start goes ahead. It is a daemon thread, so
                    // it never keeps the JVM alive.
                    Thread continueSuperContainer = new Thread("continue") {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(15000);
                                EventQueue.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The visibility check keeps the timer from overriding a
                                        // prompt the user has already answered.
                                        if(prompt.isVisible()) {
                                            optionPane.setValue(JOptionPane.OK_OPTION);
                                            prompt.dispose();
                                        }
                                    }
                                });
                            } catch(InterruptedException e) {
                                log.fine("Quit thread was interrupted");
                            }
                        }
                    };
                    continueSuperContainer.setDaemon(true);
                    continueSuperContainer.start();
                    // The dialog from createDialog is modal, so this call blocks until a button is
                    // pressed, the window is closed or the timer disposes it.
                    prompt.setVisible(true);
                    // Wakes the timer if it is still sleeping, so it ends early; its catch only
                    // logs.
                    continueSuperContainer.interrupt();
                    // OK (chosen, or by the timeout) continues. Any other selection, or closing the
                    // prompt (no value), aborts startup by throwing.
                    if(!Integer.valueOf(JOptionPane.OK_OPTION).equals(optionPane.getValue())) {
                        // The disconnect after this block is skipped by the throw, so the
                        // connection is released here.
                        conn.disconnect();
                        throw new SuperContainerRunningException("SuperContainer is already running at " + url);
                    }
                }
                conn.disconnect();
            } catch(IOException e) {
                // nothing reachable at this URL
            }
        }
    }

    public static void main(String[] args) throws Throwable {
        // Printed before the probe, so the diagnostics appear even when startup is aborted.
        System.out.println(LogUtils.getSystemInfo()+'\n'+ClassUtils.dumpAllClassPaths(SuperContainerServer.class.getClassLoader()));
        // Called outside the try below, so a SuperContainerRunningException leaves main without
        // the error dialog.
        checkIsSuperContainerInstalled();

        boolean toStop=false;

        try {
            // macOS properties that move menus into the screen menu bar and name the application
            // menu.
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            System.setProperty("com.apple.mrj.application.apple.menu.about.name", "SuperContainer");
            // Resolved against the working directory, so launching from /opt/app gives
            // /opt/app/SuperContainer.
            File baseFolder = new File("./SuperContainer").getCanonicalFile();
            try {
                if(!baseFolder.exists()) {
                    // The fallback is only tried when out/artifacts exists under the working
                    // directory, and it is not made canonical.
                    File buildFolder = new File("out/artifacts");
                    if(buildFolder.exists()) baseFolder= new File(buildFolder,"SuperContainer_exploded");
                }
                // Thrown into the catch below, which shows a dialog and exits with status 1, so
                // the code after this block never runs without a base folder.
                if(!baseFolder.exists()) throw new IllegalStateException("Base folder does not exist: "+baseFolder);
            } catch(Exception e) {
                log.log(Level.SEVERE,"Exception while checking for web folder and classes.",e);
                JOptionPane.showMessageDialog(null,"You must have the SuperContainer folder and the SuperContainer.jar file in the same folder as each other.\nPlease correct this problem and try again.", "Missing SuperContainer folder", JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }

            // The base folder is set on the wrapper before the wrapper is handed to the
            // controller.
            final AdminPanelController controller=new AdminPanelController();
            final AppServerWrapper server = new AppServerWrapper();
            server.setBaseFolder(baseFolder);
            controller.setServer(server);
            // toStop is never changed in this method, so startServer is always attempted.
            // Builds the window on the event thread. main waits until the server start attempt has
            // finished.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    final JFrame frame=new JFrame("SuperContainer Server");
                    log.log(Level.FINE,"Showing SuperContainer Server dialog");
                    frame.setContentPane(controller.getPanel());
                    frame.pack();
                    frame.setVisible(true);
                    // Closing the window does nothing by itself; the listener below passes the
                    // request to controller.doQuit.
                    frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                    frame.addWindowListener(new WindowAdapter() {
                        @Override
                        public void windowClosing(WindowEvent e) {
                            controller.doQuit();
                        }
                    });
                    if(Configuration.isMac()) {
                        try {
                            log.log(Level.FINE,"Setting up mac-specific application hooks");
                            // The class is loaded by name, and its first public constructor is
                            // called with the controller. Any failure only logs a warning, and the
                            // window stays usable.
                            Class.forName("com.nortetix.supercontainer.server.MacApplication").getConstructors()[0].newInstance(controller);
                        } catch(Exception e) {
                            log.log(Level.WARNING,"Could not instantiate mac-specific application settings",e);
                        }
                    }
                    try {
                        if(!toStop) {
                            controller.startServer();
                        }
                    } catch(Throwable t) {
                        String message;
                        // For an Exception only its message is shown, which can be null; for an
                        // Error, toString also gives the class name.
                        if(t instanceof Exception) {
                            message = t.getMessage();
                        } else {
                            message = t.toString();
                        }
                        log.log(Level.SEVERE, "Problem starting server: " + message,t);
                        JOptionPane.showMessageDialog(frame,"Problem starting/stopping: "+ message);
                    }
                }
            });

        } catch(Throwable t) {
            // A throwable whose text contains LogFileException is dropped without logging, and
            // main returns normally.
            if(!t.toString().contains("LogFileException")) {
                log.log(Level.SEVERE, "Problem starting server: " + t.toString(), t);
                JOptionPane.showMessageDialog(null, "Cannot run SuperContainerServer: " + t.toString());
                // Rethrown after the dialog is dismissed, so main ends with the original
                // throwable.
                throw t;
            }
        }
    }
}
