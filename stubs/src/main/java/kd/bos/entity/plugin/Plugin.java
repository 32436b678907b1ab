// Stand-in of the platform for running this project.
package kd.bos.entity.plugin;

public class Plugin {
    private String className;
    private boolean enabled = true;

    public Plugin(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
