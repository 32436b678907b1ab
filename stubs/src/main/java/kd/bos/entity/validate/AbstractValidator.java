// Stand-in of the platform for running this project.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private final List<OperateInfo> errors = new ArrayList<>();

    /**
     * This stub drops the entity key, which the platform's validator keeps and returns from
     * getEntityKey.
     */
    public void initialize(String operateKey, String entityKey, ExtendedDataEntity[] dataEntities) {
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
    }

    public abstract void validate();

    public String getOperateKey() {
        return operateKey;
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(new OperateInfo(message, "fatal", dataEntity.getBillPkId()));
    }

    public List<OperateInfo> getErrors() {
        return errors;
    }
}
