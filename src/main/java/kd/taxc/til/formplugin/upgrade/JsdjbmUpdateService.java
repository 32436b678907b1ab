/*
 * Fills in missing document numbers on stored agricultural-product deduction rows. queryHisDataIds
 * selects the ids whose fnumber is empty, a single space or null. updateHisData then generates one
 * number per id and writes the numbers back with batched SQL updates. beforeExecuteSqlWithResult
 * wraps both steps and turns any exception into a failed result whose error info holds the stack
 * trace.
 */
package kd.taxc.til.formplugin.upgrade;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

/**
 * description: 农产品计算抵扣中单据编号历史数据处理
 */
public class JsdjbmUpdateService extends AbstractUpgradeFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(JsdjbmUpdateService.class);

    /**
     * Rows per executeBatch call; for example, 450 ids become batches of 200, 200 and 50.
     */
    private static final int PAGE_SIZE = 200;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        String log = ResManager.loadKDString("增值税：农产品计算抵扣中单据编号历史数据处理成功！","JsdjbmUpdateService_0", "taxc-til", new Object[0]);
        boolean success = true;
        String info = log;
        try {
            LOGGER.info("开始执行农产品计算抵扣的编码字段历史数据修正逻辑===>>>>>>");
            List<Map<String, Object>> ids = queryHisDataIds();
            LOGGER.info("农产品计算抵扣是否需要修数的结果：{}",ids);
            if (CollectionUtils.isNotEmpty(ids)) {
                updateHisData(ids);
            }
        }catch (Exception e){
            success = false;
            // On failure the log carries the inherited currentData and ERROR_INFO, while the error
            // info gets currentData plus the stack trace text.
            log = currentData+ '\n' + ERROR_INFO + '\n';
            info = currentData+ '\n' + getStackTraceMessage(e);
            LOGGER.error(ERROR_INFO, e);
        }
        result.setLog(log);
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    /**
     * 查询是否有历史数据
     */
    private List<Map<String, Object>> queryHisDataIds() {
        //查询编码为空的数据
        String sql = "select fid from t_til_jxdk_ncpjsdk where fnumber in ('',' ') or fnumber is null";
        return DBUtils.query(sql);
    }

    /**
     * 历史数据处理
     * @param ids 需要补充编码的单据id
     */
    private void updateHisData(List<Map<String, Object>> ids) {
        List<Object[]> paramList = new ArrayList<>();
        ids.forEach(row -> {
          Object[] param = new Object[]{
                  DeclareServiceHelper.generateSBBNo("til_jxdk_ncpjsdk_bill", String.valueOf(RequestContext.get().getOrgId())),
                  (Long) row.get("FID")
          };
          paramList.add(param);
        });
        String sql = "update t_til_jxdk_ncpjsdk set fnumber = ? where fid = ? ; ";
        List<List<Object[]>> partition = Lists.partition(paramList, PAGE_SIZE);
        partition.forEach(batch -> {
            int[] ints = DBUtils.executeBatch(sql, batch);
            LOGGER.info("更新成功的条数为:{}", ints.length);
        });
    }


    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }
}
