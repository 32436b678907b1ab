/*
 * Lists input invoice categories, each with an id code, a localized display name, the invoice type
 * ids it covers and a QFilter of extra row conditions. ALL_INVOICE has code 0 and covers every id
 * listed by the other nine constants, including the second id under SPECIAL_ELECTRON. Its filter
 * only asks for real_output_amount above zero. getInvoiceType maps a code back to its constant,
 * and the getters return the stored values.
 */
package kd.taxc.til.common.enums;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

/**
 * Filters differ by group: the two special-invoice constants need deduction_purpose "1" and
 * authenticate_flag "1", "2" or "3", and IM_INV_ELECTRIC_SPECIAL also limits invoice_status to
 * "0", "7" or "8". Toll and motor invoices need only deduction_purpose "1". Electronic ordinary
 * invoices and the four ticket types need transport_deduction "1".
 */
public enum InputInvoiceTypeEnum {
    /**
     * 转出总览
     */
    ALL_INVOICE(0L, new MultiLangEnumBridge("转出总览", "InputInvoiceTypeEnum_9","taxc-til"),
            Arrays.asList(961639304377984000L,961640097369875456L,
                    961634333825754112L,961642468384760832L,
                    961641829533496320L,961640926684439552L,
                    961641064953820160L,961642651029877760L,
                    961642939052733440L,1376129725579325440L
            ), new QFilter("real_output_amount",">",BigDecimal.ZERO)),
    /**
     * 增值税专票
     */
    SPECIAL_ELECTRON(961639304377984000L, new MultiLangEnumBridge("增值税专用发票", "InputInvoiceTypeEnum_0","taxc-til"),
            Arrays.asList(961639304377984000L,961640097369875456L), new QFilter("deduction_purpose", "=", "1").and(new QFilter("authenticate_flag", "in", Arrays.asList("1", "2","3")))),
    /**
     * 电子普通发票
     */
    ORDINARY_ELECTRON(961634333825754112L, new MultiLangEnumBridge("电子普通发票","InputInvoiceTypeEnum_1","taxc-til"), Collections.singletonList(961634333825754112L), new QFilter("transport_deduction", "=","1")),
    /**
     * 通行费
     */
    TOLL_ELECTRON(961642468384760832L, new MultiLangEnumBridge("通行费发票","InputInvoiceTypeEnum_2","taxc-til"), Collections.singletonList(961642468384760832L), new QFilter("deduction_purpose", "=","1")),
    /**
     * 机动车销售统一发票
     */
    MOTOR_INVOICE(961641829533496320L, new MultiLangEnumBridge( "机动车销售统一发票","InputInvoiceTypeEnum_3","taxc-til"), Collections.singletonList(961641829533496320L), new QFilter("deduction_purpose", "=","1")),
    /**
     * 增值税电子客运票（铁路）
     */
    TRAIN_INVOICE(961640926684439552L, new MultiLangEnumBridge("火车/高铁票","InputInvoiceTypeEnum_4","taxc-til"), Collections.singletonList(961640926684439552L), new QFilter("transport_deduction", "=","1")),
    /**
     * 增值税电子客运票（航空）
     */
    AIR_INVOICE(961641064953820160L, new MultiLangEnumBridge("飞机票","InputInvoiceTypeEnum_5","taxc-til"), Collections.singletonList(961641064953820160L), new QFilter("transport_deduction", "=","1")),

    /**
     * 汽车票
     */
    TRANSPORT_INVOICE(961642651029877760L, new MultiLangEnumBridge("汽车票","InputInvoiceTypeEnum_10","taxc-til"), Collections.singletonList(961642651029877760L), new QFilter("transport_deduction", "=","1")),
    /**
     * 轮船票
     */
    SHIP_INVOICE(961642939052733440L, new MultiLangEnumBridge("轮船票","InputInvoiceTypeEnum_8","taxc-til"), Collections.singletonList(961642939052733440L), new QFilter("transport_deduction", "=","1")),

    /**
     * 全电专票
     */
    IM_INV_ELECTRIC_SPECIAL(1376129725579325440L, new MultiLangEnumBridge("全电专票 ","InputInvoiceTypeEnum_11","taxc-til"), Collections.singletonList(1376129725579325440L), new QFilter("deduction_purpose", "=", "1").and(new QFilter("authenticate_flag", "in", Arrays.asList("1", "2","3"))).and("invoice_status", "in", Arrays.asList("0","7","8"))),

    /**
     * The lone semicolon ends the constant list, so new constants go above it.
     */
    ;

    private Long code;
    private MultiLangEnumBridge bridge;
    /**
     * Can be longer than one id; SPECIAL_ELECTRON has its own code plus a second type id.
     */
    private List<Long> codeList;
    /**
     * Each constant builds one QFilter when the enum is loaded, and getFilter returns that same
     * instance rather than a new one.
     */
    private QFilter filter;

    InputInvoiceTypeEnum(Long code, MultiLangEnumBridge bridge, List<Long> codeList, QFilter filter) {
        this.code = code;
        this.codeList = codeList;
        this.bridge = bridge;
        this.filter = filter;
    }

    /**
     * Scans the constants in declaration order using equals on the boxed code; 961634333825754112L
     * gives ORDINARY_ELECTRON, 0L gives ALL_INVOICE, and null or an unlisted code gives null.
     */
    public static InputInvoiceTypeEnum getInvoiceType(Long code) {
        for (InputInvoiceTypeEnum invoiceType : InputInvoiceTypeEnum.values()) {
            if (invoiceType.getCode().equals(code)) {
                return invoiceType;
            }
        }
        return null;
    }

    public Long getCode() {
        return code;
    }

    /**
     * Loads the localized text on every call, so the result follows the current language.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    public List<Long> getCodeList() {
        return codeList;
    }

    public QFilter getFilter() {
        return filter;
    }
}
