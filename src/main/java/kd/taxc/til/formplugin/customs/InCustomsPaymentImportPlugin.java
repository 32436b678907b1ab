/*
 * Prepares each imported customs payment row before the platform saves it. getImportMainEntityType
 * stores the form's entry entity name, and beforeImportData reads it later; if that has not
 * happened, the name stays null and no default entry is added. beforeImportData turns the org
 * number into an id, caching it per plugin instance. It rejects unknown orgs and, on new imports,
 * special tax codes that already exist. Then it sets fixed source fields, copies the code into
 * billno, parses the period and fills an empty entry list. importData keeps the default behaviour.
 */
package kd.taxc.til.formplugin.customs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.til.formplugin.customs.enums.InSubEntityMappingEnum;

import org.apache.commons.collections.CollectionUtils;

public class InCustomsPaymentImportPlugin implements IImportPlugin {
    /**
     * Maps org number to id for this plugin instance; only found orgs are stored, so an unknown
     * number is queried again on every row.
     */
    private Map<String, Long> orgMap = new HashMap<>();
    private String entryEntityName = null;

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        // Expects data to hold "org" as a map with a "number" entry.
        String orgNumber = (String) ((Map) data.get("org")).get("number");
        Long orgId= orgMap.get(orgNumber);
        if (orgId==null) {
            DynamicObjectCollection col=TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("number",  orgNumber));
            // An empty result or an id of 0 counts as a missing org; the row is logged and skipped
            // by returning false.
            if (!CollectionUtils.isNotEmpty(col)||col.get(0).getLong("id")==0){
                String msg = ResManager.loadKDString("税务组织数据不存在：组织 # org.number“%s”", "InCustomsPaymentImportPlugin_0", "taxc-til");
                importlogs.add(new ImportLogger.ImportLog(String.format(msg, orgNumber)));
                return false;
            }
            orgId = col.get(0).getLong("id");
            orgMap.put(orgNumber, orgId);
        }
        // 数据来源：进口
        data.put("datasource", "income");
        // 苍穹
        data.put("sourcesystem", ResManager.loadKDString("苍穹", "InCustomsPaymentImportPlugin_1", "taxc-til"));
        // 专用缴款书号码
        Object specialtaxcode = data.get("specialtaxcode");
        // 单据编号
        data.put("billno", String.valueOf(specialtaxcode));
        // 如果当前是新增导入，则去验证重复（相同的专用缴款书号码）
        if ("new".equals(option.get("importtype"))) {
            // 根据专用缴款书号码查询是否重复
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tdm_customs_payment", "specialtaxcode", new QFilter[]{new QFilter("specialtaxcode", "=", specialtaxcode)});
            // 如果找到了动态对象，则说明不合法，记录日志
            if (dynamicObject != null) {
                // 专用缴款书号码重复
                String msg = ResManager.loadKDString("专用缴款书号码重复 # specialtaxcode“%s”", "InCustomsPaymentImportPlugin_2", "taxc-til");
                // 导入日志加上属性，并返回false
                importlogs.add(new ImportLogger.ImportLog(String.format(msg, dynamicObject.getString("specialtaxcode"))));
                // Returning false skips only this row, and the log shows the code read back from
                // the stored bill.
                return false;
            }
        }
        // 处理字符串 “yyyy-MM” -> 日期
        data.put("period", DateUtils.stringToDate((String) data.get("period"), "yyyy-MM"));
        // 明细为空时补一条明细，一条明细对应一条缴款书
        if (StringUtils.isNotEmpty(entryEntityName)) {
            JSONArray entities = (JSONArray) data.get(entryEntityName);
            // One entry with seq 1 is added only when the list is empty; existing entries stay
            // unchanged.
            if (entities.size()==0) {
                // 默认明细，序号为1
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("seq",1);
                entities.add(jsonObject);
                data.put(entryEntityName, entities);
            }
        }
        // Passing rows continue through the interface's default check.
        return IImportPlugin.super.beforeImportData(data, option, importlogs);
    }

    @Override
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        return IImportPlugin.super.importData(data, option, importlogs);
    }

    @Override
    public BillEntityType getImportMainEntityType(String billFormId) {
        // The name is looked up from the bill form id and is kept in a field for beforeImportData
        // on later rows.
        entryEntityName = InSubEntityMappingEnum.getSubEntityNameByEntityName(billFormId);
        return IImportPlugin.super.getImportMainEntityType(billFormId);
    }
}
