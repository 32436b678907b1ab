// Stand-in of the platform for running this project.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.plugin.Plugin;
import kd.bos.host.FormDescriptions;

public class FormShowParameter {
    private String formId;
    private String caption;
    private String appId;
    private String pageId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private Map<String, Object> customParams = new HashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private FormConfig formConfig;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    /**
     * The flag is ignored in this stub, unlike the platform, which keeps it to decide whether the
     * form shows its title.
     */
    public void setShowTitle(boolean showTitle) {
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams == null ? new HashMap<>() : new HashMap<>(customParams);
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    /** The description the form opens from: the form's own id (a list's is its bill form's when it has one). */
    public String getDescriptionId() {
        return formId;
    }

    public FormConfig getFormConfig() {
        if (formConfig == null) {
            formConfig = new FormConfig();
            com.alibaba.fastjson.JSONObject d = FormDescriptions.form(String.valueOf(getDescriptionId()));
            if (d != null && d.getJSONArray("plugins") != null) {
                for (Object name : d.getJSONArray("plugins")) {
                    formConfig.getPlugins().add(new Plugin(String.valueOf(name)));
                }
            }
        }
        return formConfig;
    }
}
