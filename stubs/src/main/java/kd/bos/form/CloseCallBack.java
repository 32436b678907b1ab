// Stand-in of the platform for running this project.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {
    private final String className;
    private final String actionId;
    private final IFormPlugin plugin;

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
        this.plugin = null;
    }

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.className = plugin.getClass().getName();
        this.actionId = actionId;
        this.plugin = plugin;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }
}
