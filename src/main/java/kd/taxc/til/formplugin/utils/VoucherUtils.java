/*
 * Runs voucher operations for selected bills and then shows the resulting vouchers.
 * doVoucherOperation is the entry point: a preview goes through doPreviewVoucher, which either
 * runs the preview operation and opens the preview cached in the gl application cache, or, when
 * vouchers already exist, asks the user through a confirm box whose answer goes to the caller's
 * plugin. Other keys run the operation through OperationServiceHelper, and after generation
 * showVoucherView finds the new vouchers through ai_daptracker records and opens one voucher or a
 * filtered list. traceVoucher opens given voucher ids, choosing edit or view mode by a permission
 * check.
 */
package kd.taxc.til.formplugin.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class VoucherUtils {
    /**
     * The confirm result reaches the plugin passed as callbackObj under this id, so its handler
     * has to check for the same value.
     */
    private static final String VOUCHER_CALLBACK = "voucher_callback";


    /**
     * 执行凭证相关操作
     *
     * @return true:操作执行成功，否则为false
     */
    public static boolean doVoucherOperation(String itemKey, String entitynumber,
                                          Set<Object> billIds, List<Object> pklist, IFormView view,
                                          IFormPlugin callbackObj) {
        // 预览凭证
        if (VoucherOperationEnum.PREVIEW_VOUCHER.getOperationKey().equals(itemKey)) {
            // Preview returns false whether it succeeds or not, so a caller never treats a preview
            // as a completed operation.
            doPreviewVoucher(itemKey, pklist, billIds, entitynumber, view, callbackObj);
            return false;
        }
        // 其他处理
        OperationResult result = OperationServiceHelper.executeOperate(itemKey, entitynumber,
                pklist.toArray(), OperateOption.create());
        // A failed operation shows its result and returns before any voucher view is opened.
        if (!result.isSuccess()) {
            view.showOperationResult(result);
            return false;
        }
        // 生成凭证后，联查凭证
        if (VoucherOperationEnum.GENERATE_VOUCHER.getOperationKey().equals(itemKey)) {
            // billIds, not pklist, drive the tracker lookup, so the source bill ids are what
            // locate the new vouchers.
            showVoucherView(result, billIds, entitynumber, view);
        }
        if (VoucherOperationEnum.DELETE_VOUCHER.getOperationKey().equals(itemKey)) {
            view.showSuccessNotification(ResManager.loadKDString("删除凭证成功。", "VoucherUtils_0", "taxc-til", new Object[0]));
        }
        // Any successful key other than preview returns true, including trace and keys outside the
        // enum.
        return true;
    }


    private static void doPreviewVoucher(String itemKey, List<Object> pklist, Set<Object> billIds, String entitynumber, IFormView view, IFormPlugin callbackObj) {
        // The preview operation only runs when no voucher has been built for these bills yet.
        Set<Long> voucherids = DapVoucherUtil.getBuildVch(billIds, entitynumber);
        if (voucherids == null || voucherids.size() == 0) {
            OperateOption option = OperateOption.create();
            // The page id handed to the operation is the same one showPreVoucher puts into its
            // cache keys.
            option.setVariableValue("previewpageid", view.getPageId());
            OperationResult result = OperationServiceHelper.executeOperate(itemKey, entitynumber,
                    pklist.toArray(), option);
            if (!result.isSuccess()) {
                view.showOperationResult(result);
                return;
            }
            showPreVoucher((view));
            return;
        }
        // With existing vouchers, the user is asked whether to trace them instead of previewing.
        showTipVoucherForm(voucherids, view, callbackObj);
    }

    private static void showTipVoucherForm(Set<Long> voucherids, IFormView view, IFormPlugin callbackObj) {
        //已生成凭证弹框提示回调
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(VOUCHER_CALLBACK, callbackObj);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "VoucherUtils_1", "taxc-til", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "VoucherUtils_2", "taxc-til", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("凭证已生成，是否继续联查凭证?", "VoucherUtils_3", "taxc-til", new Object[0]);
        // The voucher ids are sent as a JSON string in the confirm's custom value, so the callback
        // handler receives them in that form.
        view.showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps, SerializationUtils.toJsonString(voucherids));
    }

    public static void traceVoucher(Set<Long> voucherids, IFormView view) {
        // A null or empty set only shows a tip.
        if (voucherids == null || voucherids.size() == 0) {
            view.showTipNotification(ResManager.loadKDString("单据没有关联的凭证", "VoucherUtils_4", "bos-ext-fi", new Object[0]));
            return;
        }
        // Exactly one voucher opens as a bill page; two or more open as a list filtered to those
        // ids.
        if (voucherids.size() == 1) {
            long voucherId = voucherids.iterator().next();
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setPkId(voucherId);
            showParameter.setFormId("gl_voucher");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // orgId stays 0 if no voucher row is read; if rows are read, the last one's org is
            // kept.
            long orgId = 0;
            try (DataSet ds = QueryServiceHelper.queryDataSet("TraceVoucher_queryvoucher", "gl_voucher", "org", new QFilter[]{new QFilter("id", "=", voucherId)}, null)) {
                for (Row row : ds) {
                    orgId = row.getLong("org");
                }
            }
            // The request user id is parsed as a long; a non-numeric id throws
            // NumberFormatException.
            long userId = Long.parseLong(RequestContext.get().getUserId());
            int permission = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, "83bfebc8000017ac", "gl_voucher", "4715a0df000000ac");
            // A result of 1 opens the voucher for editing; any other value opens it read-only.
            if(permission==1){
                showParameter.setStatus(OperationStatus.EDIT);
            }else{
                showParameter.setStatus(OperationStatus.VIEW);
            }

            view.showForm(showParameter);
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("gl_voucher");
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("id", "in", voucherids));
        showParameter.getListFilterParameter().setQFilters(qFilters);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Filter panels are hidden so the list shows only the given vouchers.
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);


        showParameter.getCustomParams().put("org", "");
        showParameter.getCustomParams().put("booktype", "");
        view.showForm(showParameter);
    }




    private static void showVoucherView(OperationResult opResult, Set<? extends Object> sourceId, String entitynumber, IFormView view) {
        // A null sourceId does nothing, not even a message.
        if (sourceId != null) {
            List<QFilter> filterList = new ArrayList<>();
            filterList.add(new QFilter("sourcebillid", "in", sourceId));
            DapVoucherUtil.addBillTypeFilter(entitynumber, filterList);
            DynamicObject daptrackers[] = BusinessDataServiceHelper.load("ai_daptracker", "voucherid,booktype",
                    filterList.toArray(new QFilter[0]));
            // No tracker rows means no voucher can be shown; the operation's own message replaces
            // the default hint when it is not blank.
            if (daptrackers == null || daptrackers.length == 0) {
                String commonError = ResManager.loadKDString("生成凭证失败,没有合适的凭证模板，请检查模板适用条件等配置，或查看凭证生成报告","VoucherUtils_5","taxc-til",new Object[0]);
                if (StringUtils.isNotBlank(opResult.getMessage())) {
                    commonError = opResult.getMessage();
                }
                view.showTipNotification(commonError);
                return;
            }
            // booktype ends up as the last tracker's book type; with trackers in books 101 then
            // 202, the list opens with 202.
            Long booktype=0L;
            // pks is a set, so trackers pointing at the same voucher collapse: three trackers for
            // one voucher still count as one.
            Set<Object> pks = new HashSet<>(daptrackers.length);



            for (DynamicObject tracker : daptrackers) {
                pks.add(tracker.get("voucherid"));
                booktype= tracker.getLong("booktype.id");
            }
            if (pks.size() == 1) {
                BillShowParameter showParameter = new BillShowParameter();
                // With a single distinct id, the first tracker's voucher id is that id.
                Long voucherID=daptrackers[0].getLong("voucherid");
                // Entry rows are counted directly in the gl database: 10001 rows only shows a
                // notice with the voucher number, while 10000 still opens the form.
                long count = DB.query(DBRoute.of("gl"), "select count(1) as c from t_gl_voucherentry where fid = ? ", new Object[] {voucherID},
                    e -> e.next() ? e.getLong("c") : 0L);
                if(count > 10000){//分录数过多时不打开凭证，仅提示结果
                    String billno=DB.query(DBRoute.of("gl"), "select fnumber as billno from t_gl_voucher where fid = ? ", new Object[] {voucherID},
                            e -> e.next() ? e.getString("billno") : "");

                    view.showTipNotification(String.format(ResManager.loadKDString("生成凭证[%s]成功!","VoucherUtils_6","taxc-til",new Object[0]),billno));
                    return;
                }

                showParameter.setPkId(voucherID);
                showParameter.setFormId("gl_voucher");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.EDIT);
                view.showForm(showParameter);
                // The operation result's own message is suppressed once the voucher view is shown.
                opResult.setShowMessage(false);

                return;
            }
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("gl_voucher");
            List<QFilter> qFilters = new ArrayList<>();
            // Book type is passed only when it is non-zero; the later putIfAbsent keeps it, and
            // otherwise adds an empty value.
            if(booktype!=0L){
                showParameter.getCustomParams().put("booktype", booktype.toString());
            }
            qFilters.add(new QFilter("id", "in", pks));
            showParameter.getListFilterParameter().setQFilters(qFilters);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);

            // The date range comes from the period of one voucher in the set; the set has no
            // order, so which voucher supplies it is not fixed.
            DynamicObject vch = BusinessDataServiceHelper.loadSingle(pks.iterator().next(), "gl_voucher",
                    "id,org,period.id,period.begindate,period.enddate");

            showParameter.getCustomParams().put("org", "");
            showParameter.getCustomParams().putIfAbsent("booktype", "");
            // The range goes out as two yyyy-MM-dd strings, begin date first and end date second.
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            DynamicObject period = vch.getDynamicObject("period");
            showParameter.setCustomParam("bookeddate", new Object[] { sdf.format(period.get("begindate")),
                    sdf.format(period.get("enddate")) });

            view.showForm(showParameter);
            opResult.setShowMessage(false);
        }

    }

    private static void showPreVoucher(IFormView view) {
        IAppCache cache = AppCache.get("gl");
        // Preview data is read from the gl app cache under keys built from this page id.
        String previewVoucher = cache.get("accSys_" + view.getPageId() + "_perviewvoucher", String.class);
        // If nothing was cached, no form opens and no message is shown.
        if (StringUtils.isNotBlank(previewVoucher)) {
            String tempId = cache.get("accSys_" + view.getPageId() + "_tempId", String.class);

            FormShowParameter form = new FormShowParameter();
            form.setFormId("ai_previewvoucher");
            form.setCustomParam("voucher", previewVoucher);
            form.setCustomParam("tempId", tempId);
            form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            form.setStatus(OperationStatus.VIEW);
            view.showForm(form);
        }
        // The preview entry is removed whether or not it was found, so a second call for the same
        // page opens nothing; the tempId entry is left in the cache.
        cache.remove("accSys_" + view.getPageId() + "_perviewvoucher");
    }
}
