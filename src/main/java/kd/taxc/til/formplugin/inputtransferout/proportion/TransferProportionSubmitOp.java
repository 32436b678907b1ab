/*
 * Rejects a new proportion bill when a stored til_proportion_bill already has the same
 * organisation, transfer-out date and transfer-out type. The validator runs for every operation
 * this plugin is attached to and checks each bill in the batch separately.
 */
package kd.taxc.til.formplugin.inputtransferout.proportion;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TransferProportionSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    // Only bills whose id is "0" are checked; a stored bill would otherwise find
                    // its own row as a duplicate.
                    if("0".equals(bill.getString("id"))) {
                        // The three conditions are combined with AND and compared for exact
                        // equality. Dates must match exactly, and bills saved through the form
                        // plugin carry the first day of their month, so two such bills for the
                        // same month match.
                        boolean exists=QueryServiceHelper.exists("til_proportion_bill", new QFilter[]{
                                new QFilter("org", "=", bill.getDynamicObject("org").getLong("id")).and(
                                        new QFilter("transferoutdate", "=", bill.getDate("transferoutdate")).and(
                                                new QFilter("transferouttype", "=", bill.getDynamicObject("transferouttype").getLong("id"))
                                        ))});
                        if(exists) {
                            this.addFatalErrorMessage(dataEntity,
                                    ResManager.loadKDString("““税务组织”、“转出税期”、“进项转出类型”” 的组合值重复，请至少修改一项。",
                                            "TransferProportionSubmitOp_0", "taxc-til",
                                            new Object[0]));
                        }
                    }
                }
            }
        });

    }
}
