/*
 * Fills in the org field when a new record is created, and keeps the options of the "secendtype"
 * combo in step with the "saletype" field. When "saletype" changes, its new code is looked up in
 * OutSaleTypeEnum. That type's allowed second-level entries become the combo's items, and the
 * first of them is selected. The org id comes from OrgCheckUtil and is also stored in the page
 * cache under "orgid".
 */
package kd.taxc.til.formplugin.out;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.til.formplugin.out.enums.OutSaleTypeEnum;

public class TioSaleFormPlugin extends AbstractFormPlugin {

    private static final String SALE_TYPE = "saletype";
    private static final String SECEND_TYPE = "secendtype";
    private static final String ORG = "org";

    @Override
    public void afterCreateNewData(EventObject e) {
        initOrg();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (SALE_TYPE.equalsIgnoreCase(name)) {
            dealSecondType(e.getChangeSet());
        }
    }

    /**
     * Only the first change entry is read. A null value or an unmatched code makes getEnumByCode
     * throw KDBizException, because no code equals null.
     */
    private void dealSecondType(ChangeData[] changeData) {
        if (changeData != null && changeData.length > 0) {
            String newSaleType = (String) changeData[0].getNewValue();

            OutSaleTypeEnum outSaleTypeEnum = OutSaleTypeEnum.getEnumByCode(newSaleType);

            ComboEdit comboEdit = this.getControl(SECEND_TYPE);

            // Each item shows the second-level name as its label and stores the second-level code
            // as its value, so the model holds codes such as "1".
            List<ComboItem> items = outSaleTypeEnum.getSecondEnumList().stream().map(v -> new ComboItem(new LocaleString(v.getName()), v.getCode()))
                    .collect(Collectors.toList());

            comboEdit.setComboItems(items);

            // Every sale type's list starts with SELF, so index 0 always exists. For example,
            // saletype "3" gives items SELF and OUT, and "1" is set.
            getModel().setValue(SECEND_TYPE, items.get(0).getValue());
        }
    }

    private void initOrg() {
        String orgid = OrgCheckUtil.findTaxOrg(getView(), ORG, this.getPageCache());
        // If no tax org is found, the org field and the page cache are both left untouched.
        if (null != orgid) {
            getModel().setValue(ORG, orgid);
            getPageCache().put("orgid", orgid);
        }
    }
}
