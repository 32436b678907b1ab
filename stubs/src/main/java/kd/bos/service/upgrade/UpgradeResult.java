// Stand-in of the platform for running this project.
package kd.bos.service.upgrade;

public class UpgradeResult {
    private boolean success;
    private String log;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    /**
     * Both this setter and setErrorInfo below drop their argument, since this stub has no field or
     * getter for either value.
     */
    public void setEl(String el) {
    }

    public void setErrorInfo(String errorInfo) {
    }
}
