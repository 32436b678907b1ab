/*
 * Handles the confirm button of a period-selection form. It reads the chosen date, moves it to the
 * first day of its month, and returns it to the parent form only when that month is not earlier
 * than the current tax period the caller passed in. registerListener must attach the click
 * listener for the confirm key before click can react to it.
 */
package kd.taxc.til.formplugin.inputdeduction;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class SssqSelectFormPlugin extends AbstractFormPlugin {
	
	public static final String BTNOK = "btnok"; 

	
	 @Override
     public void registerListener(EventObject e) {
       this.addClickListeners(new String[]{BTNOK});
	 }
	 @Override
	 public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button) source;
            if (btn.getKey().equals(BTNOK)) {
            	 	
            	    HashMap<String, Object> returnData = new HashMap<>();
            	    
                	//税款所属时期
                	Date period = (Date) this.getModel().getValue("period");
                	
                	Date currentPeriod =getCurrentPeriod();
                	Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(period);
                	// Both dates are reduced to the first of their month and before() is strict,
                	// so any date inside the current period's month is accepted. Only earlier
                	// months are rejected, and the form then stays open.
                	if(firstDateOfMonth.before(DateUtils.getFirstDateOfMonth(currentPeriod))) {
                		this.getView().showErrorNotification(ResManager.loadKDString("只能指定当前税期或者未来税期，请重新选择日期。", "SssqSelectFormPlugin_0", "taxc-til", new Object[0]));
                    	return;
                    }
                 	returnData.put("period", firstDateOfMonth);
                 	// The parent receives the first-of-month date under the key "period" before
                 	// close() is called.
                 	this.getView().returnDataToParent(returnData);
            		this.getView().close();
            	
            }
        }
	 }
	 
	 private Date getCurrentPeriod() {
		// The caller must put taxperiod in the show parameters as a yyyy-MM string, for it is
		// parsed with that pattern.
		String taxperiod = (String)this.getView().getFormShowParameter().getCustomParam("taxperiod");
		return DateUtils.stringToDate(taxperiod, "yyyy-MM");
	 }
	 
	
	 

}
