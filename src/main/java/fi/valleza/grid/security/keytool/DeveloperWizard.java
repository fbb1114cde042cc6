/*
 * Runs a small Swing wizard with two flows that share one window. Create: a name form derives an
 * alias, a save dialog with a password accessory picks a new keystore path, and wizardFrame_3 then
 * calls generate and gencsr and shows the result. Import: one open dialog picks a .crt file, a
 * second picks a .jks keystore, its password and an alias, and wizardFrame_3 calls importTo. Each
 * screen hides mainFrame, swaps its content pane and shows it again. Fields such as pwField,
 * aliasField, keyStoreFile and certFile carry values from one step to the next, and reset must run
 * before wizardFrame because only reset builds the frame.
 */
package fi.valleza.grid.security.keytool;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * Simple little GUI wizard for developers to
 * 1) Generate a key into a keystore file
 * 2) Export the generated key and import it as signed to the original keystore
 */
public class DeveloperWizard extends Keytool {
    
    /**
     * Mode values passed to wizardFrame_3 to choose between the generate-and-CSR branch and the
     * import branch.
     */
    private static final int CREATE = 0;
    private static final int IMPORT = 1;
    
    /**
     * The one window reused by every screen; screens replace its content pane rather than opening
     * new frames, and reset replaces the frame itself.
     */
    JFrame mainFrame;
    JFrame pwFrame;
    /**
     * The chooser built most recently by fileCreator or fileChooser2; the password accessory key
     * listeners read its selection and UI through this field, while fileChooser uses a local
     * chooser of its own.
     */
    private JFileChooser jfc;
    private JButton gencertButton;
    private JButton closeButton;
    private JButton againButton;
    private JTextField fnField;
    private JTextField snField;
    /**
     * In the create flow this is the visible alias box of the name form; in the import flow
     * passwordField2 replaces it with a field that is never laid out and only mirrors the alias
     * list selection, and wizardFrame_3 reads whichever instance is current.
     */
    private JTextField aliasField;
    /**
     * Declared as JTextField but always assigned a JPasswordField by the accessory builders; every
     * later step reads the password through getText.
     */
    private JTextField pwField;
    private JTextArea pwText;
    private JList aliasList;
    /**
     * Absolute path returned by a dialog, or null when the dialog was cancelled; wizardFrame_3
     * does nothing but show its buttons while this is null.
     */
    private String keyStoreFile;
    /**
     * Path of the certificate picked in the import flow; wizardFrame_Import2 only asks for a
     * keystore when this is non-null.
     */
    private String certFile;
    
    /**
     * Read once per instance; the password listeners use it to skip the file-name lookup on the
     * operating systems matched by the substring check.
     */
    private final String osname = System.getProperty("os.name");
    /**
     * Shared by wrapBG for both of its children, so the static block sets it up once and it must
     * not be changed per call.
     */
    private static final GridBagConstraints GBC = new GridBagConstraints();
    /**
     * Fixed window size in pixels, used by reset both for setSize and for centering the frame.
     */
    private int windowx=400;
    private int windowy=300;        
    
    static {
      //GridBagConstraints visible in every component of this class,
      //therefore constructed only once upon class initialization.
      GBC.gridx = 0;
      GBC.gridy = 0;
      GBC.weightx = 1.0;
      GBC.weighty = 1.0;
      // Both weights at 1.0 and fill BOTH in cell 0,0 make every component added with GBC take the
      // whole cell, which is how wrapBG lays the logo and the content over each other.
      GBC.fill = GridBagConstraints.BOTH;
      GBC.anchor = GridBagConstraints.NORTHWEST;
    }
    
    /**
     * reset has to come first: it creates mainFrame, which wizardFrame dereferences straight away.
     */
    public static void main(String[] args)  {
        DeveloperWizard dw = new DeveloperWizard();
        dw.reset();
        dw.wizardFrame();
    }
            
    /**
     * Clears every per-run field and builds a fresh frame; the previous frame's location is kept
     * so that returning to the menu does not make the window jump.
     */
    private void reset() {      
        jfc = null;
        pwFrame = null;
        gencertButton = null;
        closeButton = null;
        againButton = null;
        fnField = null;
        snField = null;
        aliasField = null;
        pwField = null;
        pwText = null;
        keyStoreFile = null;
        certFile = null;
        aliasList = null;
        
        // Stays null on the first call, when no frame exists yet, which selects the centering
        // branch below.
        Point oldLocation = null;
        if (mainFrame != null) {
            oldLocation = mainFrame.getLocation();
        }
        
        mainFrame=new JFrame("Valleza Grid Keytool");
        mainFrame.setForeground(Color.WHITE);
        // Closing any wizard screen with the window control ends the whole JVM, not just the
        // current flow.
        mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // Bounds of the screen device the new frame belongs to; the half width and half height
        // give the screen centre.
        GraphicsConfiguration gc = mainFrame.getGraphicsConfiguration();
        Rectangle rt = gc.getBounds();
        int x = rt.width/2;
        int y = rt.height/2;
        
        mainFrame.setResizable(false);
        mainFrame.setSize(this.windowx,this.windowy);
     
        // Centres the window on first use: on a 1920x1080 screen, x = 960 - 200 = 760 and y = 540
        // - 150 = 390 for the 400x300 frame.
        if (oldLocation == null ) {
            x -= (mainFrame.getWidth()/2); 
            y -= (mainFrame.getHeight()/2);
            mainFrame.setLocation(x,y);
        } else {
            mainFrame.setLocation(oldLocation);
        }
    }
    
    /**
     * Convenience overload that pins the background image to the top leading corner.
     */
    private static JPanel wrapBG(JComponent component, Icon bgIcon) {
      return wrapBG(component, bgIcon, JLabel.TOP, JLabel.LEADING);
    } // wrapBG

    
    /**
     * Puts component and an image label into the same grid cell; the component is added first, so
     * it sits above the label in Swing's z-order. Making it non-opaque lets the image show through
     * behind it.
     */
    private static JPanel wrapBG(JComponent component, Icon bgIcon, int verticalAlignment, int horizontalAlignment) {
        
      component.setOpaque(false);

      JPanel bgPanel = new JPanel(new GridBagLayout());
      
      bgPanel.setBackground(Color.WHITE);
      bgPanel.setForeground(Color.WHITE);
      bgPanel.add(component, GBC);
      
      JLabel bgImage = new JLabel(bgIcon);
      // A 1x1 preferred and minimum size keeps the image from enlarging the cell; the image is
      // painted at its own size and clipped to whatever room the component leaves.
      bgImage.setPreferredSize(new Dimension(1,1));
      bgImage.setMinimumSize(new Dimension(1,1));
      bgImage.setVerticalAlignment(verticalAlignment);
      bgImage.setHorizontalAlignment(horizontalAlignment);
      
      bgPanel.add(bgImage, GBC);
      
      return bgPanel;
    } // wrapBG
   
    /**
     * Builds the main menu with one button per flow; each button hides the frame before the next
     * screen builds a new content pane for it.
     */
    private void wizardFrame() {
        
        JPanel panel=new JPanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        
        c.insets = new Insets(5,0,5,0);
        
        c.gridy=0;
        c.weightx=0;
        JButton b = new JButton("Create a new key");
        b.setToolTipText("Creates a new password protected keystore and a new key into the keystore");
        b.addActionListener(new ActionListener() {
            
            public void actionPerformed(ActionEvent e) {
                mainFrame.setVisible(false);
                wizardFrame_Create1(mainFrame.getLocation());
            }
        });
        
        panel.add(b,c);
        
        c.gridy=1;
        b = new JButton("Import signed key");
        b.setToolTipText("Imports a key signed by the administrator to the keystore created with \"Create a new key\"");
        
        b.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                mainFrame.setVisible(false);
                wizardFrame_Import1(mainFrame.getLocation());
            }
        });
        
        panel.add(b,c);
        
        // The leading slash resolves the logo from the classpath root; when it is absent the bare
        // panel is used, so the logo is optional on every screen.
        URL url = this.getClass().getResource("/logo.gif"); 
        
        if (url == null) {
            mainFrame.setContentPane(panel);
        } else {
            mainFrame.setContentPane(wrapBG(panel,new ImageIcon(url)));
        }
        
        mainFrame.setVisible(true);
    }
    
    /**
     * Asks for the .crt file; a failure is only printed, so certFile keeps its earlier value (null
     * after reset), and the flow moves on to the keystore step either way.
     */
    private void wizardFrame_Import1(Point location) {
        
        //First, ask for the .crt file
        try {
            this.certFile = fileChooser((JComponent) this.mainFrame.getContentPane(), "Please select the key file", ".crt");
        } catch (Exception e) {
            System.err.println(Arrays.toString(e.getStackTrace())+e);
        }
        
        //Second, ask for the keystore file to use it for importing the signed key
        wizardFrame_Import2(this.mainFrame.getLocation());
    }

    /**
     * The keystore dialog is only shown once a certificate was chosen; otherwise keyStoreFile
     * keeps its earlier value and wizardFrame_3 normally shows just the two navigation buttons.
     */
    private void wizardFrame_Import2(Point location) {
        //Check that the .crt file is set
        if (this.certFile != null) {
            try {
                this.keyStoreFile = fileChooser2((JComponent) this.mainFrame.getContentPane(), "Please select the keystore file", ".jks");
            } catch (Exception e) {
                System.err.println(Arrays.toString(e.getStackTrace())+e);
            }
        }
        
        //Jump to the import function that will do the actual importing
        wizardFrame_3(this.mainFrame.getLocation(),IMPORT);
    }
    
    /**
     * Builds the name form. The Generate button starts disabled and is switched on and off by the
     * shared key listener, so the next step only runs once both names are filled in.
     */
    private void wizardFrame_Create1(Point location) {
        JPanel panel=new JPanel();
        mainFrame.setLocation(location);
        
        panel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.LINE_START;
        
        c.insets = new Insets(5,0,5,0);
        
        c.gridy=0;c.gridx=0;c.weightx=0;
        JLabel fnLabel = new JLabel("First Name: ");
        JLabel snLabel = new JLabel("Last Name: ");
        JLabel aliasLabel = new JLabel("Alias: ");
        this.gencertButton = new JButton("Generate Key");
        gencertButton.setToolTipText("Generates a new key");
        gencertButton.setEnabled(false);
        gencertButton.addActionListener(new ActionListener() {             
            public void actionPerformed(ActionEvent e) {
                mainFrame.setVisible(false);
                //Ask for the keystore location, then generate the key and the CSR
                wizardFrame_Create2(mainFrame.getLocation());
            }
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.setToolTipText("Return back to the main menu");
        cancelButton.setEnabled(true);
        cancelButton.addActionListener(new ActionListener() {             
            public void actionPerformed(ActionEvent e) {
                mainFrame.setVisible(false);
                wizardFrame();
            }
        });
        this.fnField = new JTextField(20);
        fnField.setToolTipText("First name of the user");
        this.snField = new JTextField(20);
        snField.setToolTipText("Last name of the user");
        this.aliasField = new JTextField(20);
        aliasField.setToolTipText("Local alias for the user");
        
        // One listener serves all three fields and uses the event source to tell them apart; a key
        // release in the alias box only re-checks the button, while a release in either name box
        // rewrites the alias.
        KeyListener aliasListener = new KeyListener() {
            public void keyPressed(KeyEvent arg0) {
            };
            public void keyReleased(KeyEvent e) {
                //If the alias was entered, check that it is not empty
                if (e.getSource() == aliasField) {
                    String text = aliasField.getText();
                    // An empty alias always disables the button; a non-empty alias enables it only
                    // if both names are present, and otherwise leaves its state unchanged.
                    if (text == null || text.length() == 0) {
                        //Disable the button if the alias is empty
                        gencertButton.setEnabled(false);
                    } else if (fnField.getText().length() > 0 && snField.getText().length() > 0) {
                        //Auto-enable the button if all fields are non-empty
                        gencertButton.setEnabled(true);
                    }
                }
                
                //If either name was edited, update the alias field
                if (e.getSource() == fnField || 
                    e.getSource() == snField) {
                    // Lower-cases both names, strips their spaces and joins them, so "Ab Cd" and
                    // "Ef" give the alias "abcdef"; any alias typed by hand is overwritten by the
                    // next name edit.
                    String alias = fnField.getText().toLowerCase().replace(" ", "") + snField.getText().toLowerCase().replace(" ", "");
                    aliasField.setText(alias);
                    
                    //Auto-enable the button if all fields are non-empty
                    if (fnField.getText().length() > 0 && snField.getText().length() > 0) {
                        gencertButton.setEnabled(true);
                    } else {
                        gencertButton.setEnabled(false);
                    }                    
                    
                }
            }
            public void keyTyped(KeyEvent arg0) {};
        };
        
        fnField.addKeyListener(aliasListener);
        snField.addKeyListener(aliasListener);
        aliasField.addKeyListener(aliasListener);
        
        // Labels go in column 0 and fields in column 1; gridx is still 1 when rows 3 and 4 are
        // filled, so both buttons line up under the fields.
        panel.add(fnLabel,c);
        c.gridx=1;
        panel.add(fnField,c);
        c.gridy=1;c.gridx=0;
        panel.add(snLabel,c);
        c.gridx=1;
        panel.add(snField,c);
        c.gridy=2;c.gridx=0;
        panel.add(aliasLabel,c);
        c.gridx=1;
        panel.add(aliasField,c);
        c.gridy=3;
        panel.add( gencertButton, c );

        c.gridy++;
        panel.add( cancelButton, c );
        
        URL url = this.getClass().getResource("/logo.gif"); 
        
        if (url == null) {
            mainFrame.setContentPane(panel);
        } else {
            mainFrame.setContentPane(wrapBG(panel,new ImageIcon(url)));
        }
        
        mainFrame.setVisible(true);
    }
    
    /**
     * fileCreator returns null when its dialog is cancelled; on an exception the assignment is
     * skipped and keyStoreFile keeps its earlier value, and in every case the result screen
     * follows.
     */
    private void wizardFrame_Create2(Point location) {
        try {
            
            this.keyStoreFile = fileCreator((JComponent) this.mainFrame.getContentPane(),"Please select the destination directory and name for the keystore");
            
        } catch (Exception e) {
            System.err.println(e);
        }
            
        wizardFrame_3(this.mainFrame.getLocation(),CREATE);
    }
    
    /**
     * Runs the chosen operation before building the result screen; the read-only text area doubles
     * as the message box, and when it stays empty it is left off the screen.
     */
    private void wizardFrame_3(Point location, int mode) {
        JPanel panel=new JPanel();
        mainFrame.setLocation(location);
        
        panel.setLayout(new GridBagLayout());
        
        JTextArea label = new JTextArea(6,120);
        label.setFont(new Font(null,Font.BOLD,12));
        label.setEditable(false);
        
        String csrFile = null;
                
        if (this.keyStoreFile != null) {
            switch (mode) {
                case CREATE:
                    //Generate a keystore entry into the file
                    try {
                        // The subject is "CN=" followed by first name, a space and last name, so
                        // "Ab" and "Cd" give "CN=Ab Cd"; a failure here shows the error and breaks
                        // out before any CSR work.
                        generate(this.keyStoreFile, pwField.getText(),aliasField.getText(),
                                 "CN="+this.fnField.getText() + " " + this.snField.getText(),"enduser",1L,DEFAULT_VALIDITY);
                    } catch (Exception e) {
                        label.setText("Error in creating key:\n"+e);
                        break;
                    }
                    try {
                        //Generate the CSR file which is needed for signing
                        csrFile = this.keyStoreFile.replaceAll("\\.jks$", "");
                        csrFile+=".csr";
                        gencsr(this.keyStoreFile,pwField.getText(),aliasField.getText(),csrFile);
                    } catch (Exception e) {
                        label.setText("Error in creating CSR file:\n"+e);
                        //Delete the earlier generated keystore, no point in keeping it
                        File f = new File(this.keyStoreFile);
                        f.delete();
                        break;
                    }
                    label.setText("New Key with alias "+this.aliasField.getText()+" has been generated into\n"+
                                  this.keyStoreFile+"\n"+
                                  "Key Signing Request has been "+
                                  "exported into\n"+csrFile+"\n"+
                                  "Please send the CSR file to admin for "+
                                  "signing.");
                    break;
                case IMPORT:
                    // The success text is set before the import and replaced by the error text if
                    // importTo throws.
                    label.setText("Signed key imported into\n"+this.keyStoreFile+
                                  "\nwith alias "+aliasField.getText()+".");
                    
                    try {
                            //Import the signed certificate file
                            importTo(this.keyStoreFile,
                                     pwField.getText(), 
                                     aliasField.getText(), 
                                     this.certFile);
                    } catch (Exception e) {
                            label.setText("Error in importing key:\n"+e);
                            System.err.println(e);
                    }
                    break;
            }
        }

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.LINE_START;
        
        c.insets = new Insets(5,0,5,0);
        
        c.gridy=0;c.gridx=0;c.weightx=0;
        
        // Close ends the JVM outright with status 0 instead of returning to the menu.
        this.closeButton = new JButton("Close");
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                mainFrame.setVisible(false);
                System.exit(0);
            }
        });
        // Going back calls reset, which clears all flow state and rebuilds the frame at the
        // current location, before the menu is drawn.
        this.againButton = new JButton("Back to main menu");
        againButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                mainFrame.setVisible(false);
                reset();
                wizardFrame();
            }
        });
        
        // Rows after the message move down by one only when the message area is present, so the
        // buttons start at row 0 when nothing ran.
        if (label.getText().length() > 0) {
            JScrollPane scroll = new JScrollPane(label);
            scroll.setPreferredSize(new Dimension(350,120));
            scroll.setMinimumSize(new Dimension(350,120));        
            panel.add(scroll,c);
            c.gridy++;
            }
            panel.add(this.againButton,c);
            c.gridy++;
            panel.add(this.closeButton,c);     
        
        URL url = this.getClass().getResource("/logo.gif"); 
        
        if (url == null) {
            mainFrame.setContentPane(panel);
        } else {
            mainFrame.setContentPane(wrapBG(panel,new ImageIcon(url)));
        }
        
        mainFrame.setVisible(true);
    }
    
    /**
     * Builds the keystore-open accessory and replaces pwField, aliasField, aliasList and pwText.
     * Each key release in the password box reloads the selected keystore with the text typed so
     * far and refills the alias list.
     */
    private JPanel passwordField2(final JButton open) {
        
        JPanel pwPanel1 =new JPanel();
        JLabel pwLabel = new JLabel("Keystore Password: ");
        JLabel aliasLabel = new JLabel("Alias: ");
        pwField = new JPasswordField(10);
        pwField.addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent arg0) {
            };
            public void keyReleased(KeyEvent arg0) {
                File f = jfc.getSelectedFile();
                if (f != null) {
                    if (f.exists()) {
                        //Try opening the keystore, fill aliases list
                        FileInputStream ksFile = null;
                        Vector aliasVector = new Vector();
                        try {
                            ksFile = new FileInputStream(f);
                            // A wrong password or unreadable file makes load throw; the catch
                            // leaves the vector empty, so the list clears and open is disabled
                            // until the password works.
                            KeyStore ks = KeyStore.getInstance("JKS");
                            try {
                                ks.load(ksFile, pwField.getText().toCharArray());
                            } finally {
                                ksFile.close();
                            }
                            aliasList.clearSelection();
                            Enumeration<String> aliases = ks.aliases();
                            while (aliases.hasMoreElements()) {
                                aliasVector.add(aliases.nextElement());
                            }                            
                        } catch (Exception e) {;}
                        aliasList.setListData(aliasVector);
                        if (aliasVector.size() > 0) {
                            // Selecting index 0 fires the list selection listener, which copies
                            // that alias into aliasField, so a fresh load always yields a usable
                            // alias.
                            aliasList.setSelectedIndex(0);
                            open.setEnabled(true);
                        } else {
                            open.setEnabled(false);
                        }
                    }
                }
            }
            public void keyTyped(KeyEvent arg0) {};
        });
        pwText = new JTextArea("",2,10);
        pwText.setEditable(false);
        // Never added to the panel; it only holds the selected alias, which fileChooser2 and
        // wizardFrame_3 read.
        aliasField = new JTextField();
                
        aliasList = new JList();
        
        aliasList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        aliasList.setLayoutOrientation(JList.VERTICAL);
        aliasList.addListSelectionListener(new ListSelectionListener() {
           public void valueChanged(ListSelectionEvent e) {
               // getSelectedValue returns null when the selection is cleared.
               aliasField.setText((String)aliasList.getSelectedValue());
            } 
        });
        JScrollPane aliasPanel = new JScrollPane(aliasList);
        aliasPanel.setPreferredSize(new Dimension(100,40));
        
        pwPanel1.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.LINE_START;
        
        c.insets = new Insets(5,0,5,0);
        
        c.gridy=0;c.gridx=0;c.weightx=0;
        pwPanel1.add(pwLabel,c);
        c.gridy++;
        pwPanel1.add(pwField,c);
        c.gridy++;
        pwPanel1.add(aliasLabel,c);
        c.gridy++;
        pwPanel1.add(aliasPanel,c);
        c.gridy++;
        pwPanel1.add(pwText,c);
        
        return pwPanel1;
    }

    /**
     * Builds the password accessory for the save dialog. Save is enabled only while both the
     * chooser's file-name text and the password are non-empty; on the operating systems matched by
     * the os.name check the file-name lookup is skipped and the non-empty placeholder stands in,
     * so only the password counts there.
     */
    private JPanel passwordField(final JButton save) {

        JPanel pwPanel1 = new JPanel();
        JLabel pwLabel = new JLabel("Keystore Password: ");
        pwField = new JPasswordField(10);
        pwField.addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent arg0) {
            };
            public void keyReleased(KeyEvent arg0) {
                String f = "dummycontent";
                if (!osname.contains("OS X"))
                    f = ((BasicFileChooserUI)jfc.getUI()).getFileName();
                if (f != null && f.length() > 0 && pwField != null) {
                    String pw = pwField.getText();
                    if (pw != null && pwField.getText().length() > 0) {
                        save.setEnabled(true);
                    } else {
                        save.setEnabled(false);
                    }
                } else {
                    save.setEnabled(false);
                }
            }
            public void keyTyped(KeyEvent arg0) {};
        });
        pwPanel1.setLayout(new GridBagLayout());
        pwText = new JTextArea("",2,10);
        pwText.setEditable(false);
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.LINE_START;
        
        c.insets = new Insets(5,0,5,0);
        
        c.gridy=0;c.gridx=0;c.weightx=0;
        pwPanel1.add(pwLabel,c);
        c.gridy=1;
        pwPanel1.add(pwField,c);
        c.gridy=2;
        pwPanel1.add(pwText,c);
        
        return pwPanel1;
    }
    
    /**
     * Turns a plain chooser into a save dialog: the button found with the text "Open" is
     * relabelled and disabled, and the password accessory and a property listener apply the same
     * enabling rule. It starts one level up with "<alias>.jks" preselected, so alias "abcd"
     * suggests "abcd.jks".
     */
    private String fileCreator(JComponent parent, String name) throws Exception {
        jfc = new JFileChooser();
        jfc.setDialogTitle(name);
        
        Component[] c = jfc.getComponents();

        //First, handle the situation with the save button
        JButton save = findButton(c, "Open");
        save.setText("Save");
        save.setEnabled(false);

        //Set and allocate the password field accessory
        jfc.setAccessory(passwordField(save));
                
        jfc.changeToParentDirectory();
        
        String kfname = aliasField.getText()+".jks";
        jfc.setSelectedFile(new File(jfc.getCurrentDirectory(), kfname));
        
        // Rechecks the enabling rule on every chooser property change, such as a new selection or
        // directory, since typing in the password box alone does not cover those.
        jfc.addPropertyChangeListener(new PropertyChangeListener() {
            
            public void propertyChange(PropertyChangeEvent evt) {
                String f = "dummycontent";
                if (!osname.contains("OS X"))
                    f = ((BasicFileChooserUI)jfc.getUI()).getFileName();
                
                if (f != null && f.length() > 0 && pwField != null) {
                    String pw = pwField.getText();
                    if (pw != null && pwField.getText().length() > 0) {
                        save.setEnabled(true);
                    } else {
                        save.setEnabled(false);
                    }
                } else {
                    save.setEnabled(false);
                }
            }
            
        });
        
        int returnVal;
        // Loops until cancel, which returns null, or until a password is given and the chosen file
        // does not exist yet; either failed check writes a hint into pwText and shows the dialog
        // again.
        while (true) {
            returnVal = jfc.showSaveDialog(parent);
            if (returnVal != JFileChooser.APPROVE_OPTION) {
                return null;
            }
            if (pwField.getText().length() > 0) {
                File f = jfc.getSelectedFile();
                
                if (!f.exists()) {
                    return f.getAbsolutePath();
                } else {
                    pwText.setText("Keystore file already exists\nPlease specify another name.");
                }
            } else {
                pwText.setText("Password must be specified!");
            }
        }
        
    }  
    
    /**
     * Keystore open dialog with password and alias accessory, limited to filter files. It returns
     * the absolute path only once a password is typed and an alias has been chosen; cancel returns
     * null.
     */
    private String fileChooser2(JComponent parent, String name, final String filter) throws Exception {
        jfc = new JFileChooser();
        jfc.setDialogTitle(name);
        
        Component[] c = jfc.getComponents();

        //First, handle the situation with the open button
        final JButton open = findButton(c, "Open");
        open.setEnabled(false);

        //Set and allocate the password field accessory
        jfc.setAccessory(passwordField2(open));

        // On every chooser property change the alias list is rebuilt from the selected file with
        // the current password; with no existing file selected the list is emptied and open
        // disabled.
        jfc.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                File f = jfc.getSelectedFile();
                if (f != null && f.exists()) {
                    //Try opening the keystore, fill aliases list
                    FileInputStream ksFile = null;
                    Vector aliasVector = new Vector();
                    try {
                        ksFile = new FileInputStream(f);
                        KeyStore ks = KeyStore.getInstance("JKS");
                        try {
                            ks.load(ksFile, pwField.getText().toCharArray());
                        } finally {
                            ksFile.close();
                        }
                        aliasList.clearSelection();
                        Enumeration<String> aliases = ks.aliases();
                        while (aliases.hasMoreElements()) {
                            aliasVector.add(aliases.nextElement());
                        }                            
                    } catch (Exception e1) {}
                    aliasList.setListData(aliasVector);
                    if (aliasVector.size() > 0) {
                        aliasList.setSelectedIndex(0);
                        open.setEnabled(true);
                    } else {
                        open.setEnabled(false);
                    }
                } else {
                    //No existing keystore file selected, set empty list
                    aliasList.setListData(new Vector());
                    open.setEnabled(false);
                }
            }
        });
        
        // The suffix test ignores case, so "Key.JKS" passes for ".jks"; directories always pass so
        // the user can still navigate.
        jfc.setFileFilter(new FileFilter() {
            public boolean accept(File f)
            {
                if (
                    !f.getName().toLowerCase().endsWith(filter.toLowerCase()) && 
                    !f.isDirectory())
                    return false;
                else
                    return true;
            }

            public String getDescription()
            {
                return "Only "+filter+" files";
            }
        });

        int returnVal;
        while (true) {
            returnVal = jfc.showOpenDialog(parent);
            if (returnVal != JFileChooser.APPROVE_OPTION) {
                return null;
            }
            if (pwField.getText().length() > 0) {
                File f = jfc.getSelectedFile();

                // With a password but no alias yet, the keystore is loaded here to fill the list,
                // the user is asked to pick an alias and the dialog reopens.
                if (aliasField.getText().length() > 0) {
                    return f.getAbsolutePath();
                } else {
                    FileInputStream ksFile = null;
                    Vector aliasVector = new Vector();
                    try {
                        ksFile = new FileInputStream(f);
                        KeyStore ks = KeyStore.getInstance("JKS");
                        try {
                            ks.load(ksFile, pwField.getText().toCharArray());
                        } finally {
                            ksFile.close();
                        }
                        aliasList.clearSelection();
                        Enumeration<String> aliases = ks.aliases();
                        while (aliases.hasMoreElements()) {
                            aliasVector.add(aliases.nextElement());
                        }
                    } catch (Exception e) {
                        System.err.println(Arrays.toString(e.getStackTrace())+e);
                    }
                    aliasList.setListData(aliasVector);
                    pwText.setText("Please select alias!");
                }
            } else {
                pwText.setText("Password must be specified!");
            }
        }
        
    } 
    
    /**
     * Simple open dialog without a password accessory; it uses a local chooser, so the jfc field
     * still points at whichever chooser fileCreator or fileChooser2 built last. It returns the
     * absolute path, or null on cancel.
     */
    private String fileChooser(JComponent parent, String name, final String filter) throws Exception {
        JFileChooser jfc = new JFileChooser();
        Component[] c = jfc.getComponents();

        //First, handle the situation with the open button
        final JButton open = findButton(c, "Open");
        open.setEnabled(false);

        jfc.setDialogTitle(name);
        
        // Open stays disabled until the selection is a file that exists on disk.
        jfc.addPropertyChangeListener(new PropertyChangeListener() {
            
            public void propertyChange(PropertyChangeEvent evt) {
                File f = jfc.getSelectedFile();
                try {
                    if (f != null && f.exists()) {
                        open.setEnabled(true);
                    } else {
                        open.setEnabled(false);
                    }
                } catch (Exception e) {
                    
                }

            }
            
        });
        
        jfc.setFileFilter(new FileFilter() {
            public boolean accept(File f)
            {
                if (!f.getName().toLowerCase().endsWith(filter.toLowerCase()) && 
                    !f.isDirectory())
                    return false;
                else
                    return true;
            }

            public String getDescription()
            {
                return "Only "+filter+" files";
            }
        });


        int returnVal = jfc.showOpenDialog(parent);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File f = jfc.getSelectedFile();
            return f.getAbsolutePath();
        } else {
            return null;
        }
        
    }  
    
    //Searches for a button with the given text among the components,
    //descending into nested panels
    private JButton findButton(Component[] c, String name) {
        // Depth-first search in component order that returns the first match and null when nothing
        // matches; only JPanel children are descended, so a button inside another kind of
        // container is not found.
        for (int i=0;i<c.length;i++) {
            //Exact class match, subclasses of JButton are not considered
            if (c[i].getClass ().equals (JButton.class)) {
                JButton jb = (JButton)c[i];
                if (jb.getText() != null && jb.getText().equals(name)) {
                    return jb;
                }
            }
            if ( (c[i] instanceof JPanel) ) {
                JPanel jp = (JPanel)c[i];
                JButton jb = findButton(jp.getComponents(),name);
                if (jb != null)
                    return jb;
            }
        }
        return null;
    }
    
}
