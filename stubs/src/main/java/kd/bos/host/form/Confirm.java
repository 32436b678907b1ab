// Stand-in of the platform for running this project.
package kd.bos.host.form;

import java.util.Map;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;

/** A confirm a view showed: its message, detail, buttons and the callback that answering it fires. */
public class Confirm {
    public final String message;
    public final String detail;
    public final MessageBoxOptions options;
    public final ConfirmCallBackListener listener;
    public final Map<Integer, String> buttons;
    public final String customValue;

    public Confirm(String message, String detail, MessageBoxOptions options, ConfirmCallBackListener listener,
            Map<Integer, String> buttons, String customValue) {
        this.message = message;
        this.detail = detail;
        this.options = options;
        this.listener = listener;
        this.buttons = buttons;
        this.customValue = customValue;
    }

    public String getCallBackId() {
        return listener == null ? null : listener.getCallBackId();
    }

    @Override
    public String toString() {
        return getCallBackId() + ": " + message;
    }
}
