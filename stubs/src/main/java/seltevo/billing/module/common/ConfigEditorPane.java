/* Stand-in for the billing host: an editor of configuration text (for the tariff editor nodes). */
package seltevo.billing.module.common;

import javax.swing.JTextArea;

public class ConfigEditorPane
    extends JTextArea
{
}
