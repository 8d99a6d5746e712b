/*
 * Stand-in for the billing host: the tariff editor's node with an editor and its data as
 * key=value lines (mtree_node.data).
 */
package seltevo.billing.module.tariff;

import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.w3c.dom.Element;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import seltevo.billing.module.tariff.directory.DirectoryManager;

public abstract class DefaultTariffTreeNode
    extends TariffTreeNode
{
    int id;
    String type;
    String data = "";
    private ModuleTariffConfig config;

    /** Adds the node under its parent, then creates its children from the node elements under its id. */
    public void init( int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent, Map<Integer, List<Element>> nodes )
    {
        this.id = id;
        this.type = type;
        this.config = config;
        if( parent != null )
        {
            parent.add( this );
        }
        for( Element child : nodes.getOrDefault( id, List.of() ) )
        {
            tree.createNode( Utils.parseInt( child.getAttribute( "id" ), 0 ), child.getAttribute( "type" ), child.getTextContent(), this, nodes );
        }
    }

    protected abstract JPanel getEditorPanel();

    /** Shows the stored data in the editor's fields. */
    protected void loadData()
    {
    }

    /** Stores the editor's fields as the data (setDataInHash). */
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

    protected DirectoryManager getDirManager()
    {
        return config.getDirManager();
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
