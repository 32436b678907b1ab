// Stand-in of the platform for running this project.
package kd.bos.host.form;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.host.FormDescriptions;
import kd.bos.host.service.Ledger;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Operations on data entities: the operation plug-ins and validators, then the platform's work for standard keys; the
 * voucher keys go to the ledger's stand-in.
 */
public final class Operations {
    private Operations() {
    }

    /** A plug-in instance from its class name. */
    public static Object create(String className) {
        try {
            return Class.forName(className, true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("plug-in " + className, e);
        }
    }

    public static DynamicObject[] load(String entity, Object[] pks) {
        return pks == null || pks.length == 0 ? new DynamicObject[0]
                : BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entity));
    }

    /** The operation plug-ins named in the entity's description: "operations": {key: [class names]}. */
    private static List<AbstractOperationServicePlugIn> plugins(String entity, String opKey) {
        List<AbstractOperationServicePlugIn> list = new ArrayList<>();
        JSONObject d = entity == null ? null : FormDescriptions.form(entity);
        JSONObject ops = d == null ? null : d.getJSONObject("operations");
        JSONArray names = ops == null ? null : ops.getJSONArray(opKey);
        for (int i = 0; names != null && i < names.size(); i++) {
            list.add((AbstractOperationServicePlugIn) create(names.getString(i)));
        }
        return list;
    }

    public static OperationResult execute(String opKey, String entity, DynamicObject[] data, OperateOption option) {
        OperationResult r = new OperationResult();
        List<AbstractOperationServicePlugIn> ops = plugins(entity, opKey);
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        // Only onPreparePropertys and onAddValidators reach the operation plug-ins in this stub.
        // The platform also fires beforeExecuteOperationTransaction, beginOperationTransaction,
        // endOperationTransaction and afterExecuteOperationTransaction, and none of these run
        // here.
        for (AbstractOperationServicePlugIn op : ops) {
            op.setOperationKey(opKey);
            op.onPreparePropertys(prepare);
        }
        ops.forEach(op -> op.onAddValidators(validators));
        ExtendedDataEntity[] ext = new ExtendedDataEntity[data.length];
        for (int i = 0; i < data.length; i++) {
            ext[i] = new ExtendedDataEntity(data[i], i, 0);
        }
        for (AbstractValidator v : validators.getValidators()) {
            v.initialize(opKey, entity, ext);
            v.validate();
            r.getAllErrorOrValidateInfo().addAll(v.getErrors());
        }
        List<String> errors = new ArrayList<>();
        for (IOperateInfo info : r.getAllErrorOrValidateInfo()) {
            if (!"warning".equals(info.getLevel())) {
                errors.add(info.getMessage());
            }
        }
        if (!errors.isEmpty()) {
            r.setSuccess(false);
            r.setMessage(String.join("\n", errors));
            return r;
        }
        if (Ledger.KEYS.contains(opKey)) {
            Ledger.run(opKey, entity, data, option);
        }
        // Here these four keys set billstatus directly, whatever the bill's current status is. On
        // the platform, submit, audit and their reversals first check that the status allows the
        // step.
        String status = "submit".equals(opKey) ? "B" : "audit".equals(opKey) ? "C" : "unsubmit".equals(opKey) ? "A" : "unaudit".equals(opKey) ? "B" : null;
        if (status != null) {
            for (DynamicObject o : data) {
                o.set("billstatus", status);
            }
        }
        if ("delete".equals(opKey)) {
            List<Object> pks = new ArrayList<>();
            for (DynamicObject o : data) {
                pks.add(o.getPkValue());
            }
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entity), pks.toArray());
        } else if ("save".equals(opKey) || status != null) {
            SaveServiceHelper.save(data);
        }
        for (DynamicObject o : data) {
            r.getSuccessPkIds().add(o.getPkValue());
        }
        return r;
    }
}
