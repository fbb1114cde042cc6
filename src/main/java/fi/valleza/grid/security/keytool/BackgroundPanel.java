package fi.valleza.grid.security.keytool;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * Panel whose children lay out as usual over an optional background image. Without an image it
 * paints as a plain panel.
 */
public class BackgroundPanel extends JPanel {

	/** Drawing style that paints the image at its own size. */
	public static final int ACTUAL = 2;

	private Image image;
	private final int style;
	private final float alignmentX, alignmentY;

	/**
	 * @param image the background image, or null for none
	 * @param style the drawing style; ACTUAL draws the image at its own size
	 * @param alignmentX horizontal place of the image, 0.0f left to 1.0f right
	 * @param alignmentY vertical place of the image, 0.0f top to 1.0f bottom
	 */
	public BackgroundPanel( Image image, int style, float alignmentX, float alignmentY ){
		this.image = image;
		this.style = style;
		this.alignmentX = alignmentX;
		this.alignmentY = alignmentY;
	}

	public void setImage( Image image ){
		this.image = image;
		repaint();
	}

	/**
	 * Only the ACTUAL style draws anything. Any other style, or a null image, leaves the plain
	 * panel that super painted.
	 */
	protected void paintComponent( Graphics g ){
		super.paintComponent( g );
		if( image == null || style != ACTUAL ){
			return;
		}
		// Alignment scales the spare room. A 200 wide panel, a 100 wide image and 0.5f give x =
		// 50. An image wider than the panel gives a negative x and is cut off on both sides. While
		// the image is still loading, getWidth gives -1; the panel, as observer, is told to
		// repaint when it has loaded.
		int x = (int) ( ( getWidth() - image.getWidth( this ) ) * alignmentX );
		int y = (int) ( ( getHeight() - image.getHeight( this ) ) * alignmentY );
		g.drawImage( image, x, y, this );
	}
}
