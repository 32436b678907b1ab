// Stand-in of the platform for running this project.
package kd.bos.log.api;

import java.util.Date;

public class AppLogInfo {
    private String bizAppID;
    private String bizObjID;
    private String opName;
    private String opDescription;

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public String getBizObjID() {
        return bizObjID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getOpDescription() {
        return opDescription;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    /**
     * Drops the user id, as the next two setters drop org and time, unlike the platform's
     * AppLogInfo, which keeps them.
     */
    public void setUserID(Long userID) {
    }

    public void setOrgID(Long orgID) {
    }

    public void setOpTime(Date opTime) {
    }

    @Override
    public String toString() {
        return bizAppID + "/" + bizObjID + " " + opName + ": " + opDescription;
    }
}
