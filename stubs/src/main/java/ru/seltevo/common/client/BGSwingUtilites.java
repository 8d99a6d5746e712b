/* Stand-in for the billing host: Swing helpers. */
package ru.seltevo.common.client;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class BGSwingUtilites
{
    /** The component in a panel with an empty border around it. */
    public static JPanel wrapEmptyBorder( JComponent component )
    {
        JPanel panel = new JPanel( new BorderLayout() );
        panel.setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 3 ) );
        panel.add( component );
        return panel;
    }
}
