/*
 * Provides a Swing window over the inherited keystore operations (generate, gencsr, signcert,
 * importTo): tabs for generating a certificate, creating a CSR, signing one, importing one and
 * showing a chain, plus a keystore chooser and an alias list. Every menu item, button, key, list
 * and tab event is routed to this one object, which dispatches by event source or action command.
 * The handlers share state in fields: the loaded keystore path and password, the selected alias
 * and the chosen file paths, and they enable each action button only once its inputs are set.
 * Opening or creating a keystore runs in order: choose a file, prompt for the password, then load
 * it on OK. mainFrame must run before any handler, since the handlers use components it builds.
 */
package fi.valleza.grid.security.keytool;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This class implements a graphical user interface for Keytool functionality
 *
 */
public class KeytoolGui extends Keytool implements ActionListener, KeyListener, ListSelectionListener, ChangeListener {
	
	/**
	 * Main window; the password prompt disables it while shown and is placed at its location.
	 */
	private JFrame mainFrame;
	/**
	 * Password window, rebuilt on each prompt and disposed when it closes, loses focus or its OK
	 * is pressed.
	 */
	private JFrame pwFrame;
	/**
	 * OK button of the password window; keyReleased enables it only while the password field is
	 * non-empty.
	 */
	private JButton pwButton;
	private JButton keyStoreBrowser;
	private JButton keyStoreCreator;
	private JButton certBrowser;
	private JButton certBrowser2;
	/**
	 * Generate button; enabled only when alias, common name and a loaded keystore are all present.
	 */
	private JButton certButton;
	private JButton certButton2;
	private JButton csrButton;
	/**
	 * Sign button; needs an alias, a CSR to sign and a certificate output path.
	 */
	private JButton csrButton2;
	private JButton csrBrowser;
	private JButton csrBrowser2;
	private JTextField keyStoreName;
	private JTextField aliasField;
	private JTextField cnField;
	private JTextField csrName;
	private JTextField csrName2;
	private JTextField certName;
	private JTextField certName2;
	/**
	 * Validity in days for generation, default "365"; hidden outside admin mode, but its text is
	 * still parsed on every generate.
	 */
	private JTextField valValue;
	private JTextField valValue2;
	/**
	 * Max clients for signing; editable only while the "admin" usage is selected in the signing
	 * tab.
	 */
	private JTextField mcValue;
	private JTextField customerName;
	/**
	 * Chain display; built at startup even outside admin mode, so handlers that clear it always
	 * find it.
	 */
	private JTextArea certInfo;
	/**
	 * Usage choice for generation; the selected button's action command is passed as the usage
	 * string.
	 */
	private ButtonGroup usageGroup;
	private ButtonGroup usageGroup2;
	
	private JPasswordField pwField = null;
	/**
	 * Path of the keystore currently loaded; the chooser branches restore it after use so it
	 * changes only when the password OK is pressed.
	 */
	private String keyStoreFile;
	/** the keystore chosen last, opened when the password frame's OK is pressed */
	private String newKeyStoreFile;
	/**
	 * Password of the loaded keystore, reused for every later operation on it.
	 */
	private String ksPassword;
	/**
	 * Output path for a new CSR; set by its Browse button or derived from the alias in
	 * valueChanged.
	 */
	private String csrFile = null;
	/**
	 * Input CSR to be signed; an empty string marks a failed selection.
	 */
	private String csrFile2;
	/**
	 * Output path of the signed certificate, either chosen or derived from csrFile2.
	 */
	private String certFile;
	/**
	 * Certificate file to import into the keystore.
	 */
	private String certFile2;
	/**
	 * Alias picked in the list; reset to "" on every tab change, which disables the
	 * alias-dependent buttons.
	 */
	private String alias;
	
	/**
	 * In-memory keystore, null until the first successful load.
	 */
	private KeyStore ks;
	
	private JList keyStoreContent = null;
	/**
	 * Read only while the panels are built in mainFrame, so setting it afterwards does not change
	 * the layout.
	 */
	private boolean adminMode = false;
	
	/**
	 * Enables admin mode, for allowing more functionality 
	 * @param mode true for admin mode
	 */
	public void setAdminMode(boolean mode) {
		this.adminMode = mode;
	}
	
	/**
	 * Creates the GUI and shows it. Passing "admin" as the first
	 * argument enables admin mode.
	 */
	public static void main(String[] args) {
		KeytoolGui ktg = new KeytoolGui();
		// Admin mode must be set before mainFrame, because the tabs and fields are laid out only
		// once there.
		if (args.length>0 && args[0].equals("admin")) {
			ktg.setAdminMode(true);
		}
		// A null location leaves the window at its default position.
		ktg.mainFrame(null);
	}
	
	/**
	 * The three item labels double as the action commands actionPerformed compares against, so
	 * renaming a label changes which branch handles it.
	 */
	private JMenuBar menu() {
		//Create the menu bar.
		JMenuBar menubar = new JMenuBar();
		
		//Build the file menu.
		JMenu menu = new JMenu("File");
		menubar.add(menu);
		
		JMenuItem menuitem;
		
		//a group of JMenuItems
		menuitem = new JMenuItem("Create a new Keystore");
		menuitem.addActionListener(this);
		menu.add(menuitem);
		
		menuitem = new JMenuItem("Open Keystore");
		menuitem.addActionListener(this);
		menu.add(menuitem);
		
		menu.addSeparator();
		
		menuitem = new JMenuItem("Exit");
		menuitem.addActionListener(this);
		menu.add(menuitem);
		
		return menubar;
	}
	
	/**
	 * Builds a fresh password window each call and blocks the main window until it goes away. The
	 * entered password is read only by the pwButton branch of actionPerformed; closing the window
	 * or letting it lose focus discards the choice without loading anything.
	 */
	private void passwordPrompt(JComponent parent) {
		
		// Create a new dialog window for prompting the password
		pwFrame = new JFrame();
		
		// Panel for pw field
		JPanel pwPanel1 = new JPanel();
		JPanel pwPanel2 = new JPanel();
		
		JLabel pwLabel = new JLabel("Keystore Password:");
		pwField = new JPasswordField(20); 
		// Lets keyReleased enable the OK button as soon as something has been typed.
		pwField.addKeyListener(this);
		pwPanel1.add(pwLabel);
		pwPanel1.add(pwField);
		
		// PW OK button
		pwButton = new JButton("OK");
		pwButton.addActionListener(this);
		pwButton.setEnabled(false);
		pwPanel2.add(pwButton);
		
		// Add panels
		pwFrame.add(pwPanel1,BorderLayout.PAGE_START);
		pwFrame.add(pwPanel2,BorderLayout.CENTER);
		// Makes Enter press OK, which runs the same pwButton branch.
		pwFrame.getRootPane().setDefaultButton(pwButton);
		
		pwFrame.pack();		
		pwFrame.setResizable(false);
		
		pwFrame.setAlwaysOnTop(true);
		pwFrame.setLocation(mainFrame.getLocation());
		mainFrame.setEnabled(false); // Disable main window while this is displayed
		// Nor may it take the focus, as it would when the file chooser closes, and so close this
		// frame at once; see windowDeactivated.
		mainFrame.setFocusableWindowState(false);
		pwFrame.setVisible(true);
		// Window listener to handle closing events
		pwFrame.addWindowListener(new WindowListener() {
			public void windowActivated(WindowEvent e) {}
			public void windowClosed(WindowEvent e) {
				pwFrame.setAlwaysOnTop(false);
				pwFrame.setVisible(false);
				mainFrame.setEnabled(true);
				mainFrame.setFocusableWindowState(true);
				mainFrame.toFront();
			}
			
			public void windowClosing(WindowEvent e) {
				pwFrame.setAlwaysOnTop(false);
				pwFrame.dispose();
				mainFrame.setEnabled(true);
				mainFrame.toFront();
			}
			
			// Clicking outside the prompt counts as cancelling it: the window is disposed and
			// keyStoreFile remains the previously loaded keystore.
			public void windowDeactivated(WindowEvent e) {
				pwFrame.setAlwaysOnTop(false);
				pwFrame.dispose();
				mainFrame.setEnabled(true);
				mainFrame.toFront();
			}
			
			public void windowDeiconified(WindowEvent e) {}
			
			public void windowIconified(WindowEvent e) {}
			
			public void windowOpened(WindowEvent e) {}
		});
	}
	
	/**
	 * Shows an open dialog that starts in the directory of oldname, for example "/keys/a.jks"
	 * starts in "/keys", and returns the absolute path picked, or null when the dialog is
	 * cancelled or closed.
	 */
	private String fileChooser(JComponent parent,String oldname) throws Exception {
		JFileChooser jfc = new JFileChooser();
		if (oldname != null && !oldname.equals("")) {
			// Modify current directory if oldname exists		
			File dir = new File(oldname).getParentFile();
			jfc.setCurrentDirectory(dir);
		}
		int returnVal = jfc.showOpenDialog(parent);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			return jfc.getSelectedFile().getAbsolutePath();
		}
		return null;
	}

	/**
	 * Shows a save dialog titled with name and returns the absolute path picked, or null on
	 * cancel; it does not check whether the file exists, callers do.
	 */
	private String fileCreator(JComponent parent, String name) throws Exception {
		JFileChooser jfc = new JFileChooser();
		
		// Modify dialog title		
		jfc.setDialogTitle(name);
		
		int returnVal = jfc.showSaveDialog(parent);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			return jfc.getSelectedFile().getAbsolutePath();
		}
		return null;
	}

	/**
	 * Builds the generation tab and stores its inputs in fields for the handlers. Outside admin
	 * mode, usage and validity are not shown, so the defaults "developer" and "365" are what
	 * generate receives.
	 */
	private JComponent newCertificate() {
		JPanel panel = new JPanel(false);
		
		// Alias
		JLabel aliasLabel = new JLabel("Alias: ");
		aliasField = new JTextField(20);
		aliasField.addKeyListener(this);
		
		// Usage
		JLabel usageLabel = new JLabel("Usage: ");
		// Generate button group
		JPanel usageButtonPanel = new JPanel();
		usageGroup = new ButtonGroup();
		JRadioButton rb = new JRadioButton("server");
		rb.setActionCommand("server");
		usageGroup.add(rb);
		usageButtonPanel.add(rb);
		rb = new JRadioButton("developer");
		rb.setActionCommand("developer");
		// A preselected button keeps usageGroup.getSelection() non-null when generate reads it.
		rb.setSelected(true);
		usageGroup.add(rb);
		usageButtonPanel.add(rb);
		rb = new JRadioButton("admin");
		rb.setActionCommand("admin");
		usageGroup.add(rb);
		usageButtonPanel.add(rb);
		rb = new JRadioButton("timestamp");
		rb.setActionCommand("timestamp");
		usageGroup.add(rb);
		usageButtonPanel.add(rb);		

		// CN
		JLabel cnLabel = new JLabel("Common Name: ");
		cnField = new JTextField(20);
		cnField.addKeyListener(this);
		
		// Validity (days)
		JLabel valLabel = new JLabel("Validity (days): ");
		valValue = new JTextField("365",5);
		valValue.setEditable(true);
		if (!adminMode) valValue.setVisible(false);

		// Generate Certificate button
		certButton = new JButton("Generate Certificate");
		certButton.addActionListener(this);
		certButton.setEnabled(false);
				
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.LINE_START;
		c.insets = new Insets(5,0,5,0);
		c.gridy = 0; c.gridx = 1;
		panel.add(new JLabel("Generating a new Certificate"),c);
		c.gridy = 1; c.gridx = 0;
		panel.add(aliasLabel,c);
		c.gridx= 1;
		panel.add(aliasField,c);
		c.gridy= 2; c.gridx = 0;
		panel.add(cnLabel,c);
		c.gridx= 1;
		panel.add(cnField,c);
		c.gridy= 3; c.gridx = 0;
		// Rows 3 and 4 are only filled in admin mode; the button stays at row 5 in both modes.
		if (adminMode) {
			panel.add(usageLabel,c);
			c.gridx = 1;
			panel.add(usageButtonPanel,c);
			c.gridy= 4; c.gridx = 0;
			panel.add(valLabel,c);
			c.gridx = 1;
			panel.add(valValue,c);
		}
		c.gridy= 5; c.gridx = 1;
		panel.add(certButton,c);
		return panel;
	}
	
	/**
	 * Builds the CSR tab; the name field starts from csrFile, which is null at startup, and the
	 * button stays disabled until an alias and path are set.
	 */
	private JComponent createCSR() {
		JPanel panel = new JPanel(false);
				
		// CSR
		JLabel csrLabel = new JLabel("CSR File: ");
		csrName = new JTextField(csrFile,40);
		csrName.setEditable(false);
		csrBrowser = new JButton("Browse");
		csrBrowser.addActionListener(this);
		
		// Create CSR button
		csrButton = new JButton("Create CSR");
	    csrButton.addActionListener(this);
		csrButton.setEnabled(false);
		
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridy = 0; c.gridx = 1;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(5,2,5,3);
		panel.add(new JLabel("Creating Certificate Signing Request"),c);
		c.anchor = GridBagConstraints.LINE_START;
		c.gridy = 1; c.gridx = 0;
		panel.add(csrLabel,c);
		c.gridx= 1;
		panel.add(csrName,c);
		c.gridx= 2;
		panel.add(csrBrowser,c);
		c.gridy= 2; c.gridx = 1;
		panel.add(csrButton,c);
		return panel;
	}
	
	/**
	 * Builds the signing tab. The certificate path is filled from the CSR choice or its own
	 * Browse, and max clients and customer name unlock only for the admin usage.
	 */
	private JComponent signCert() {
		JPanel panel = new JPanel(false);
		
		// CSR
		JLabel csrLabel = new JLabel("CSR File: ");
		csrName2 = new JTextField(null, 40);
		csrName2.setEditable(false);
		csrBrowser2 = new JButton("Browse");
		csrBrowser2.addActionListener(this);
		
		// Sign CSR button
		csrButton2 = new JButton("Sign CSR");
	    csrButton2.addActionListener(this);
		csrButton2.setEnabled(false);
		
		// Certificate
		JLabel certLabel = new JLabel("Certificate File: ");
		certName = new JTextField(null, 40);
		certName.setEditable(false);
		
		// Validity (days)
		JLabel valLabel = new JLabel("Validity (days): ");
		valValue2 = new JTextField("365",1);
		valValue2.setEditable(true);

		// Max Clients
		JLabel mcLabel = new JLabel("Max Clients: ");
		// Default of 5 is shown but locked; picking server, developer or timestamp clears it.
		mcValue = new JTextField("5",1);
		mcValue.setEditable(false);
		
		// Customer Name
		JLabel cnLabel = new JLabel("Customer Name: ");
		customerName = new JTextField("",1);
		customerName.setEditable(false);		

		certBrowser = new JButton("Browse");
		certBrowser.addActionListener(this);
		
		// Usage
		JLabel usageLabel = new JLabel("Usage: ");
		// Generate button group
		JPanel usageButtonPanel = new JPanel();
		usageGroup2 = new ButtonGroup();
		JRadioButton rb = new JRadioButton("server");
		rb.setActionCommand("server");
		// Unlike the generation tab's buttons, these report to actionPerformed, whose usage
		// branches lock or unlock the max clients and customer fields.
		rb.addActionListener(this);
		usageGroup2.add(rb);
		usageButtonPanel.add(rb);
		
		rb = new JRadioButton("developer");
		rb.setActionCommand("developer");
		rb.addActionListener(this);
		rb.setSelected(true); // default
		usageGroup2.add(rb);
		usageButtonPanel.add(rb);
		
		rb = new JRadioButton("admin");
		rb.setActionCommand("admin");
		rb.addActionListener(this);
		usageGroup2.add(rb);
		usageButtonPanel.add(rb);
		
		rb = new JRadioButton("timestamp");
		rb.setActionCommand("timestamp");
		rb.addActionListener(this);
		usageGroup2.add(rb);
		usageButtonPanel.add(rb);		
						
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridy = 0; c.gridx = 1;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(5,2,5,3);
		panel.add(new JLabel("Signing the Certificate"),c);
		c.anchor = GridBagConstraints.LINE_START;
		c.gridy = 1; c.gridx = 0;
		panel.add(csrLabel,c);
		c.gridx= 1;
		panel.add(csrName2,c);
		c.gridx= 2;
		panel.add(csrBrowser2,c);
		c.gridy= 2; c.gridx = 0;
		panel.add(certLabel,c);
		c.gridx= 1;
		panel.add(certName,c);
		c.gridx= 2;
		panel.add(certBrowser,c);
		c.gridy= 3; c.gridx = 0;
		panel.add(usageLabel,c);
		c.gridx= 1;
		panel.add(usageButtonPanel,c);
		c.gridy= 4; c.gridx = 0;
		panel.add(valLabel,c);
		c.gridx= 1;
		panel.add(valValue2,c);
		c.gridy= 5; c.gridx = 0;
		panel.add(mcLabel,c);
		c.gridx = 1;
		panel.add(mcValue,c);
		c.gridy= 6; c.gridx = 0;
		panel.add(cnLabel,c);
		c.gridx = 1;
		panel.add(customerName,c);
		c.gridy= 7; c.gridx = 1;
		panel.add(csrButton2,c);
		return panel;
	}

	/**
	 * Builds the import tab; its button needs both an alias and a certificate file.
	 */
	private JComponent importCert() {
		JPanel panel = new JPanel(false);
		
		// Certificate
		JLabel certLabel = new JLabel("Certificate File: ");
		certName2 = new JTextField(null,40);
		certName2.setEditable(false);
		certBrowser2 = new JButton("Browse");
		certBrowser2.addActionListener(this);
		
		// Import Certificate button
		certButton2 = new JButton("Import Certificate");
		certButton2.addActionListener(this);
		certButton2.setEnabled(false);
						
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridy = 0; c.gridx = 1;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(5,2,5,3);
		panel.add(new JLabel("Importing the Certificate"),c);
		c.anchor = GridBagConstraints.LINE_START;
		c.gridy = 1; c.gridx = 0;
		panel.add(certLabel,c);
		c.gridx= 1;
		panel.add(certName2,c);
		c.gridx= 2;
		panel.add(certBrowser2,c);
		c.gridy= 2; c.gridx = 1;
		panel.add(certButton2,c);
		return panel;
	}

	/**
	 * Rewrites the chain of the selected alias from the last array element down to index 0. For a
	 * chain of two, "Level: 1" is printed before "Level: 0". A keystore that is not loaded raises
	 * KeyStoreException, which is shown as an error.
	 */
	private void updateCertInfo() {
		certInfo.setText("");
		certInfo.setSize(12, 60);
		Certificate[] cs;
		try {
			cs = ks.getCertificateChain(alias);
			// Entries without a key (trusted certificates) have no chain
			if (cs == null) {
				return;
			}
			for(int i=cs.length-1;i>=0;i--) {
				certInfo.append("-----Certificate Chain Level: " + i + "-----\n");
				Certificate c = cs[i];
				certInfo.append(c.toString());
			}			
		} catch (KeyStoreException e) {
			errorMessage(e);
	    }
	}
	/**
	 * Built at startup, when ks is still null, so the initial fill is normally skipped and the
	 * area is filled later by valueChanged.
	 */
	private JComponent showCertificate() {
		JPanel panel = new JPanel(false);
		
		certInfo = new JTextArea(12,60);
		
		// In information panel
		JScrollPane textpanel = new JScrollPane(certInfo);
		textpanel.setPreferredSize(new Dimension(700,200));
		
		if (ks!=null && alias!=null && !alias.equals("")) {
			updateCertInfo();
		}

		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridy = 0; c.gridx = 0;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(5,2,5,3);
		panel.add(textpanel,c);
		return panel;
	}
	
	/**
	 * All five panels are built whatever the mode, so fields such as csrButton2 and certInfo exist
	 * for the handlers even when their tabs are not added.
	 */
	public void mainFrame(Point location) {
		// Create and set up the window.
		mainFrame = new JFrame("Valleza Grid Keytool");
		mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		if( location != null )
		{
			mainFrame.setLocation(location);
		}

		// Add content to tabs panes.
		JTabbedPane tabbedPane = new JTabbedPane();
		
		JComponent panel1 = newCertificate();
				
		JComponent panel2 = createCSR();		
		
		JComponent panel3 = signCert();
		
		JComponent panel4 = importCert();
		
		JComponent panel5 = showCertificate();

		tabbedPane.addTab("Generate a new Certificate",panel1);
		tabbedPane.addTab("Create a CSR",panel2);
		if (adminMode) {
			tabbedPane.addTab("Sign a Certificate",panel3);
		}
		tabbedPane.addTab("Import Signed Certificate",panel4);
		if (adminMode) {
			tabbedPane.addTab("Show Certificate",panel5);
		}

		tabbedPane.setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT);
		// Tab switches go to stateChanged, which drops the alias selection.
		tabbedPane.addChangeListener(this);
		
		// Keystore selection

		JPanel keyStorePanel = new JPanel();

		JLabel keyStoreLabel = new JLabel("Keystore:");

		keyStoreName = new JTextField(null,40);
		keyStoreName.setEditable(false);
		keyStoreBrowser = new JButton("Browse");
		keyStoreBrowser.addActionListener(this);
		keyStoreCreator = new JButton("Create New");
		keyStoreCreator.addActionListener(this);

		keyStorePanel.add(keyStoreLabel);
		keyStorePanel.add(keyStoreName);
		keyStorePanel.add(keyStoreBrowser);
		keyStorePanel.add(keyStoreCreator);

		keyStoreContent = new JList();
		// Single selection lets valueChanged read one alias with getSelectedValue.
		keyStoreContent.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		keyStoreContent.setLayoutOrientation(JList.VERTICAL);
		keyStoreContent.addListSelectionListener(this);

		// In keystore message box panel
		JScrollPane keyStoreContentPanel = new JScrollPane(keyStoreContent);
		keyStoreContentPanel.setPreferredSize(new Dimension(200, 80));

	    mainFrame.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridy = 0;
		c.weightx = 0.0;
		mainFrame.add(tabbedPane,c);
		c.fill = GridBagConstraints.NONE;
		c.gridy=1;
		mainFrame.add(keyStorePanel,c);
		c.gridy=2;
		mainFrame.add(new JLabel("Aliases: "),c);
		c.gridy=3;
		mainFrame.add(keyStoreContentPanel,c);
		
		mainFrame.setJMenuBar(menu());
		mainFrame.pack();

		mainFrame.setResizable(false);
		
		//Display the window.
		mainFrame.setVisible(true);
	}
	
	private void infoMessage(String message) {
		JOptionPane.showMessageDialog(mainFrame, message);
	}
	
	/**
	 * Prints the exception and its stack to standard error and shows the exception text in a
	 * dialog over the main window.
	 */
	private void errorMessage(Exception e) {
		System.err.println(e + ", " + Arrays.toString(e.getStackTrace()));
		JOptionPane.showMessageDialog(mainFrame, e);		
	}
	
	/**
	 * Loads the keystore at keyStoreFile with ksPassword into ks and refills the alias list. When
	 * the file does not exist, a null stream is passed, which per the KeyStore API gives an empty
	 * keystore; this is how a newly named keystore starts. A wrong password makes load throw,
	 * leaving the list unchanged.
	 */
	private void updateKeyStoreContents() throws Exception {
		FileInputStream ksFile = null;

		if(new File(keyStoreFile).exists())
		{
			ksFile = new FileInputStream(keyStoreFile);
		}

		ks = KeyStore.getInstance("JKS");
		try {
			ks.load(ksFile, ksPassword.toCharArray());
		} finally {
			// The stream is closed even when load throws.
			if (ksFile != null) {
				ksFile.close();
			}
		}
		// Update contents
		keyStoreContent.clearSelection();
		Vector aliasList = new Vector();
		try {
			Enumeration<String> aliases = ks.aliases();
			while (aliases.hasMoreElements()) {
				aliasList.add(aliases.nextElement());
			}
		} catch (Exception f) {
			errorMessage(f);
			return;
		}
		keyStoreContent.setListData(aliasList);		
	}
	
	/**
	 * ActionListener 
	 * 
	 */
	public void actionPerformed(ActionEvent e) {
		// Menu items are matched by action command and buttons by source; the branches are tried
		// in order, and radio-button commands reach the usage branches at the end only because no
		// earlier test matches them.
		if (e.getActionCommand().equals("Open Keystore") || e.getSource() == keyStoreBrowser) {
			try {
				certInfo.setText("");
				String oldkeystore = keyStoreFile;
				// keyStoreFile temporarily holds the choice so the existence check and message can
				// use it; it is restored below.
				keyStoreFile = fileChooser(mainFrame.getJMenuBar(),keyStoreFile);
				if (keyStoreFile!=null&&!keyStoreFile.equals("")) {
					if(!new File(keyStoreFile).exists()) {
						throw new Exception("File not found: " + keyStoreFile);
					}
					// The keystore is only loaded after the password dialog's OK button is
					// pressed; see the pwButton branch. Until then the current one stays open.
					newKeyStoreFile = keyStoreFile;
					passwordPrompt(mainFrame.getJMenuBar());
				}
				// Runs for both a chosen file and a cancel, so the loaded keystore stays current
				// until the password OK.
				keyStoreFile = oldkeystore;
			} catch (Exception f) {
				// On failure the alias list is emptied and the keystore selection cleared, so
				// generate stays disabled.
				keyStoreContent.setListData(new Vector());
				certButton.setEnabled(false);
				errorMessage(f);
				keyStoreFile = null;
				keyStoreName.setText(null);
				return;
			}
		}
		else if (e.getActionCommand().equals("Create a new Keystore") || e.getSource() == keyStoreCreator) {
			try {
				certInfo.setText("");
				// A new keystore must not overwrite an existing file; the exception path clears
				// the keystore selection. Cancelling keeps the current keystore.
				String oldkeystore = keyStoreFile;
				// Same hand-off as opening, except the chosen file must not yet exist;
				// updateKeyStoreContents then starts it empty.
				keyStoreFile = fileCreator(mainFrame.getJMenuBar(),"Please select the destination directory and name for the certificate keystore");
				if (keyStoreFile!=null&&!keyStoreFile.equals("")) {
					if(new File(keyStoreFile).exists()) {
						throw new Exception("File already exists: " + keyStoreFile);
					}
					newKeyStoreFile = keyStoreFile;
					passwordPrompt(mainFrame.getJMenuBar());
				}
				keyStoreFile = oldkeystore;
			} catch (Exception f) {
				keyStoreContent.setListData(new Vector());
				certButton.setEnabled(false);
				errorMessage(f);
				keyStoreFile = null;
				keyStoreName.setText(null);
				return;
			}
		}
		else if (e.getActionCommand().equals("Exit")) System.exit(0);
		else if (e.getSource() == pwButton) {
			// Commits the keystore chosen last and its password before loading.
			keyStoreFile = newKeyStoreFile;
			ksPassword = new String(pwField.getPassword());
			pwFrame.setAlwaysOnTop(false);
			pwFrame.dispose();
			mainFrame.setEnabled(true);
			mainFrame.toFront();
			try {
				updateKeyStoreContents();
				keyStoreName.setText(keyStoreFile);
				// Typed alias and common name may already be present, so the generate button is
				// re-evaluated here too.
				if ((aliasField.getText().length() == 0 || cnField.getText().length() == 0)) certButton.setEnabled(false);
				else certButton.setEnabled(true);
			} catch (Exception f) {
				certButton.setEnabled(false);
				keyStoreName.setText(null);
				errorMessage(f);
			}
		}
		else if (e.getSource() == certButton) {
			try {
				// The subject is "CN=" plus the typed name, so "node1" becomes "CN=node1"; a
				// validity that is not a number throws NumberFormatException, shown by
				// errorMessage.
				generate(keyStoreFile,ksPassword,aliasField.getText(),"CN="+cnField.getText(),usageGroup.getSelection().getActionCommand(),1L,Integer.parseInt(valValue.getText()));
				// Reloads so the new alias appears in the list.
				updateKeyStoreContents();
				infoMessage("Certificate generated and stored into \""+keyStoreFile+"\" with alias \""+aliasField.getText()+"\"");
			} catch (Exception f) {
				errorMessage(f);
				return;
			}
		}
		else if (e.getSource() == csrBrowser) {
			try {
				String oldcsr = csrFile;
				csrFile = fileCreator(mainFrame.getJMenuBar(),"Please select the destination directory and name for the certificate signing request");
				// Cancel keeps the earlier path and leaves the button state unchanged.
				if (csrFile == null) {
					csrFile = oldcsr;
					return;
				} else {
					if(new File(csrFile).exists()) {
						throw new Exception("CSR File " + csrFile + " already exists");
					}
				}
			} catch (Exception f) {
				// An empty string marks the path as unset for the checks in valueChanged.
				csrFile = "";
				csrName.setText(null);
				csrButton.setEnabled(false);
				errorMessage(f);
				return;
			}
			csrName.setText(csrFile);
			
			if (alias==null||alias.equals("")) csrButton.setEnabled(false);
			else csrButton.setEnabled(true);			
		}
		else if (e.getSource() == csrBrowser2) {
			try {
				String oldcsr = csrFile2;
				csrFile2 = fileChooser(mainFrame.getJMenuBar(),csrFile2);
				if (csrFile2 == null) {
					csrFile2 = oldcsr;
					return;
				} else {
					if(!new File(csrFile2).exists()) {
						throw new Exception("CSR File " + csrFile2 + " does not exist");
					}
				}
			} catch (Exception f) {
				csrFile2 = "";
				csrName2.setText(null);
				csrButton2.setEnabled(false);
				errorMessage(f);
				return;
			}
			csrName2.setText(csrFile2);
			// The certificate path is derived from the CSR path by swapping the extension, e.g.
			// "/keys/node.csr" becomes "/keys/node.crt"; a name without ".csr" gets ".crt" added.
			certFile = csrFile2.replaceAll("\\.csr$", "") + ".crt";
			certName.setText(certFile);
			
			if (alias==null||alias.equals("")) csrButton2.setEnabled(false);
			else csrButton2.setEnabled(true);
		}
		else if (e.getSource() == certBrowser) {
			try {
				String oldcert = certFile;
				certFile = fileCreator(mainFrame.getJMenuBar(),"Please select the destination directory and name for the certificate");
				if (certFile == null) {
					certFile = oldcert;
					return;
				} else {
					if(new File(certFile).exists()) {
						throw new Exception("Certificate File " + certFile + " already exists");
					}
				}
			} catch (Exception f) {
				certFile = "";
				certName.setText(null);
				csrButton2.setEnabled(false);
				errorMessage(f);
				return;
			}
			certName.setText(certFile);
			// Signing needs an alias and a CSR in addition to this output path.
			if ((alias==null||alias.equals(""))||(csrFile2==null||csrFile2.equals(""))) csrButton2.setEnabled(false);
			else csrButton2.setEnabled(true);
		}
		else if (e.getSource() == certBrowser2) {
			try {
				String oldcert = certFile2;
				certFile2 = fileChooser(mainFrame.getJMenuBar(),certFile2);

				if (certFile2 == null) {
					certFile2 = oldcert;
					return;
				} else {
					if(!new File(certFile2).exists()) {
						throw new Exception("Certificate File " + certFile2 + "not found");
					}
				}
			} catch (Exception f) {
				certFile2 = "";
				certName2.setText(null);
				certButton2.setEnabled(false);
				errorMessage(f);
				return;
			}
			certName2.setText(certFile2);

			if (alias==null||alias.equals("")) certButton2.setEnabled(false);
			else certButton2.setEnabled(true);			
		}			
		else if (e.getSource() == csrButton) {
			try {
				// Uses the alias currently selected in the list.
				gencsr(keyStoreFile,ksPassword,alias,csrFile);
				infoMessage("Certificate Signing Request created and stored into \""+csrFile+"\"");	
			} catch (Exception f) {
				errorMessage(f);
				return;
			}
		}
		else if (e.getSource() == csrButton2) {
			try {
				File f = new File(keyStoreFile);
				// The index file sits beside the keystore, for example "/keys/ca.jks" gives
				// "/keys/index.xml".
				String index = f.getAbsoluteFile().getParent() + File.separator +"index.xml";
				// The certificate path is read from the field, which holds either the derived or
				// the browsed path.
				signcert(keyStoreFile,ksPassword,alias,index,csrFile2,certName.getText(), usageGroup2.getSelection().getActionCommand(),Integer.parseInt(valValue2.getText()),customerName.getText(),mcValue.getText());
				infoMessage("Certificate signed and stored into \""+certName.getText()+"\"");
			} catch (Exception f) {
				errorMessage(f);
				return;
			}
		}
		else if (e.getSource() == certButton2) {
			try {
				importTo(keyStoreFile,ksPassword,alias,certFile2);
				infoMessage("Certificate imported to keystore");
				// Reloads the list so the keystore view matches the file after import.
				updateKeyStoreContents();
			} catch (Exception f) {
				errorMessage(f);
				return;
			}
		}
		// Usage selection in the signing tab
		else if (e.getActionCommand().equals("server") || e.getActionCommand().equals("timestamp")) { 
			mcValue.setEditable(false);
			mcValue.setText("");
			customerName.setEditable(false);
			customerName.setText("");
		}
		else if (e.getActionCommand().equals("developer")) {
			mcValue.setEditable(false);
			mcValue.setText("");
			customerName.setEditable(false);
			customerName.setText("");
		}
		else if (e.getActionCommand().equals("admin")) {
			// Unlocks both fields but keeps any text already in them.
			mcValue.setEditable(true);
			customerName.setEditable(true);
		}
		else System.out.println(e);
	}

	/**
	 * KeyListener 
	 * 
	 */
	public void keyPressed(KeyEvent e) {}

	/**
	 * Checked on release, when the field text already includes the keystroke.
	 */
	public void keyReleased(KeyEvent e) {
		if (e.getSource() == pwField) {
			if (pwField.getPassword().length > 0) pwButton.setEnabled(true);
			else pwButton.setEnabled(false);
		}
		if (e.getSource() == aliasField || e.getSource() == cnField) {
			// Generation also needs a keystore path, so typing before one is loaded leaves the
			// button disabled.
			if ((aliasField.getText().length() > 0 && cnField.getText().length() > 0) && (keyStoreFile != null && keyStoreFile.length() > 0)) certButton.setEnabled(true);
			else certButton.setEnabled(false);
		}
	}

	public void keyTyped(KeyEvent e) {}

	/**
	 * ListSelectionListener 
	 * 
	 */
	public void valueChanged(ListSelectionEvent e) {
		// Also called with a null value when the selection is cleared; the branch below then does
		// nothing. With keystore "/keys/a.jks" and alias "node1", the CSR path becomes
		// "/keys/node1.csr". Each alias-dependent button is enabled when its other inputs are
		// already set.
		alias = (String)keyStoreContent.getSelectedValue();
		if (alias!=null&&!alias.equals("")) {
			if (keyStoreFile!=null) {
				File f = new File(keyStoreFile);
				if (f!=null&&f.exists()) f = f.getParentFile();
				try {
					csrFile = new File(f,alias+".csr").getAbsolutePath();
					csrName.setText(csrFile);
					csrName.setEditable(true);
				} catch (Exception g) {}
			} 
			if (csrFile==null||csrFile.equals("")) csrButton.setEnabled(false);
			else csrButton.setEnabled(true);

			if ((csrFile2==null||csrFile2.equals(""))||(certFile==null||certFile.equals(""))) csrButton2.setEnabled(false);
			else csrButton2.setEnabled(true);

			if (certFile2==null||certFile2.equals("")) certButton2.setEnabled(false);
			else certButton2.setEnabled(true);
			updateCertInfo();
		}
	}
	
	/**
	 * Any tab switch clears the alias and the list selection and disables the three
	 * alias-dependent buttons, so an alias must be picked again in the new tab.
	 */
	public void stateChanged(ChangeEvent e) {
		alias = "";
		keyStoreContent.clearSelection();
		csrButton.setEnabled(false);
		csrButton2.setEnabled(false);
		certButton2.setEnabled(false);
	}	
}
