// Replacement of the tax module's helpers for running this project.
package kd.taxc.bdtaxr.common.license.plugin.common;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;

/** A bill plug-in behind the licence check, which always refuses: the message shows and no operation runs. */
public abstract class AbstractLicenseCheckBillPlugin extends AbstractBillPlugIn {
    private static final String APP = "tcvat";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        LicenseCheckServiceHelper.refuse(getView(), APP);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        args.setCancel(LicenseCheckServiceHelper.refuse(getView(), APP));
    }
}
