/* Stand-in for the billing host: the client's text area. */
package seltevo.billing.module.common;

import javax.swing.JTextArea;

public class BGTextArea
    extends JTextArea
{
}
