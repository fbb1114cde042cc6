/*
 * Runs a Swing wizard that creates or signs keys in JKS keystores, reusing one frame and replacing
 * its content pane at each step. The menu built by wizardFrame leads either to wizardFrame_Sign1,
 * which picks a CSR file, or through wizardFrame_Create1 and wizardFrame_Create2, which collect
 * the subject fields, the password and the keystore path. Both paths end in wizardFrame_3, which
 * calls the inherited generate, gencsr, signcert and importTo and shows the outcome. Signing needs
 * an admin keystore, alias and password, which come from the setters, from openAdminKeystore, or
 * from the first key created while none is set. The static text fields and file paths carry values
 * from one step to the next. For newly created end-user keys, the wizard may load a manager class
 * by reflection and send the key to a server.
 */
package fi.valleza.grid.security.keytool;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.Icon;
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
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.basic.BasicFileChooserUI;

import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.openssl.PEMReader;

/**
 * Class implementing the keytool used by administrators, able to sign CSR files and even generate signed keys on-demand.
 * The class can be used both from the command line as well as from other Java programs.
 */
public class AdminWizard extends Keytool{
	
	/**
	 * Modes passed to wizardFrame_3: CREATE generates a keystore and signs its key, while SIGN
	 * only signs a chosen CSR file.
	 */
	private static final int CREATE = 0, SIGN = 1;
	
	/**
	 * User kinds, which wizardFrame_3 turns into the role strings "enduser" and "admin" passed to
	 * generate and signcert.
	 */
	private static final int DEVELOPER = 0, ADMIN = 1;

	/**
	 * reset disposes and rebuilds mainFrame, and each wizard step replaces its content pane
	 * instead of opening a new window.
	 */
	JFrame mainFrame, pwFrame;

	/**
	 * fileCreator and fileChooser2 set this so the key listeners in passwordField and
	 * passwordField2 can read the chooser's current selection; fileChooser uses a local chooser
	 * instead.
	 */
	private JFileChooser jfc;

	private JButton gencertButton, closeButton, againButton, sendButton;
	/**
	 * These are static, so values typed in one step stay readable in later steps and across
	 * instances. wizardFrame_Create1, passwordField and passwordField2 each create new instances
	 * of some of them.
	 */
	private static JTextField fnField, snField, aliasField, pwField, pwField2, validityField;

	/**
	 * Holds the object returned by the reflective factory call in wizardFrame_3; sendKeyToServer
	 * does nothing while it is null.
	 */
	private Object gmObject = null;
	
	/**
	 * Shared message area. Whichever of passwordField, passwordField2 or infoField ran last owns
	 * it, and in SIGN mode wizardFrame_3 reads the CSR subject text from it.
	 */
	private JTextArea pwText;
	private JList aliasList;
	/**
	 * keyStoreFile is the destination of a new key, csrFile the request to sign, and
	 * adminKeyStoreFile the signing keystore; while adminKeyStoreFile is null the menu disables
	 * the signing buttons.
	 */
	private static String keyStoreFile, csrFile, adminKeyStoreFile;
	/**
	 * Kept so reset can apply it to each rebuilt frame; the Close button in wizardFrame_3 exits
	 * the JVM only when this is EXIT_ON_CLOSE.
	 */
	private int closeOperation = JFrame.EXIT_ON_CLOSE;

	/**
	 * On OS X, passwordField skips reading the typed file name through BasicFileChooserUI and uses
	 * a placeholder name instead.
	 */
	private final String osname = System.getProperty("os.name");

	/**
	 * Class name and static no-argument method name that wizardFrame_3 loads by reflection to
	 * obtain gmObject; both can be changed through the setters.
	 */
	private String gmfClass = "fi.valleza.user.VallezaManagerFactory", getgmMethod = "getVallezaManager";

	/**
	 * When true, the menu hides the sign, open and self-signed buttons, and wizardFrame_3 sends a
	 * created end-user key to the server at once instead of offering a send button.
	 */
	private boolean limited = false;

	/**
	 * Credentials passed to signcert. They come from the setters, from openAdminKeystore, or from
	 * the first key created while adminKeyStoreFile is null.
	 */
	private String adminAlias, adminPassword;

	/**
	 * Server address for sendKeyToServer, read from the settings file or from the system
	 * properties.
	 */
	private String serverHost;

	/**
	 * Stays at this value unless the settings file has a port line or both server system
	 * properties are set.
	 */
	private int serverPort = 25001;
	
	/**
	 * Fixed frame size, which reset also uses to centre the frame the first time it is built.
	 */
	private int windowx = 400, windowy = 450;
	
	/**
	 * Writes a static field, so every instance sees the path; a non-null value enables the signing
	 * buttons the next time wizardFrame builds the menu.
	 */
	public void setAdminKeyStoreFile( String keystore){
		adminKeyStoreFile = keystore;
	}
	
	public void setAdminAlias(String alias ){
		adminAlias = alias;
	}
	
	public void setAdminPassword( String password ){
		adminPassword = password;
	}

	/**
	 * Must name a class loadable with Class.forName that has a public static no-argument method
	 * named by getgmMethod.
	 */
	public void setGMFClass( String className ){
		gmfClass = className;
	}

	public void setGetGMMethod( String methodName ){
		getgmMethod = methodName;
	}

	/**
	 * Takes effect the next time wizardFrame or wizardFrame_3 builds its panel.
	 */
	public void setLimited( boolean limited ){
		this.limited = limited;
	}
	
	/**
	 * Starts with no admin keystore, so at first only the open and self-signed buttons are
	 * enabled.
	 */
	public static void main( String[] args ){
		AdminWizard wizard = new AdminWizard();
		wizard.wizardFrame();
	}

	/**
	 * reset builds mainFrame, which setCloseOperation and wizardFrame need before they run.
	 */
	public AdminWizard() {
		this.reset();
	}

	/**
	 * Shows the keystore chooser, whose accessory fills aliasField and pwField, then copies the
	 * chosen alias and password into the admin fields. The two fields are set to null afterwards,
	 * and later steps recreate them. If the dialog is cancelled, adminKeyStoreFile becomes null
	 * and the menu keeps the signing buttons disabled.
	 */
	private void openAdminKeystore(){
		try{
			adminKeyStoreFile = fileChooser2( (JComponent) mainFrame.getContentPane(), "Please select the admin keystore file", ".jks");
			adminAlias = aliasField.getText(); 
			adminPassword = pwField.getText();
			aliasField = null;
			pwField = null;
		}catch( Exception e ){
			System.err.println( Arrays.toString( e.getStackTrace() ) + e );
		}
	}

	/**
	 * Drops the components of the previous run and builds a fresh, fixed-size frame. An existing
	 * frame is disposed but its position is reused; otherwise the new frame is centred. Example:
	 * on a 1920x1080 screen a 400x450 frame goes to x = 960 - 200 = 760 and y = 540 - 225 = 315.
	 * adminKeyStoreFile, adminAlias and adminPassword are not touched, so a loaded admin key
	 * survives a return to the menu.
	 */
	private void reset(){
		this.jfc = null;
		this.pwFrame = null;
		this.gencertButton = null;
		this.closeButton = null;
		this.againButton = null;
		this.fnField = null;
		this.snField = null;
		this.aliasField = null;
		this.pwField = null;
		this.pwText = null;
		this.keyStoreFile = null;
		this.aliasList = null;
		this.validityField = null;
		
		Point oldLocation = null;
		if( this.mainFrame != null ){
			oldLocation = this.mainFrame.getLocation();
			this.mainFrame.dispose();
		}
		
		this.mainFrame = new JFrame( "Valleza Keytool" );
		this.mainFrame.setDefaultCloseOperation( this.closeOperation );
		
		final GraphicsConfiguration gc = this.mainFrame.getGraphicsConfiguration();
        final Rectangle rt = gc.getBounds ();
        int x = ( rt.width ) / 2;
        int y = ( rt.height ) / 2;
		this.mainFrame.setSize( this.windowx, this.windowy );
		this.mainFrame.setResizable( false );
		if( oldLocation == null ){
			x -= ( this.mainFrame.getWidth()/2 );
			y -= ( this.mainFrame.getHeight()/2 );
			this.mainFrame.setLocation( x, y );
		}else{
			this.mainFrame.setLocation( oldLocation );
		}
	}

	/**
	 * Needs the mainFrame that the constructor creates; the value is also stored so frames rebuilt
	 * by reset keep it.
	 */
	public void setCloseOperation( int operation ){
		this.closeOperation = operation;
		this.mainFrame.setDefaultCloseOperation( operation );
	}
	
	/**
	 * Builds the main menu. The UIManager defaults are set before any component is created here,
	 * so the buttons and panels made afterwards pick up the colours. Each button sends its label
	 * as the action command, and the shared listener compares that label to choose the next step.
	 */
	public void wizardFrame(){
		// The Button.gradient value is two ratios followed by three colours.
		LinkedList gradient = new LinkedList();
		gradient.add(0.7);
		gradient.add(0.3);
		gradient.add( new ColorUIResource( VallezaConstants.beige1 ) );
		gradient.add( new ColorUIResource( VallezaConstants.beige2 ) );
		gradient.add( new ColorUIResource( VallezaConstants.beige1 ) );
		UIManager.put( "Button.gradient", gradient );
		UIManager.put( "Panel.background", VallezaConstants.beige2 );
		UIManager.put( "ComboBox.background", VallezaConstants.beige1 );
		UIManager.put( "TextField.background", VallezaConstants.beige1 );
		UIManager.put( "Viewport.background", VallezaConstants.beige2 );
		UIManager.put( "ToolBar.background", VallezaConstants.beige2 );
		BackgroundPanel panel = new BackgroundPanel(null,
			    BackgroundPanel.ACTUAL, 1.0f, 0.0f);
		mainFrame.setContentPane( panel );
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		// The labels tested here must match the button texts below exactly; if a label changes,
		// its button no longer does anything.
		ActionListener al = new ActionListener(){
			public void actionPerformed( ActionEvent e ){
				if( e.getActionCommand().equals( "Sign existing end-user key" )  ){
					mainFrame.setVisible( false );
					wizardFrame_Sign1( mainFrame.getLocation(), DEVELOPER );
				}else if( e.getActionCommand().equals( "Create a new end-user key and sign it" )  ){
					mainFrame.setVisible( false );
					wizardFrame_Create1( mainFrame.getLocation(), DEVELOPER );
				}else if( e.getActionCommand().equals( "Sign existing admin key" )  ){
					mainFrame.setVisible( false );
					wizardFrame_Sign1( mainFrame.getLocation(), ADMIN );
				}else if( e.getActionCommand().equals( "Create a new admin key and sign it" )  ){
					mainFrame.setVisible( false );
					wizardFrame_Create1( mainFrame.getLocation(), ADMIN );
				}else if( e.getActionCommand().equals( "Open existing admin key for signing other keys" )  ){
					adminKeyStoreFile = null;
					mainFrame.setVisible( false );
					openAdminKeystore();
					wizardFrame();
				}else if( e.getActionCommand().equals( "Create a new self-signed admin key" )  ){
					// With adminKeyStoreFile null, wizardFrame_3 makes the new key its own signer,
					// which gives a self-signed admin key.
					adminKeyStoreFile = null;
					mainFrame.setVisible( false );
					wizardFrame_Create1( mainFrame.getLocation(), ADMIN );
				}
			}
		};

		// Every row uses column 0 with one gridy per component, and gridy advances only when a
		// component is actually added, so hidden buttons leave no gaps.
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets( 5, 0, 5, 0 );
		c.gridy = 0;
		c.weightx = 0;
		panel.add( new JLabel( "END-USER KEYS" ), c );
		c.gridy++;
		
		JButton b1 = new JButton( "Sign existing end-user key" );
		// Signing buttons stay disabled until an admin keystore is known, because signcert needs
		// its path, alias and password.
		if( this.adminKeyStoreFile == null ){
			b1.setEnabled( false );
		}
		b1.setToolTipText( "Signs the end-user's key. Imports CSR file  and exports CRT file," );
		b1.addActionListener( al );
		// In limited mode only the section labels, the two create buttons and the info area are
		// shown.
		if( !this.limited ){
			panel.add( b1, c );
			c.gridy++;
		}
		JButton b2 = new JButton( "Create a new end-user key and sign it" );
		if( this.adminKeyStoreFile == null ){
			b2.setEnabled( false );
		}
		b2.setToolTipText( "Creates a signed key for end-user, e.g. valid for signing bundles" );
		b2.addActionListener( al );
		panel.add( b2, c );
		c.gridy++;
		
		panel.add( new JLabel( "ADMIN KEYS" ), c );
		c.gridy++;
		JButton b3 = new JButton( "Sign existing admin key" );
		if( this.adminKeyStoreFile == null ){
			b3.setEnabled( false );
		}
		b3.setToolTipText( "Signs the administrator's key. Imports CSR file  and exports CRT file," );
		b3.addActionListener( al );
		if( !this.limited ){
			panel.add( b3, c );
			c.gridy++;
		}
		JButton b4 = new JButton( "Create a new admin key and sign it" );
		if( this.adminKeyStoreFile == null ){
			b4.setEnabled( false );
		}
		b4.setToolTipText( "Creates a signed key for administrator usage" );
		b4.addActionListener( al );
		panel.add( b4, c );
		c.gridy++;
		
		JButton b5 = new JButton( "Open existing admin key for signing other keys" );
		b5.setToolTipText( "Opens an existing administrator key and allows the signing of other admin and end-user keys with it" );
		b5.addActionListener( al );
		if( !this.limited ){
			panel.add( b5, c );
			c.gridy++;
		}
		
		JButton b6 = new JButton( "Create a new self-signed admin key" );
		b6.setToolTipText( "Creates a new self-signed admin key and allows the signing of other admin and end-user keys with it" );
		b6.addActionListener( al );
		if( !this.limited ){
			panel.add( b6, c );
			c.gridy++;
		}
		JTextArea adminInfo = new JTextArea(2, 1);
		adminInfo.setEditable( false );
		adminInfo.setBackground( Color.WHITE );
		// Tells the user which admin key the signing buttons will use.
		if( adminKeyStoreFile != null ){
			adminInfo.setText( "Using administrator key for: " + adminAlias + "\nfrom " + adminKeyStoreFile );
		}else{
			adminInfo.setText( "Please select/create an administrator key" );
		}
		JScrollPane adminInfoScroll = new JScrollPane( adminInfo );
		adminInfoScroll.setPreferredSize( new Dimension( 350,50 ) );
		adminInfoScroll.setMinimumSize( new Dimension( 350,50 ) );
		panel.add( adminInfoScroll, c);
		
		// Each image is looked up first on the classpath, then under resources/ relative to the
		// working directory; failures are ignored, so a missing image only loses decoration.
		URL logoUrl = this.getClass().getResource( "/logo.gif" );
		try{ 
			if ( logoUrl == null ){ 
				File f = new File( "resources/logo.gif" );
				if ( f.exists() ){
					logoUrl = f.toURI().toURL();
				} 
			}
		} catch (Exception e1) {}
		
		try{ 
			URL iconUrl = this.getClass().getResource("/valleza-icon.png");  
			if (iconUrl == null){ 
				File f = new File("resources/valleza-icon.png");
				if (f.exists()){
					iconUrl = f.toURI().toURL();
				}
			} 
			if ( iconUrl != null ){
				Image icon = ImageIO.read(iconUrl);
				mainFrame.setIconImage( icon);
				pwFrame.setIconImage( icon );
			}
		} catch (Exception e1){}
		
		try{
			URL bgUrl = this.getClass().getResource( "/logopart.png" );
			if( bgUrl == null ){
				File f = new File( "resources/logopart.png" );
				if( f.exists() ){
					bgUrl = f.toURI().toURL();
				}
			}
			// The beige colour is set only when the image exists; otherwise the panel keeps the
			// Panel.background default set above.
			if( bgUrl != null ){
				panel.setBackground(VallezaConstants.beige2);
				Image bgimage = ImageIO.read( bgUrl);
				panel.setImage( bgimage );		
			};
		}catch( Exception e1 ){}
		
		mainFrame.setVisible( true );
	}
	
	/**
	 * Asks for a CSR file, then goes straight to wizardFrame_3 in SIGN mode. If the chooser is
	 * cancelled, csrFile becomes null and wizardFrame_3 shows only the navigation buttons.
	 */
	private void wizardFrame_Sign1( Point location, int usermode ){
		String msg = null;
		switch( usermode ){
		case DEVELOPER: 
			msg = "Please select the end-user's CSR file";
			break;
		case ADMIN:
			msg = "Please select the administrator's CSR file";
		}
		try{
			this.csrFile = fileChooser( (JComponent) mainFrame.getContentPane(), msg, ".csr" );
		}catch( Exception e ){
			System.err.println( Arrays.toString( e.getStackTrace() ) + e );
		}
		wizardFrame_3( mainFrame.getLocation(), SIGN, usermode );
	}
	
	/**
	 * Collects the names, alias, validity and a repeated password, and enables Generate Key only
	 * when all are filled in and the passwords match. The alias is built from the names as they
	 * are typed: first name "Ann Marie" and last name "Lee" give "annmarielee". Generate Key hands
	 * over to wizardFrame_Create2, and Cancel returns to the menu without clearing the fields.
	 */
	private void wizardFrame_Create1( Point location, int usermode ){
		BackgroundPanel panel = new BackgroundPanel( null, BackgroundPanel.ACTUAL, 1.0f, 0.0f );
		mainFrame.setContentPane( panel );
		mainFrame.setLocation( location );
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.LINE_START;
		c.insets = new Insets( 5, 0, 5, 0);
		c.gridy = 0;
		c.gridx = 0;
		c.weightx = 0;
		JLabel fnLabel = new JLabel( "First Name: " );
		JLabel snLabel = new JLabel( "Last Name: " );
		JLabel aliasLabel = new JLabel( "Alias: " );
		JLabel validityLabel = new JLabel( "Validity period: ");
		JLabel daysLabel = new JLabel( "days" );
		gencertButton = new JButton( "Generate Key" );
		gencertButton.setToolTipText( "Generates a new key" );
		// Starts disabled; the shared key listener below is the only code that enables it.
		gencertButton.setEnabled(  false  );
		gencertButton.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				mainFrame.setVisible( false );
				wizardFrame_Create2( mainFrame.getLocation(), usermode );
			}
		});
		JButton cancelButton = new JButton( "Cancel" );
		cancelButton.setToolTipText( "Return back to the main menu" );
		cancelButton.setEnabled( true );
		cancelButton.addActionListener(new ActionListener(){
			public void actionPerformed( ActionEvent e ){
					mainFrame.setVisible( false );
					wizardFrame();
			}
		});
		fnField = new JTextField( 20 );
		fnField.setToolTipText( "First name of the user" );
		snField = new JTextField( 20 );
		snField.setToolTipText( "Last name of the user" );
		aliasField = new JTextField( 20 );
		aliasField.setToolTipText( "Local alias for the user" );
		validityField = new JTextField( 10 );
		validityField.setToolTipText( "Period of validity for the key in days beginning from the signing" );
		validityField.setText( "365");
		// When a released key's character is not a digit, the last character of the text is
		// dropped, so "365x" becomes "365". Any key whose character is not a digit, control keys
		// included, drops one character.
		validityField.addKeyListener(new KeyListener(){
			public void keyPressed(KeyEvent event) {}

			public void keyReleased(KeyEvent event) {
				if (!Character.isDigit(event.getKeyChar())) {
					String text = validityField.getText();
					int len = 0;
					// The guard handles empty text, so substring(0, 0) gives an empty string
					// instead of using a negative index.
					if (text.length() > 0) {
						len = text.length() - 1;
					}
					validityField.setText(text.substring(0, len));
				}
			}

			public void keyTyped(KeyEvent event) {
			}
		});
		// One listener serves all five fields and rechecks both conditions on every key release,
		// so the button state follows the latest edit.
		KeyListener al = new KeyListener(){
			public void keyPressed( KeyEvent event ){}

			public void keyReleased( KeyEvent e ){
				boolean pwok = false, fieldsok = false;
				String pw = pwField2.getText();
				String pw2 = pwField.getText();
				// The passwords count as valid only when both are non-empty and equal.
				if( pw2 != null && pw2.length() > 0 && pw != null && pw.length() > 0 ){
					if( pw.equals( pw2 ) ){
						pwok = true;
					}
				}
				// When the alias itself is edited it is kept as typed, and an empty alias blocks
				// the button even when both names are filled in.
				if( e.getSource() == aliasField ){
					String text = aliasField.getText();
					if( text == null || text.length() == 0 ){
						fieldsok = false;
					}else{
						if( fnField.getText().length() > 0 && snField.getText().length() > 0 ){
							fieldsok = true;
						}
					}
				}else if( e.getSource() == fnField || e.getSource() == snField ){
					// Editing either name overwrites the alias with both names lowercased and
					// joined without spaces, so any alias typed by hand is lost.
					String alias = fnField.getText().toLowerCase().replace( " ", "" ) + snField.getText().toLowerCase().replace( " ", "" );
					aliasField.setText( alias );
					if( fnField.getText().length() > 0 && snField.getText().length() > 0  ){
						fieldsok = true;
					}else{
						fieldsok = false;
					}
				}else{
					// Keys typed in the password fields also require a non-empty alias.
					if( fnField.getText().length() > 0 && snField.getText().length() > 0 && aliasField.getText().length() > 0 ){
						fieldsok = true;
					}
				}
				gencertButton.setEnabled( ( pwok && fieldsok ) );
			}

			public void keyTyped( KeyEvent event ){}
		};

		JLabel pwLabel = new JLabel( "Keystore Password: " );
		JLabel pwLabel2 = new JLabel( "Verify Password: " );
		// These are assigned to the static fields so wizardFrame_3, fileCreator and
		// sendKeyToServer can read them after this panel is gone.
		pwField = new JPasswordField(10);  
		pwField2 = new JPasswordField(10); 
		pwField.setToolTipText( "Password for keystore" );
		pwField2.setToolTipText( "Password verify for keystore" );
		pwField.addKeyListener( al );
		pwField2.addKeyListener( al );
		fnField.addKeyListener( al );
		snField.addKeyListener( al );
		aliasField.addKeyListener( al );
		// Labels go in column 0 and inputs in column 1; only the days label uses column 2.
		panel.add( fnLabel, c );
		c.gridx++;
		panel.add( fnField, c );
		c.gridy++;
		c.gridx = 0;
		panel.add( snLabel, c );
		c.gridx++;
		panel.add( snField, c );
		c.gridy++;
		c.gridx = 0; 
		panel.add( aliasLabel, c );
		c.gridx++;
		panel.add( aliasField, c );
		c.gridy++;
		c.gridx = 0;	
		panel.add( validityLabel, c );
		c.gridx++;
		panel.add( validityField, c );
		c.gridx++;
		panel.add( daysLabel, c );
		c.gridy++;
		c.gridx = 0;
		panel.add( pwLabel, c );
		c.gridx++;
		panel.add( pwField, c );
		c.gridy++;
		c.gridx = 0;
		panel.add( pwLabel2, c );
		c.gridx++;
		panel.add( pwField2, c );
		c.gridy++;
		c.gridx = 1;
		panel.add( gencertButton, c );
		c.gridy++;
		panel.add( cancelButton, c );
		
		try{
			URL bgUrl = this.getClass().getResource( "/logopart.png" );
			if( bgUrl == null ){
				File f = new File( "resources/logopart.png" );
				if( f.exists() ){
					bgUrl = f.toURI().toURL();
				}
			}
			if( bgUrl != null ){
				panel.setBackground(VallezaConstants.beige2);
				Image bgimage = ImageIO.read( bgUrl);
				panel.setImage( bgimage );		
			};
		}catch( Exception e1 ){}
		// Made opaque so each field paints its own background over the panel image.
		fnField.setOpaque( true);
		snField.setOpaque( true);
		pwField.setOpaque( true);
		pwField2.setOpaque( true);
		aliasField.setOpaque( true);
		validityField.setOpaque( true);
		mainFrame.setVisible( true );
	}
	
	/**
	 * Asks where to save the new keystore, suggesting alias.jks in the chooser's parent directory.
	 * A cancelled dialog leaves keyStoreFile null, and the form is shown again with its entries
	 * intact.
	 */
	private void wizardFrame_Create2( Point location, int usermode ){
		try{
			keyStoreFile = fileCreator( (JComponent) mainFrame.getContentPane(), "Please select the destination directory and name for the keystore" );
		}catch( Exception e ){
			System.err.println( e + ": " + Arrays.toString( e.getStackTrace() ) );
		}
		if( keyStoreFile == null ){
			mainFrame.setVisible( true );
			return;
		}
		wizardFrame_3( mainFrame.getLocation(), CREATE, usermode );
	}
	
	/**
	 * Runs the chosen operation, writes the outcome into a read-only text area, and then adds the
	 * navigation buttons and, when possible, the send button. In CREATE mode each failure writes
	 * its error and breaks out of the switch, so the later steps are skipped.
	 */
	private void wizardFrame_3( Point location, int mode, int usermode ){
		String userString = "enduser";
		switch( usermode ){
		case DEVELOPER: 
			userString = "enduser";
			break;
		case ADMIN:
			userString = "admin";
			break;
		}
		BackgroundPanel panel = new BackgroundPanel( null, BackgroundPanel.ACTUAL, 1.0f, 0.0f );
		mainFrame.setContentPane( panel );
		mainFrame.setLocation( location );
		panel.setLayout(new GridBagLayout());
		JTextArea label = new JTextArea( 6, 120 );
		label.setBackground( Color.WHITE);
		label.setFont( new Font( null, Font.BOLD, 12));
		label.setEditable( false);
		String certFile = null;
		// DEFAULT_VALIDITY is kept when the validity field does not parse as a number, for example
		// when it is empty.
		int validity = DEFAULT_VALIDITY;
		File csr = null, crt = null;
		switch( mode ){
		case CREATE:
			try{
				validity = Integer.parseInt( validityField.getText() );
			}catch( Exception e1 ){}
			try{
				// The subject is "CN=" followed by the first and last name, so "Ann" and "Lee"
				// give "CN=Ann Lee".
				generate( keyStoreFile,
						pwField.getText(),
						aliasField.getText(),
						"CN="+fnField.getText()+" "+snField.getText(),
						userString,
						1L, validity);
			}catch( Exception e1 ){
				label.setText( "Error in creating key:\n" + e1 );
				break;
			}
			try{
				// createTempFile reserves a unique name; the file is deleted at once so that only
				// the path is kept, and that path is handed to gencsr as its output.
				csr = File.createTempFile( "tmp", "csr" );
				csr.delete();
				csrFile = csr.getAbsolutePath();
				gencsr( keyStoreFile, pwField.getText(), aliasField.getText(), csrFile);
			}catch( Exception e1 ){
				label.setText( "Error in creating CSR file:\n" + e1 );
				// Without a CSR the new keystore cannot go on to signing, so it is removed along
				// with any partial CSR.
				File f = new File( keyStoreFile );
				f.delete();
				if( csr != null && csr.exists()){
					csr.delete();
				}
				break;
			}
			// With no admin key loaded, the new key becomes its own signer; this is how the
			// self-signed admin path and the first key get signing credentials.
			if( adminKeyStoreFile == null ){
				adminKeyStoreFile = keyStoreFile;
				adminPassword = pwField.getText();
				adminAlias = aliasField.getText();
			}
			try{
				crt = File.createTempFile( "tmp", "crt" );
				crt.delete();
				certFile = crt.getAbsolutePath();
				// The index file sits next to the admin keystore, so /keys/admin.jks gives
				// /keys/index.xml.
				String indexFile = new File(new File( adminKeyStoreFile ).getParent(), "index.xml").getAbsolutePath();
				signcert( adminKeyStoreFile, adminPassword,
						adminAlias, 
						indexFile, 
						csrFile, 
						certFile, 
						userString, 
						validity, null, null);
			}catch( Exception e1 ){
				label.setText( "Error in signing key:\n" + e1 );
				File f = new File( keyStoreFile );
				f.delete();
				// The reference comparison holds when the assignment above copied keyStoreFile
				// into adminKeyStoreFile; that link is undone here because the keystore was just
				// deleted.
				if( adminKeyStoreFile == keyStoreFile ){
					adminKeyStoreFile = null;
				}
				if( csr != null && csr.exists()){
					csr.delete();
				}
				if( crt != null && crt.exists()){
					crt.delete();
				}
				break;
			}finally{
				// The temporary CSR is removed whether signing succeeded or not.
				if( csr != null && csr.exists()){
					csr.delete();
				}
			}
			// When the key signed itself, no import is done and only the temporary certificate is
			// removed; otherwise the certificate signed by the admin key is imported into the new
			// keystore under its alias.
			if( adminKeyStoreFile != keyStoreFile ){
				try{
					importTo( keyStoreFile, pwField.getText(), aliasField.getText(), certFile );
				}catch( Exception e1 ){
					label.setText( "Error in importing certificate:\n" + e1 );
					System.err.println( e1 );
					break;
				}finally{
					if( crt != null && crt.exists()){
						crt.delete();
					}
				}
			}else{
				if( crt != null && crt.exists()){
					crt.delete();
				}
			}
			label.setText( "New Signed Key with alias " + aliasField.getText() + " has been generated into\n" +
					keyStoreFile + "\n" +
					"Valid for " + validity + " days.");
			break;
		case SIGN:
			// When the CSR dialog was cancelled, nothing runs and the label stays empty, so no
			// result area is shown.
			if( csrFile != null ){
				try{
					// In this mode validityField is the one infoField placed in the chooser's
					// accessory.
					validity = Integer.parseInt( validityField.getText() );
				}catch( Exception e1 ){}
				// The certificate is written next to the CSR with the extension swapped, matched
				// case-insensitively: /in/ann.CSR gives /in/ann.crt, and a name without .csr just
				// gains .crt.
				certFile = csrFile.replaceAll( "(?i)\\.csr$", "" );
				certFile += ".crt";
				String indexFile = new File(new File( adminKeyStoreFile ).getParent(), "index.xml").getAbsolutePath();
				try{
					 signcert(adminKeyStoreFile, adminPassword, 
							 adminAlias, 
							 indexFile, 
							 csrFile, 
							 certFile, 
							 userString, 
							 validity, null, null);
					// pwText holds the CSR subject that the chooser's listener displayed.
					label.setText( "Signed key exported into\n" + certFile + "\nfor user\n" + pwText.getText() + "\nValid for "+validity+" days." );
				}catch( Exception e1 ){
					label.setText( "Error in signing key:\n" + e1 + "\n" + Arrays.toString( e1.getStackTrace()) );
				}
			}
			break;
		}
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.LINE_START;
		c.insets = new Insets( 5, 0, 5, 0);
		c.gridy = 0;
		c.gridx = 0;
		c.weightx = 0;
		closeButton = new JButton( "Close");
		closeButton.addActionListener(new ActionListener(){
			public void actionPerformed( ActionEvent e ){
				mainFrame.setVisible(false);
				// With any other close operation the frame is only hidden, and the caller's JVM
				// keeps running.
				if( closeOperation == JFrame.EXIT_ON_CLOSE ){
					System.exit(0);
				}
			}
		});
		sendButton = new JButton( "Send Key to Valleza Server" );
		sendButton.addActionListener( new ActionListener(){
			public void actionPerformed( ActionEvent e ){
				// The outcome is appended to the same result area.
				sendKeyToServer( label );
			}
		});
		againButton = new JButton( "Back to Main Menu" );
		againButton.addActionListener(new ActionListener(){
			public void actionPerformed( ActionEvent e ){
					mainFrame.setVisible(false);
					// reset rebuilds the frame, so the menu appears in a new window at the old
					// position.
					reset();
					wizardFrame();
			}
		});
		// The result area appears only when an operation ran; a cancelled SIGN shows just the
		// buttons.
		if( label.getText().length() > 0 ){
			JScrollPane scroll = new JScrollPane( label );
			scroll.setPreferredSize( new Dimension( 350, 120 ) );
			scroll.setMinimumSize( new Dimension( 350, 120 ) );
			panel.add( scroll, c );
			c.gridy++;
		}
		Class gmf = null;
		try{
			boolean ok = false;
			// Admin keys and signed CSRs are never sent to a server. For end-user keys created
			// here, server settings come first from valleza_settings.ini two directories above the
			// code source, then from system properties.
			if( usermode != ADMIN && mode == CREATE ){
				try{
					File jarloc = new File( this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI() );
					File gmkRoot = jarloc.getParentFile().getParentFile();
					File settings = new File( gmkRoot, "valleza_settings.ini" );
					if( settings.exists() ){
						parseSettingsFile( settings.getCanonicalPath() );
						ok = true;
					}else{
						if( System.getProperty( "Valleza_ServerHost" )!= null && System.getProperty( "Valleza_ServerPort" )!= null ){
							serverHost = System.getProperty( "Valleza_ServerHost" );
							// A non-numeric port makes both this parse and the retry in the catch
							// below throw; the outer handler logs it and no send option is
							// offered.
							serverPort = Integer.parseInt( System.getProperty( "Valleza_ServerPort" ) );
							ok = true;
						}
					}
				}catch( Throwable t ){
					// Any failure while locating or reading the settings file falls back to the
					// system properties.
					if( System.getProperty( "Valleza_ServerHost" )!= null && System.getProperty( "Valleza_ServerPort" )!= null ){
						serverHost = System.getProperty( "Valleza_ServerHost" );
						serverPort = Integer.parseInt( System.getProperty( "Valleza_ServerPort" ) );
						ok = true;
					}
				}
			}
			// The factory method must be static with no parameters, because it is invoked with a
			// null target and no arguments.
			if( ok ){
				gmf = Class.forName( gmfClass );
				if( gmf != null ){
						Method getManager = gmf.getMethod( getgmMethod );
						gmObject = getManager.invoke( null );
						// In limited mode the key is sent before the panel is shown, and the
						// result is appended to the label already added.
						if( this.limited ){
							sendKeyToServer( label );
						}else{
							panel.add( sendButton, c );
						}
					c.gridy++;
				}
			}
		}catch( InvocationTargetException ite ){
			// The reflective call wraps the factory's own exception, and unwrapping it makes the
			// log show the real cause rather than the wrapper.
			Throwable t = ite.getTargetException();
			if( t == null ){
				t = ite;
			}
			System.err.println( "Unable to get SDK: " + t + " from " + Arrays.toString( t.getStackTrace() ) );
		}catch( Throwable t ){
			System.err.println( "Unable to get SDK: " + t + " from " + Arrays.toString( t.getStackTrace() ) );
		}
		// These two buttons are added whatever happened above, so the user can always leave this
		// step.
		panel.add( againButton, c );
		c.gridy++;
		panel.add( closeButton, c );
		try{
			URL bgUrl = this.getClass().getResource( "/logopart.png" );
			if( bgUrl == null ){
				File f = new File( "resources/logopart.png" );
				if( f.exists() ){
					bgUrl = f.toURI().toURL();
				}
			}
			if( bgUrl != null ){
				panel.setBackground(VallezaConstants.beige2);
				Image bgimage = ImageIO.read( bgUrl);
				panel.setImage( bgimage );		
			};
		}catch( Exception e1 ){}
		mainFrame.setVisible( true );
	}
	
	/**
	 * Calls init on gmObject by reflection with the new keystore path, alias, password, server
	 * host and port, the temp directory and fixed remaining arguments, then calls unload(true).
	 * init must be public, because getMethod finds only public methods. A status of 0 or -105 is
	 * reported as success, and any other value is shown as an error code. Failures are appended to
	 * the label, not thrown.
	 */
	protected void sendKeyToServer( JTextArea label ){
		try{
			 if( gmObject != null ){
				 Method init = gmObject.getClass().getMethod( "init", 
						 String.class, String.class, String.class, String.class, int.class, String.class, String.class, int.class,
						 int.class, String.class, String.class );
				 if( init != null ){
					init.setAccessible( true );
					Object result = init.invoke( gmObject, keyStoreFile,  
					aliasField.getText(), 
					pwField.getText(), 
					serverHost, 
					serverPort, 
					System.getProperty( "java.io.tmpdir" ), "log", 
					1, 
					1, 
					"OFF", 
					"OFF");
					// A result that is not an Integer fails this cast, and a null result fails on
					// unboxing; either way the outer catch reports it.
					Integer status = (Integer) result;
					if( status == -105 || status == 0 ){
						label.setText( label.getText() + "\nKey has been sent to the server successfully." );
					}else{
						label.setText( label.getText() + "\nError in sending key to the server, errorcode: " + status );
					}
					// Failures in unload are ignored, so a completed send is not reported as an
					// error.
					try{
						Method unload = gmObject.getClass().getMethod( "unload", boolean.class );
						if( unload != null ){
							unload.setAccessible( true );
							unload.invoke( gmObject, true );
						}
					}catch( Throwable t ){}
				 }else{
					 label.setText( label.getText() + "\nError in sending key to the server, unable to use SDK" );
				 }
			}
		}catch( Throwable t ){
			label.setText( label.getText() + "\nError in sending key to the server, unable to use SDK: " + t );
		}
	}

	/**
	 * Builds the accessory for the admin keystore chooser: a password field, a list of aliases
	 * able to sign, and a message area. Typing the password reloads the selected keystore and
	 * refills the list. Selecting an entry copies it into aliasField, which fileChooser2 checks
	 * before it returns.
	 */
	private JPanel passwordField2( JButton open ){
		JPanel pwPanel1 = new JPanel();
		JLabel pwLabel = new JLabel( "Keystore Password: " );
		JLabel aliasLabel = new JLabel( "Alias: " );
		pwField = new JPasswordField(10);
		pwField.addKeyListener( new KeyListener(){
			public void keyPressed( KeyEvent event ){}

			public void keyReleased( KeyEvent event ){
				// jfc must already be the chooser created in fileChooser2, because this listener
				// reads its current selection.
				File f = jfc.getSelectedFile();
				if( f != null && f.exists() ){
					FileInputStream ksFile = null;
					Vector aliasVector = new Vector();
					try{
						ksFile = new FileInputStream( f );
						KeyStore ks = KeyStore.getInstance( "JKS" );
						try{
							// A wrong password or a file that is not JKS throws; the empty catch
							// leaves the vector empty, so the list is cleared and the open button
							// disabled.
							ks.load( ksFile, pwField.getText().toCharArray() );
						}finally{
							ksFile.close();
						}
						// If an alias was selected, clearing the selection fires the listener with
						// no value, which empties aliasField.
						aliasList.clearSelection();
						Enumeration<String> aliases = ks.aliases();
						while( aliases.hasMoreElements() ){
							String alias = aliases.nextElement();
							// The same key-usage filter as the chooser's property listener, so
							// typing the password lists only keys able to sign other keys.
							boolean[] keyusage = ( (X509Certificate) ks.getCertificate( alias ) ).getKeyUsage();
							if( keyusage[5] && keyusage[6] && keyusage[0] ){ // checking for keyCertSign, cRLSign and digitalSignature
								aliasVector.add( alias );
							}
						}
					}catch( Exception e ){
					}
					aliasList.setListData( aliasVector );
					if( aliasVector.size() > 0 ){
						// Selecting the first alias fills aliasField through the selection
						// listener.
						aliasList.setSelectedIndex( 0 );
						open.setEnabled( true );
					}else{
						open.setEnabled( false );
					}
				}
			}

			public void keyTyped( KeyEvent event ){}
		});
		pwText = new JTextArea( "", 2, 10 );
		pwText.setEditable( false );	
		pwText.setBackground( VallezaConstants.beige1 );
		aliasField = new JTextField();
		aliasField.setBackground(VallezaConstants.beige1);
		aliasList = new JList();
		aliasList.setBackground( VallezaConstants.beige1 );
		aliasList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		aliasList.setLayoutOrientation( JList.VERTICAL );
		aliasList.addListSelectionListener( new ListSelectionListener(){

			@Override
			public void valueChanged( ListSelectionEvent e) {
				aliasField.setText( (String) aliasList.getSelectedValue() );
			}
			
		});
		JScrollPane aliasPanel = new JScrollPane( aliasList );
		aliasPanel.setPreferredSize( new Dimension( 100, 40 ) );
		pwPanel1.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.LINE_START;
		c.insets = new Insets( 5, 0, 5, 0);
		c.gridy = 0;
		c.gridx = 0;
		c.weightx = 0;
		pwPanel1.add( pwLabel, c );
		c.gridy++;
		pwPanel1.add( pwField, c );
		c.gridy++;
		pwPanel1.add( aliasLabel, c );
		c.gridy++;
		pwPanel1.add( aliasPanel, c );
		c.gridy++;
		pwPanel1.add( pwText, c );
		return pwPanel1;
	}

	/**
	 * Builds a password accessory for a save dialog. Its save button is enabled only when a file
	 * name is present and both passwords are non-empty and equal, and a message is shown when they
	 * differ.
	 */
	private JPanel passwordField( JButton save ){
		JPanel pwPanel1 = new JPanel();
		JLabel pwLabel = new JLabel( "Keystore Password: " );
		JLabel pwLabel2 = new JLabel( "Repeat Password: " );
		pwField = new JPasswordField(10);
		pwField2 = new JPasswordField(10); 

		KeyListener kl = new KeyListener(){
			public void keyPressed( KeyEvent event ){}

			public void keyReleased( KeyEvent event ){
				// Non-empty placeholder used when the typed name is not read, so that only the
				// passwords decide the button state.
				String f = "dummycontent";
				if( !osname.contains( "OS X") ){
					// The typed name is read through BasicFileChooserUI, so this cast needs a
					// chooser whose UI extends that class.
					f = ((BasicFileChooserUI)jfc.getUI()).getFileName();
				}
				if( f != null && f.length() > 0 && pwField != null && pwField2 != null ){
					String pw = pwField2.getText();
					String pw2 = pwField.getText();
					if( pw2 != null && pw2.length() > 0 && pw != null && pw.length() > 0 ){
						if( pw.equals( pw2 ) ){
							pwText.setText( "" );
							save.setEnabled( true );
						}else{
							save.setEnabled( false );
							pwText.setText( "Passwords must\nmatch!" );
						}
					}else{
						pwText.setText( "" );
						save.setEnabled( false );
					}
				}else{
					save.setEnabled( false );
				}
			}

			public void keyTyped( KeyEvent event ){}
		};
		pwField.addKeyListener( kl );
		pwField2.addKeyListener( kl );

		pwPanel1.setLayout(new GridBagLayout());
		pwText = new JTextArea( "", 4, 10 );
		pwText.setEditable( false );

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.LINE_START;
		c.insets = new Insets( 1, 0, 1, 0);
		c.gridy = 0;
		c.gridx = 0;
		c.weightx = 0;
		pwPanel1.add( pwLabel, c );
		c.gridy++;
		// pwField2 appears first, under the Keystore Password label, and pwField under Repeat
		// Password; the check compares them either way.
		pwPanel1.add( pwField2, c );
		c.gridy++;
		pwPanel1.add( pwLabel2, c );
		c.gridy++;
		pwPanel1.add( pwField, c );
		c.gridy++;
		c.insets = new Insets( 5, 0, 5, 0);
		pwPanel1.add( pwText, c );

		return pwPanel1;
	}

	/**
	 * Builds the CSR chooser accessory. pwText shows the subject of the selected request, and
	 * validityField holds the number of days to sign for, which wizardFrame_3 reads later.
	 */
	private JPanel infoField(){
		JPanel pwPanel1 = new JPanel();
		JLabel pwLabel = new JLabel( "CSR Info: " );
		pwPanel1.setLayout(new GridBagLayout());
		pwText = new JTextArea( "", 4, 10 );
		pwText.setEditable( false );
		pwText.setBackground(  VallezaConstants.beige1 );
		
		JLabel validityLabel = new JLabel( "Validity period: ");
		JLabel daysLabel = new JLabel( "days" );
		validityField = new JTextField( 10 );
		validityField.setBackground(  VallezaConstants.beige1 );
		validityField.setText( "365");
		validityField.addKeyListener(new KeyListener(){
			public void keyPressed(KeyEvent event) {}

			// Same trimming of non-digit keys as the validity field on the create form.
			public void keyReleased(KeyEvent event) {
				if (!Character.isDigit(event.getKeyChar())) {
					String text = validityField.getText();
					int len = 0;
					if (text.length() > 0) {
						len = text.length() - 1;
					}
					validityField.setText(text.substring(0, len));
				}
			}

			public void keyTyped(KeyEvent event) {
			}
		});

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.LINE_START;
		c.insets = new Insets( 5, 0, 5, 0);
		c.gridy = 0;
		c.gridx = 0;
		c.weightx = 0;
		pwPanel1.add( pwLabel, c );
		c.gridy++;
		pwPanel1.add( pwText, c );
		c.gridy++;
		pwPanel1.add( validityLabel, c );
		c.gridy++;
		pwPanel1.add( validityField, c );
		c.gridx++;
		pwPanel1.add( daysLabel, c );
		return pwPanel1;
	}
	
	/**
	 * Opens a save dialog pre-filled with alias.jks and returns the chosen absolute path, or null
	 * when the user does not approve; no file is created here. aliasField must hold the create
	 * form's field.
	 */
	private String fileCreator( JComponent parent, String name ) throws Exception{
		jfc = new JFileChooser();
		jfc.setLocation( mainFrame.getLocation() );
		jfc.changeToParentDirectory();
		String kfname = aliasField.getText() + ".jks"; 
		jfc.setSelectedFile(new File( jfc.getCurrentDirectory(), kfname)); 
			
		int returnVal = jfc.showSaveDialog( parent );
				
		if ( returnVal == JFileChooser.APPROVE_OPTION ) {
			File f = jfc.getSelectedFile();
			return f.getAbsolutePath();
		}else{
			return null;
		}
	}

	/**
	 * Searches depth-first for a button whose text equals name, looking inside JPanels only, and
	 * returns null when none matches. The choosers use it to reach their built-in approve button.
	 */
	private JButton findButton( Component[] c, String name ){
		for( int i=0;i<c.length;i++){
			// An exact class match means JButton subclasses are skipped.
			if( c[i].getClass().equals( JButton.class ) ){
				JButton jb = ( (JButton) c[i]);
				if( jb.getText() != null && jb.getText().equals( name ) ){
					return jb;	
				}
			}
			if( c[i] instanceof JPanel ){
				JPanel jp = ( (JPanel) c[i]);
				JButton jb = findButton( jp.getComponents(), name );
				if( jb != null ){
					return jb;
				}
			}
		}
		return null;
	}
	
	/**
	 * Prints each component and recurses into it; a component that is not a Container fails the
	 * cast, and the catch skips it.
	 */
	private void listComponents( Component[] c ){
		for( int i=0;i<c.length;i++){
			System.out.println( c[i] );
			try{
			listComponents( ( (Container) c[i] ).getComponents() );
			}catch(Exception e) {}
		}
	}

	/**
	 * Opens the admin keystore chooser and loops until the user cancels or supplies both a
	 * password and an alias. The built-in open button, found by its localized label, stays
	 * disabled until the selected file loads as a JKS keystore with at least one alias able to
	 * sign. Approving without a password shows a message, approving without an alias reloads the
	 * list and asks for one, and in both cases the dialog opens again.
	 */
	private String fileChooser2( JComponent parent, String name, final String filter ) throws Exception{
		jfc = new JFileChooser();
		jfc.setLocation( mainFrame.getLocation() );
		Component[] c = jfc.getComponents();
		String opentext = UIManager.getString( "FileChooser.openButtonText", Locale.getDefault() );
		final JButton open = findButton( c, opentext );
		// passwordField2 must run before the listener below is added, because it creates the
		// pwField, aliasList and pwText that the listener uses.
		jfc.setAccessory( passwordField2( open ) );
		open.setEnabled( false );
		jfc.addPropertyChangeListener( new PropertyChangeListener(){
			// Fires on any chooser property change, selection changes included, so the alias list
			// follows the chosen file using the password typed so far.
			public void propertyChange( PropertyChangeEvent evt ){
				File f = jfc.getSelectedFile();
				if( f != null && f.exists() ){
					FileInputStream ksFile = null;
					Vector aliasVector = new Vector();
					try{
						ksFile = new FileInputStream( f );
						KeyStore ks = KeyStore.getInstance( "JKS" );
						try{
							ks.load( ksFile, pwField.getText().toCharArray() );
						}finally{
							ksFile.close();
						}
						aliasList.clearSelection();
						Enumeration<String> aliases = ks.aliases();
						while( aliases.hasMoreElements() ){
							String alias = aliases.nextElement();
							X509Certificate cc = (X509Certificate) ks.getCertificate( alias );
							boolean[] keyusage = cc.getKeyUsage();
							if( keyusage[5] && keyusage[6] && keyusage[0] ){ // checking for keyCertSign, cRLSign and digitalSignature
								aliasVector.add( alias );
							}
						}
						if( aliasVector.size() > 0 ){
							open.setEnabled( true );
						}
					}catch( Exception e1 ){
					}
					aliasList.setListData( aliasVector );
					if( aliasVector.size() > 0 ){
						aliasList.setSelectedIndex( 0 );
						open.setEnabled( true );
					}else{
						open.setEnabled( false );
					}
				}else{
					aliasList.setListData( new Vector() );
					open.setEnabled( false );
				}
			}
		});
		// Hides files whose name does not end with the filter text, compared case-insensitively,
		// and keeps directories visible for navigation; with ".jks", "Admin.JKS" is shown and
		// "admin.p12" is not.
		jfc.setFileFilter( new FileFilter(){
			public boolean accept( File f ){
				if( !f.getName().toLowerCase().endsWith( filter.toLowerCase() ) && !f.isDirectory() ){
					return false;
				}
				return true;
			}
			public String getDescription(){
				return "Only " + filter + " files";
			}
		});
		// After each approval that fails a check, the same chooser is shown again with its
		// accessory and selection kept.
		while( true ){
			int returnVal = jfc.showOpenDialog( parent );
			if( returnVal == JFileChooser.APPROVE_OPTION ) {
				if( pwField.getText().length() > 0 ){
					File f = jfc.getSelectedFile();
					// An alias chosen in the list lets the path be returned; the caller then reads
					// aliasField and pwField.
					if( aliasField.getText().length() > 0 ){
						return f.getAbsolutePath();
					}else{
						FileInputStream ksFile = null;
						Vector aliasVector = new Vector();
						try{
							ksFile = new FileInputStream( f );
							KeyStore ks = KeyStore.getInstance( "JKS" );
							try{
								ks.load( ksFile, pwField.getText().toCharArray() );
							}finally{
								ksFile.close();
							}
							aliasList.clearSelection();
							Enumeration<String> aliases = ks.aliases();
							while( aliases.hasMoreElements() ){
								String alias = aliases.nextElement();
								X509Certificate cc = (X509Certificate) ks.getCertificate( alias );
								boolean[] keyusage = cc.getKeyUsage();
								if( keyusage[5] && keyusage[6] && keyusage[0] ){ // checking for keyCertSign, cRLSign and digitalSignature
									aliasVector.add( alias );
								}
							}
						}catch( Exception e ){
							System.err.println( Arrays.toString( e.getStackTrace() ) + e );
						}
						aliasList.setListData( aliasVector );
						pwText.setText( "Please select administrator alias!" );
					}   
				}else{
					pwText.setText( "Password must be specified!" );					
				}
			}else{
				return null;
			}
		}
	}
	
	/**
	 * Opens a CSR chooser with a "SIGN" approve button and infoField as its accessory. Selecting a
	 * file parses it as a PEM PKCS#10 request with Bouncy Castle and shows its subject, and the
	 * button is enabled once a request parses. Returns the chosen absolute path, or null when
	 * cancelled.
	 */
	private String fileChooser( JComponent parent, String name, final String filter ) throws Exception{
		// A local chooser, unlike in fileChooser2, so the jfc field is left unchanged.
		JFileChooser jfc = new JFileChooser();
		jfc.setDialogType( JFileChooser.OPEN_DIALOG );
		jfc.setLocation( mainFrame.getLocation() );
		jfc.setDialogTitle( name );
		String opentext = UIManager.getString( "FileChooser.openButtonText", Locale.getDefault() );
		Component[] c = jfc.getComponents();
		final JButton open = findButton( c, opentext );
		open.setEnabled( false );
		jfc.setAccessory( infoField() );
		jfc.addPropertyChangeListener( new PropertyChangeListener(){
			public void propertyChange( PropertyChangeEvent evt ){
				File f = jfc.getSelectedFile();
				try{
					if( f != null && f.exists() ){
						FileReader fr = new FileReader( f );
						PEMReader pr = new PEMReader( fr );
						PKCS10CertificationRequest csr;
						try{
							// A file that is not a PEM certificate request throws or fails the
							// cast; the empty catch then leaves the button as the previous
							// selection set it.
							csr = (PKCS10CertificationRequest) pr.readObject();
						}finally{
							pr.close();
						}
						CertificationRequestInfo cri = csr.getCertificationRequestInfo();
						pwText.setText( cri.getSubject().toString() );
						open.setEnabled( true );
					}else{
						open.setEnabled( false );
					}
				}catch( Exception e ){
	
				}
			}
		});
		jfc.setFileFilter( new FileFilter(){
			public boolean accept( File f ){
				if( !f.getName().toLowerCase().endsWith( filter.toLowerCase() ) && !f.isDirectory() ){
					return false;
				}
				return true;
			}
			public String getDescription(){
				return "Only " + filter + " files";
			}
		});
		// showDialog with custom text also sets the approve button's label to "SIGN".
		int returnVal = jfc.showDialog( parent, "SIGN" );
		if ( returnVal == JFileChooser.APPROVE_OPTION ){
			File f = jfc.getSelectedFile();
			return f.getAbsolutePath();
		}else{
			return null;
		}
	}

	/**
	 * Places the component over a background icon in one shared grid cell, with top-leading
	 * alignment.
	 */
	private static JPanel wrapBG( JComponent component, Icon bgIcon ){
		return wrapBG( component, bgIcon, JLabel.TOP, JLabel.LEADING );
	}

	/**
	 * Both children share the single GBC cell. The component is made transparent and added first,
	 * so it is painted above the icon label, and the label's 1x1 size hints keep the image from
	 * enlarging the panel.
	 */
	private static JPanel wrapBG(JComponent component, Icon bgIcon, int verticalAlignment, int horizontalAlignment) {
		component.setOpaque(false);
		JPanel bgPanel = new JPanel( new GridBagLayout() );
		bgPanel.setBackground( Color.WHITE);
		bgPanel.setForeground( Color.WHITE );
		bgPanel.add(component, GBC);
		JLabel bgImage = new JLabel(bgIcon);
		bgImage.setPreferredSize( new Dimension( 1,1 ) );
		bgImage.setMinimumSize( new Dimension( 1,1 ) );
		bgImage.setVerticalAlignment(verticalAlignment);
		bgImage.setHorizontalAlignment(horizontalAlignment);
		bgPanel.add(bgImage, GBC);
		return bgPanel;
	}

	/**
	 * Shared constraints for one cell at (0,0) with full weight in both directions; GridBagLayout
	 * copies constraints on add, so sharing one object is enough.
	 */
	private static final GridBagConstraints GBC = new GridBagConstraints();
	static {
		GBC.gridx = 0;
		GBC.gridy = 0;
		GBC.weightx = 1;
		GBC.weighty = 1;
		GBC.fill = GridBagConstraints.BOTH;
		GBC.anchor = GridBagConstraints.NORTHWEST;
	}

	/**
	 * Reads key=value lines and takes hostname and port, with the names compared
	 * case-insensitively and each value being everything after the first "=". Lines are trimmed
	 * first, and the pattern skips lines with a "#" before the "=" or nothing after it. Spaces
	 * around the name are kept, so "port = 1" is not recognised. Example: "Port=26000" sets
	 * serverPort to 26000, and "#port=1" is ignored.
	 */
	private void parseSettingsFile( String filename ) throws Exception{
		BufferedReader br = new BufferedReader( new FileReader( filename ) );
		String line, port = null;
		while ( ( line = br.readLine() ) != null ){
			line = line.trim();
			if ( line.matches( "^[^#]+=.+$" ) ){
				int index = line.indexOf( "=" );
				String pname = line.substring( 0, index ).toLowerCase();
				String pvalue = line.substring( index + 1 );
				if ( pname.equals( "hostname" ) ){
					this.serverHost = pvalue;
				} else if ( pname.equals( "port" ) ){
					port = pvalue;
				}
			}
		}
		br.close();
		// The port is parsed after the whole file is read, so the last port line wins; a
		// non-numeric value throws, and wizardFrame_3 then falls back to the system properties.
		if ( port != null ){
			this.serverPort = Integer.parseInt( port );
		}
	}
}
