/*
 * Blocks deletion of a proportion bill when SbbQueryUtils.existsSbb reports a match for the bill's
 * organisation and transfer-out date. onPreparePropertys asks for transferoutdate to be loaded so
 * that the validator added in onAddValidators can read it. The validator acts only on the "delete"
 * operation key and adds a fatal error for each matching bill, naming the organisation and the
 * month.
 */
package kd.taxc.til.formplugin.inputtransferout.proportion;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.til.formplugin.utils.SbbQueryUtils;

public class TransferOutProportionDeleteOp extends AbstractOperationServicePlugIn  {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds transferoutdate to the fields loaded for the operation because the validator below
        // reads it from each data entity.
        e.getFieldKeys().add("transferoutdate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Other operation keys pass through this validator with no check.
                if("delete".equals(this.getOperateKey())){
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject object =  dataEntity.getDataEntity();
                        // Each bill in a batch is checked on its own organisation id and date, so
                        // one blocked bill does not mark the others.
                        boolean exists = SbbQueryUtils.existsSbb(((DynamicObject)object.get("org")).getLong("id"), object.getDate("transferoutdate"));
                        if(exists){
                            // The period shown is the year and month of the transfer-out date.
                            this.addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("组织【%1$s】，所属税期【%2$s】对应的申报表非暂存状态，不可删除。", "TransferOutProportionDeleteOp_0", "taxc-til",
                                            new Object[0]), 
                                            ((DynamicObject)object.get("org")).getString("name"), 
                                            DateUtils.formatMonth(object.getDate("transferoutdate"))));
                        }
                    }    
                    
                }
            }
            
        });

    }


    
}
