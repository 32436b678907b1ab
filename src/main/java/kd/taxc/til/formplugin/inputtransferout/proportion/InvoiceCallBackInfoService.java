package kd.taxc.til.formplugin.inputtransferout.proportion;

/**
 * 转出比例单的回调信息服务
 */
public class InvoiceCallBackInfoService {
}
