/*
 * Maps the four voucher operations to their operation keys, and getKeys collects those keys into a
 * set for membership checks.
 */
package kd.taxc.til.formplugin.utils;

import java.util.HashSet;
import java.util.Set;

public enum VoucherOperationEnum {

    GENERATE_VOUCHER("generatevoucher"),// 生成凭证
    DELETE_VOUCHER("deletevoucher"),// 删除凭证
    PREVIEW_VOUCHER("previewvoucher"),//预览凭证
    TRACE_VOUCHER("tracevoucher"); // 联查凭证

    public static Set<String> getKeys() {
        // Capacity 4 matches the four constants; more constants would only make the set grow.
        Set<String> set = new HashSet<>(4);
        for (VoucherOperationEnum voucherOperationEnum : values()) {
            set.add(voucherOperationEnum.getOperationKey());
        }
        return set;
    }

    private String operationKey;

    public String getOperationKey() {
        return operationKey;
    }

    VoucherOperationEnum(String operationKey) {
        this.operationKey = operationKey;
    }
}
