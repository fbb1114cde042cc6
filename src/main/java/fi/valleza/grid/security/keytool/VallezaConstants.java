/*
 * Two beige AWT colours held as package-visible static fields.
 */
package fi.valleza.grid.security.keytool;

import java.awt.Color;

public class VallezaConstants {
	static Color beige1 = new Color(246,244,230);
	static Color beige2 = new Color(199,192,170);
}
