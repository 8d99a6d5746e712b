package seltevo.billing.server.npay;

import seltevo.billing.server.tariff.DefaultTariffTreeNode;
import seltevo.billing.server.tariff.TariffRequest;

import ru.seltevo.common.Utils;

/**
 * Задаёт режим расчёта для дочерних узлов.
 *
 * Данные:
 *         <pre>
 *  sid - услуга
 *  mode - меняет дальнейший режим расчёта
 *  type - меняет дальнейший тип расчёта
 * </pre>
 * 
 * Запросы:
 * 
 * calculate
 * reset - Если режим расчёта в ответе ещё не задан, записывает в ответ режим и тип расчёта. 
 * Нода срабатывает только для своей услуги.
 */
@Deprecated
public class CalculateModeTariffTreeNode extends DefaultTariffTreeNode
{   
    private static boolean debug = false;
    private String mode; // режим
    private int sid; // услуга
    private int type; // тип
    
    /**
     * Инитится параметрами.
     */
    @Override
	public void init(String data, int deep, int nodeID){
    	super.init(data, deep, nodeID);
        // Null when the key is absent. It is passed as is into calc_mode.
        mode = getDataInHash().get("mode");
        type =
                Utils.parseInt(getDataInHash().get("type"), 0);
        sid = Utils.parseInt(getDataInHash().get("sid"), 0);
    }

    public void processRequest(TariffRequest request){
        String action = (String) request.getRequestParam("action");
        Integer sid = (Integer) request.getRequestParam("sid");
        // A request without sid, or with another sid, is ignored for every action.
        if(sid == null || sid != this.sid){
            return;
        }
        
        if(action != null && action.equals("reset")){
        	String existMode =(String) request.getResponseParam("calc_mode");
            // The first matching node to reach reset sets the mode. Later ones skip even their
            // children.
            if(existMode == null){
                // A node without children writes no mode or type.
                if(_childs != null && _childs.size() > 0){
                	request.setResponseParam("calc_mode", mode);
                    request.setResponseParam("calc_type", type);
                    processForChilds(request);
                    
                    if(debug)
                        request.addHistoryMsg("service_ok");
                }
            }
        }else{
            // Every action other than reset passes through to the children until the request is
            // accepted.
            if(!request.wasAccepted()){
                processForChilds(request);
            }
        }
    }
}
