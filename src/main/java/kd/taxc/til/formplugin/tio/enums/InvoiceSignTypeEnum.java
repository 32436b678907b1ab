package kd.taxc.til.formplugin.tio.enums;

/**
 * 进项转出登记方式. The constant's name is the list operation key and the value stored in the bill's
 * invoicesigntype, so getType() gives the name back to valueOf.
 */
public enum InvoiceSignTypeEnum {
    /**
     * 电子普通发票登记
     */
    einvoicesign("til_transfer_einvoice_sign", "til_transfer_einvoice_detail"),
    /**
     * 专用发票、通行费发票登记
     */
    invoicesign("til_transfer_invoice_sign", "til_transfer_invoice_detail"),
    /**
     * 手工登记
     */
    manualsign("til_transfer_hand_dialog", null);

    private final String signPop;
    private final String detailPop;

    InvoiceSignTypeEnum(String signPop, String detailPop) {
        this.signPop = signPop;
        this.detailPop = detailPop;
    }

    public String getType() {
        return name();
    }

    public String getSignPop() {
        return signPop;
    }

    public String getDetailPop() {
        return detailPop;
    }

    public static boolean exists(String type) {
        for (InvoiceSignTypeEnum value : values()) {
            if (value.name().equals(type)) {
                return true;
            }
        }
        return false;
    }
}
