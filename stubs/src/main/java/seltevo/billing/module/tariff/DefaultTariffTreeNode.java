/*
 * Stand-in for the billing host: the tariff editor's node with an editor and its data as
 * key=value lines (minimal until the tariff editor stand-in).
 */
package seltevo.billing.module.tariff;

import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.w3c.dom.Element;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.model.IdTitle;

public abstract class DefaultTariffTreeNode
    extends TariffTreeNode
{
    private String data = "";
    private ModuleTariffConfig config;

    public void init( int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent, Map<Integer, List<Element>> nodes )
    {
        this.config = config;
    }

    protected abstract JPanel getEditorPanel();

    protected void loadData()
    {
    }

    protected void serializeData()
    {
    }

    protected Map<String, String> getDataInHash()
    {
        return ParameterMap.of( data );
    }

    protected void setDataInHash( Map<String, String> values )
    {
        StringBuilder text = new StringBuilder();
        values.forEach( ( key, value ) -> text.append( key ).append( '=' ).append( value ).append( '\n' ) );
        data = text.toString();
    }

    protected ModuleTariffConfig getDirManager()
    {
        return config;
    }

    protected void setDirectoryItemSelection( JComboBox<?> combo, int id )
    {
        for( int i = 0; i < combo.getItemCount(); i++ )
        {
            if( combo.getItemAt( i ) instanceof IdTitle && ((IdTitle)combo.getItemAt( i )).getId() == id )
            {
                combo.setSelectedIndex( i );
            }
        }
    }

    protected int getIdFromDirectoryCombo( JComboBox<?> combo )
    {
        return combo.getSelectedItem() instanceof IdTitle ? ((IdTitle)combo.getSelectedItem()).getId() : 0;
    }
}
