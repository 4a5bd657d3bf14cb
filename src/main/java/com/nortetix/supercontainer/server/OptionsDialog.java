package com.nortetix.supercontainer.server;

import com.nortetix.supercontainer.model.Configuration;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

/**
 * Modal editor for the server port, files directory, username and password. After it closes,
 * didCancel tells the caller whether to read the fields back with getData.
 */
public class OptionsDialog extends JDialog {
    private JPanel contentPane;
    private JButton buttonOK;
    private JButton buttonCancel;
    private JButton setPathButton;
    private JTextField filesPathField;
    private JTextField portInput;
    /**
     * Set only by onCancel (Cancel button or Escape). OK leaves it false.
     */
    boolean didCancel;
    private static final Logger log = Logger.getLogger(OptionsDialog.class.getName());
    private JButton useDefaultsButton;
    private JButton registerButton;
    private JLabel registeredToLabel;
    private AdminPanelController adminPanelController;
    private JPasswordField passwordInput;
    private JTextField usernameInput;
    private JLabel portLabel;

    public OptionsDialog(final AdminPanelController adminPanelController) {
        this.adminPanelController=adminPanelController;
        setContentPane(contentPane);
        setModal(true);
        setResizable(false);
        getRootPane().setDefaultButton(buttonOK);
        setTitle("Server Options");
        getRootPane().setDefaultButton(buttonOK);

        buttonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onOK();
            }
        });

        buttonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        });

        useDefaultsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doUseDefaults();
            }
        });

        // Closing the window frame does nothing, so the dialog ends only through OK, Cancel or
        // Escape.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

// call onCancel() on ESCAPE
        contentPane.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        setPathButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                final JFileChooser chooser = new JFileChooser();
                chooser.setAcceptAllFileFilterUsed(false);
                chooser.addChoosableFileFilter(new FileFilter() {
                    @Override
                    public boolean accept(File f) {
                        return f.isDirectory();
                    }

                    @Override
                    public String getDescription() {
                        return "Directories";
                    }
                });
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                chooser.setFileHidingEnabled(true);
                // This view hides every non-directory as well as files the platform marks hidden.
                // createNewFolder returns a "New Folder" path inside the given directory.
                chooser.setFileSystemView(new FileSystemView() {
                    @Override
                    public File createNewFolder(File containingDir) throws IOException {
                        return new File(containingDir,"New Folder");
                    }

                    @Override
                    public boolean isHiddenFile(File f) {
                        if(super.isHiddenFile(f))return true;
                        return !f.isDirectory();
                    }
                });
                // Opens the chooser at the current path. A failure here is only printed, and the
                // chooser then opens at its default location.
                String text = filesPathField.getText();
                if(text!=null) {
                    try {
                        chooser.setSelectedFile(new File(text));
                    } catch(Exception e1) {
                        e1.printStackTrace();
                    }
                }

                final int returnVal = chooser.showOpenDialog(OptionsDialog.this.contentPane);
                if(returnVal == JFileChooser.APPROVE_OPTION) {
                    filesPathField.setText(chooser.getSelectedFile().getPath());
                }
            }
        });
        registerButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onRegister();
            }
        });
        // Reads the registration name from user preferences under the Configuration package node.
        // Shows "*Unregistered*" when no entry exists.
        final String registeredTo = Preferences.userNodeForPackage(Configuration.class).get("registeredTo", "*Unregistered*");
        registeredToLabel.setText(registeredTo);
    }

    /**
     * Any validation failure is shown as a warning and the dialog stays open. Only a valid port
     * and a writable path reach dispose.
     */
    private void onOK() {
        try {
            validateInteger(portInput.getText(), "port number");
            final String filesPath = filesPathField.getText();
            if(filesPath==null||filesPath.length()==0) throw new IllegalStateException("You must specify a file path.");
            File f=new File(filesPath);
            // A path that does not exist yet is accepted if its nearest existing ancestor is
            // writable. For example, /data/new/files is checked against /data when only /data
            // exists.
            while(!f.exists()) {
                f = f.getParentFile();
            }
            if(!f.canWrite()) throw new IllegalStateException("The file path is not writable!");
            dispose();
        } catch(Exception e) {
            JOptionPane.showMessageDialog(this,e.getMessage(),"Invalid Option Value",JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Accepts 1 to 65535. "0" and "-5" give the greater-than-zero message, while "70000" and "abc"
     * give the invalid-value message.
     */
    private void validateInteger(final String text, String optionName) {
        try {
            final int i = Integer.parseInt(text);
            if(i<=0) throw new IllegalArgumentException(optionName+" must be greater than zero");
            if(i>65535) throw new IllegalArgumentException("Invalid value for "+optionName);
        } catch(NumberFormatException e) {
            throw new IllegalArgumentException("Invalid value for "+optionName);
        }
    }

    private void onCancel() {
        didCancel = true;
        dispose();
    }

    private void doUseDefaults() {
        filesPathField.setText(Configuration.getFilesDirectory());
        portInput.setText("8020");
        usernameInput.setText(null);
        passwordInput.setText(null);
    }


    /**
     * Packs before positioning so centering uses the final size. Because the dialog is modal,
     * setVisible blocks until dispose.
     */
    public void showDialog(final Frame owner) {
        pack();
        setLocationRelativeTo(owner);
        setVisible(true);
    }

    /**
     * If the URL cannot be opened, the error is logged and the user is asked to type the URL into
     * a browser.
     */
    private void onRegister() {
        try {
            adminPanelController.openRegistrationUrl();
        } catch(Exception e) {
            log.log(Level.WARNING,"Unable to open URL",e);
            JOptionPane.showMessageDialog(contentPane,"Unable to open URL, please type the URL into your browser.");
        }
    }


    public void setData(final AppServerWrapper data) {
        portInput.setText(data.getPortNumber());
        filesPathField.setText(data.getFilesDirectory());
        passwordInput.setText(data.getPassword());
        usernameInput.setText(data.getUsername());
    }

    public void getData(final AppServerWrapper data) {
        data.setPortNumber(portInput.getText());
        data.setFilesDirectory(filesPathField.getText());
        data.setPassword(passwordInput.getText());
        data.setUsername(usernameInput.getText());
    }

    /**
     * Compares the four fields against data, treating null on both sides as equal. Returns true as
     * soon as any one differs.
     */
    public boolean isModified(final AppServerWrapper data) {
        if (portInput.getText() != null ? !portInput.getText().equals(data.getPortNumber()) : data.getPortNumber() != null)
            return true;
        if (filesPathField.getText() != null ? !filesPathField.getText().equals(data.getFilesDirectory()) : data.getFilesDirectory() != null)
            return true;
        if (passwordInput.getText() != null ? !passwordInput.getText().equals(data.getPassword()) : data.getPassword() != null)
            return true;
        if (usernameInput.getText() != null ? !usernameInput.getText().equals(data.getUsername()) : data.getUsername() != null)
            return true;
        return false;
    }
}
