// Stand-in of the platform for running this project.
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class FormOperate {
    private final String operateKey;

    public FormOperate(IFormView view, String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
