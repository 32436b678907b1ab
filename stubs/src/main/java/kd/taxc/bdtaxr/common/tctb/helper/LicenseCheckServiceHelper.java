// Replacement of the tax module's helpers for running this project.
package kd.taxc.bdtaxr.common.tctb.helper;

import kd.bos.form.IFormView;

/**
 * The licence check. The licence server cannot be reached from here, so every check refuses, with a message on
 * the view; nothing lets a caller past it.
 */
public final class LicenseCheckServiceHelper {
    private static final String MESSAGE = "许可校验未通过：无法连接许可服务器，应用“%s”当前不可用。";

    private LicenseCheckServiceHelper() {
    }

    /** True: the check failed. */
    public static boolean check(Object orgId, IFormView view, String appId) {
        return refuse(view, appId);
    }

    public static boolean refuse(IFormView view, String appId) {
        if (view != null) {
            view.showErrorNotification(String.format(MESSAGE, appId));
        }
        return true;
    }
}
