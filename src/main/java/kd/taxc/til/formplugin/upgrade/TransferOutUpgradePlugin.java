/*
 * Backs an upgrade form with three buttons. Each button asks for confirmation in click, and
 * confirmCallBack does the work only when the callback id matches and the answer is Yes. The first
 * writes transfer-out details from transfer-out bills onto matching invoice records. The second
 * fills a missing invoice id and type on transfer-out bills from the invoice table, and the third
 * fills a missing tax authority on declaration records from the tax main records of their org.
 * Each branch hands its loaded objects to a PartitionSaveTask on the shared thread pool and writes
 * a text report into textareafield.
 */
package kd.taxc.til.formplugin.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.PartitionSaveTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * @Description 转出升级
 **/
public class TransferOutUpgradePlugin extends AbstractFormPlugin {
    private static final String UPGRADEBTN = "upgradebtn";
    private static final String UPGRADEBTN2 = "upgradebtn2";
    private static final String TAXOFFICE = "taxoffice";
    /**
     * Maps an invoice type id, held as a string, to the table whose rows carry that invoice's
     * serial number; types not listed here are skipped by the first upgrade.
     */
    private static final Map<String, String> INVOICE_TYPE_MAP = new HashMap<>();

    static {
        INVOICE_TYPE_MAP.put("961639304377984000", "rim_inv_special");
        INVOICE_TYPE_MAP.put("961640097369875456", "rim_inv_special");
        INVOICE_TYPE_MAP.put("961634333825754112", "rim_inv_ordinary");
        INVOICE_TYPE_MAP.put("961642468384760832", "rim_inv_toll");
        INVOICE_TYPE_MAP.put("961641064953820160", "rim_inv_air");
        INVOICE_TYPE_MAP.put("961640926684439552", "rim_inv_train");
        INVOICE_TYPE_MAP.put("961642651029877760", "rim_inv_transport");
    }

    @Override
    public void registerListener(EventObject e) {
        // All three keys are registered as click sources, and click casts each source to Button.
        addClickListeners(UPGRADEBTN);
        addClickListeners(UPGRADEBTN2);
        addClickListeners(TAXOFFICE);
    }

    @Override
    public void click(EventObject evt) {
        Button source = (Button) evt.getSource();
        if (source.getKey().equals(UPGRADEBTN)) {
            // The button key doubles as the callback id, which is how confirmCallBack tells the
            // three actions apart.
            this.getView().showConfirm(ResManager.loadKDString("是否确认升级除手工登记以外的其他数据?", "TransferOutUpgradePlugin_0", "taxc-til", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(source.getKey(), this));
        }
        if (source.getKey().equals(UPGRADEBTN2)) {
            this.getView().showConfirm(ResManager.loadKDString("是否确认修复除手工登记以外的发票类型为空的数据?", "TransferOutUpgradePlugin_1", "taxc-til", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(source.getKey(), this));
        }
        if (source.getKey().equals(TAXOFFICE)) {
            this.getView().showConfirm(ResManager.loadKDString("是否确认升级申报表税务主管机关?", "TransferOutUpgradePlugin_2", "taxc-til", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(source.getKey(), this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {

        // Work runs only when the result is Yes. Any other result leaves the data untouched.
        if (event.getCallBackId().equals(UPGRADEBTN) && MessageBoxResult.Yes == event.getResult()) {
            //查询转出单据的发票信息
            if (Objects.equals(UPGRADEBTN, event.getCallBackId())) {


                // Bills with data source 2 are left out, and each entry row becomes its own result
                // row, so a bill with two entries appears twice under the same code and number.
                DynamicObjectCollection transferOutCollection = QueryServiceHelper.query("til_in_transfer_out_bill", "invoicetype,invoiceid,invoicecode,invoiceno,entryentity.type as type, entryentity.amount as amount, transferdate", new QFilter[]{new QFilter("datasource", "!=", "2"), new QFilter("invoicetype", "is not null", null)});
                // Rows are keyed by invoice code followed directly by invoice number, so code 1100
                // and number 0042 give the key 11000042; this key is matched later against each
                // invoice's own code and number.
                Map<String, List<DynamicObject>> codeAndNoCollect = transferOutCollection.stream().collect(Collectors.groupingBy((t) -> t.getString("invoicecode") + t.getString("invoiceno")));


                // Grouping by type lets each invoice table be queried once with all of its ids.
                Map<String, List<DynamicObject>> invoiceTypeMap = transferOutCollection.stream().collect(Collectors.groupingBy((t) -> t.getString("invoicetype")));


                List<String> serialNos = new ArrayList<>();
                for (Map.Entry<String, List<DynamicObject>> stringListEntry : invoiceTypeMap.entrySet()) {
                    List<Long> invoiceIds = stringListEntry.getValue().stream().map(i -> i.getLong("invoiceid")).collect(Collectors.toList());
                    // Types missing from the map have no table to query and contribute no serial
                    // numbers.
                    if (invoiceIds.size() == 0 || !INVOICE_TYPE_MAP.containsKey(stringListEntry.getKey())) {
                        continue;
                    }
                    DynamicObjectCollection invoiceDetailCollection = QueryServiceHelper.query(INVOICE_TYPE_MAP.get(stringListEntry.getKey()), "serial_no", new QFilter[]{new QFilter("id", "in", invoiceIds)});
                    serialNos.addAll(invoiceDetailCollection.stream().map(i -> i.getString("serial_no")).collect(Collectors.toList()));
                }

                // Only invoices with no real transfer date are loaded, so invoices that already
                // carry one are never overwritten, even when the upgrade runs again.
                DynamicObject[] invoiceBills = BusinessDataServiceHelper.load("rim_invoice", "id,invoice_code,invoice_no,output_signtype,output_type,real_output_amount,real_transferdate", new QFilter[]{new QFilter("serial_no", "in", serialNos), new QFilter("real_transferdate", "is null", null)});
                StringBuilder buffer = new StringBuilder();
                for (DynamicObject object : invoiceBills) {
                    // When a code and number have several transfer-out rows, only the first row's
                    // type, amount and date are reported and written.
                    List<DynamicObject> dynamicObjectList = codeAndNoCollect.get(object.getString("invoice_code") + object.getString("invoice_no"));
                    if (null == dynamicObjectList || dynamicObjectList.size() == 0) {
                        continue;
                    }
                    buffer.append(object.getString("invoice_code")).append('-').append(object.getString("invoice_no")).append(ResManager.loadKDString(" 转出类型","TransferOutUpgradePlugin_3", "taxc-til", new Object[0])).append(':').append(dynamicObjectList.get(0).getString("type")).append(ResManager.loadKDString(" 实际转出税额","TransferOutUpgradePlugin_4", "taxc-til", new Object[0])).append(':').append(dynamicObjectList.get(0).getBigDecimal("amount")).append(ResManager.loadKDString(" 实际转出税期","TransferOutUpgradePlugin_5", "taxc-til", new Object[0])).append(':').append(dynamicObjectList.get(0).getDate("transferdate")).append("\n\n");
                    // 回写发票的转出信息
                    object.set("output_signtype", "1");
                    object.set("output_type", dynamicObjectList.get(0).getString("type"));
                    object.set("real_output_amount", dynamicObjectList.get(0).getBigDecimal("amount"));
                    // The transfer date is formatted to its month and parsed back with the yyyy-MM
                    // pattern, so the stored value keeps only the year and month.
                    object.set("real_transferdate", DateUtils.stringToDate(DateUtils.formatMonth(dynamicObjectList.get(0).getDate("transferdate")), "yyyy-MM"));
                }

                // All loaded invoices are submitted, including those skipped above because no bill
                // matched them.
                ThreadPoolsService.getInstance().submit(new PartitionSaveTask(Arrays.asList(invoiceBills)));

                this.getModel().setValue("textareafield", "");
                this.getModel().setValue("textareafield", buffer.toString());
            }
        }
        if (event.getCallBackId().equals(UPGRADEBTN2) && MessageBoxResult.Yes == event.getResult()) {
            // 查询发票类型或发票id为空的数据
            DynamicObject[] transferOutCollection = BusinessDataServiceHelper.load("til_in_transfer_out_bill", "billno,invoicetype,invoiceid,invoicecode,invoiceno,entryentity.type as type, entryentity.amount as amount, transferdate", new QFilter[]{new QFilter("datasource", "!=", "2"), new QFilter("invoicetype", "=", 0L).or(new QFilter("invoiceid", "=", 0L))});
            // With no such bills nothing is saved and textareafield keeps its earlier text.
            if (transferOutCollection.length > 0) {
                StringBuilder buffer = new StringBuilder();

                List<String> invoiceCode = new ArrayList<>(transferOutCollection.length);
                List<String> invoiceNo = new ArrayList<>(transferOutCollection.length);
                for (DynamicObject object : transferOutCollection) {
                    invoiceCode.add(object.getString("invoicecode"));
                    invoiceNo.add(object.getString("invoiceno"));
                }
                // Codes and numbers are filtered as two separate lists, so the query can return
                // invoices whose code comes from one bill and whose number comes from another; the
                // code-plus-number key built next keeps only exact pairs.
                DynamicObjectCollection invoices = QueryServiceHelper.query("rim_invoice", "id,invoice_type,invoice_code,invoice_no", new QFilter[]{new QFilter("invoice_code", "in", invoiceCode).and(new QFilter("invoice_no", "in", invoiceNo))});
                Map<String, List<DynamicObject>> codeAndNoCollect = invoices.stream().collect(Collectors.groupingBy((t) -> t.getString("invoice_code") + t.getString("invoice_no")));
                for (DynamicObject bill : transferOutCollection) {
                    List<DynamicObject> matchingInvoices = codeAndNoCollect.get(bill.getString("invoicecode") + bill.getString("invoiceno"));
                    // A bill with no exact match keeps its zero values and is left out of the
                    // report.
                    if (null == matchingInvoices || matchingInvoices.size() <= 0) {
                        continue;
                    }
                    buffer.append(bill.getString("billno")).append('-').append(bill.getString("invoicecode")).append('-').append(bill.getString("invoiceno")).append("\n\n");

                    // When several invoices share a code and number, the first one returned
                    // supplies the id and type.
                    bill.set("invoiceid", matchingInvoices.get(0).getLong("id"));
                    bill.set("invoicetype", matchingInvoices.get(0).getLong("invoice_type"));
                }
                ThreadPoolsService.getInstance().submit(new PartitionSaveTask(Arrays.asList(transferOutCollection)));

                this.getModel().setValue("textareafield", "");
                this.getModel().setValue("textareafield", buffer.toString());
            }
        }

        if (event.getCallBackId().equals(TAXOFFICE) && MessageBoxResult.Yes == event.getResult()) {
            // 查询税务主管机关为空的申报数据

            QFilter taxauthorityFilter = new QFilter("taxauthority", "=", 0L).and("type", "in", Arrays.asList("draft_zzsxgmnsr", "draft_zzsybnsr", "draft_zzsybnsr_ybhz", "fjsf", "qysds_hdzs_nb", "qysdsjb", "qysdsnb", "qysdsnb_dg", "zzsaccount", "zzsaccountmonth", "zzsxgmnsr", "zzsybnsr", "zzsybnsr_ybhz", "zzsyjskb")).and(new QFilter("org", "!=", 0L));
            DynamicObject[] declareMainArray = BusinessDataServiceHelper.load("tcvat_nsrxx", "taxauthority,org,type,skssqq,skssqz", new QFilter[]{taxauthorityFilter});
            if (declareMainArray.length == 0) {
                // Returning here skips the save and leaves textareafield as it was.
                return;
            }
            // Null orgs are filtered out so the IN list only holds real org ids.
            List<Long> orgList = Arrays.stream(declareMainArray).filter(d -> null != d.getDynamicObject("org")).map(d -> d.getDynamicObject("org").getLong("id")).collect(Collectors.toList());
            QFilter orgListFilter = new QFilter("taxorg", "in", orgList);
            DynamicObjectCollection taxMainCollection = QueryServiceHelper.query("tctb_tax_main", "taxoffice,taxorg", new QFilter[]{orgListFilter});
            // Tax main rows are keyed by taxorg as a string so the lookup below can use the org id
            // string; when one org has several rows, the first row's taxoffice wins.
            Map<String, Long> orgToOfficeMap = taxMainCollection.stream().collect(Collectors.toMap(k -> k.getString("taxorg"), v -> v.getLong("taxoffice"), (k1, k2) -> k1));
            StringBuilder buffer = new StringBuilder();

            for (DynamicObject object : declareMainArray) {
                // Records without an org are reported by type and period months and are left
                // unchanged.
                if (null == object.getDynamicObject("org")) {
                    buffer.append(object.getString("type")).append('-')
                            .append(DateUtils.formatMonth(object.getDate("skssqq"))).append('-')
                            .append(DateUtils.formatMonth(object.getDate("skssqz")))
                            .append('-').append("org is null").append("\n\n");
                    continue;
                }
                Long taxauthority = orgToOfficeMap.get(object.getDynamicObject("org").getString("id"));
                // An org with no tax main row is reported by org name, and its records keep tax
                // authority 0.
                if (null == taxauthority) {
                    buffer.append(object.getDynamicObject("org").getString("name")).append('-')
                            .append("taxoffice is null").append("\n\n");
                    continue;
                }
                object.set("taxauthority", taxauthority);
            }
            // The whole array is submitted, unchanged records included.
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(Arrays.asList(declareMainArray)));
            this.getModel().setValue("textareafield", "");
            this.getModel().setValue("textareafield", buffer.toString());
        }
    }
}
