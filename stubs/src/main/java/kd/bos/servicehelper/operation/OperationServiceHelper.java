// Stand-in for the host platform's operation service, for the operations the code runs:
// "save", "submit" and "confirmchange" check must-input fields and save the objects that pass
// (a new record of a history model as its own current version; "confirmchange" as new current
// versions, BaseDataHisHelper.createDataVersions);
// "savenovalidate" saves without the check; "delete" and "donothing_delete" remove the rows.
// An operation runs in one transaction; at its end, the hooks that the entity's metadata lists
// under "endoperationtransaction" get the operation key and the objects written.
package kd.bos.servicehelper.operation;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import standin.data.Store;
import standin.data.Values;

public class OperationServiceHelper {
    /**
     * This stub ignores option and throws on any operation key outside its switch; beyond the
     * must-input check and the end-of-transaction hooks, it runs none of the validators or
     * operation plug-ins that the platform runs from the entity's metadata.
     */
    public static OperationResult executeOperate(String operation, String entity, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        result.setBillCount(objects.length);
        ValidateResult errors = new ValidateResult();
        List<DynamicObject> written = new ArrayList<>();
        TXHandle tx = TX.required();
        try {
            switch (operation) {
                case "save":
                case "submit":
                case "confirmchange":
                case "savenovalidate":
                    for (DynamicObject object : objects) {
                        String missing = "savenovalidate".equals(operation) ? null : missingField(object);
                        if (missing != null) {
                            errors.getAllErrorInfo().add(new OperateErrorInfo(object.getPkValue(), ErrorLevel.Error, missing));
                            continue;
                        }
                        written.add(object);
                    }
                    if ("confirmchange".equals(operation)) {
                        BaseDataHisHelper.createDataVersions(written, null);
                    } else {
                        written.forEach(OperationServiceHelper::save);
                    }
                    written.forEach(object -> result.getSuccessPkIds().add(object.getPkValue()));
                    break;
                case "delete":
                case "donothing_delete":
                    List<Object> ids = new ArrayList<>();
                    for (DynamicObject object : objects) {
                        ids.add(object.getPkValue());
                        written.add(object);
                    }
                    Store.get().delete(entity, ids);
                    result.getSuccessPkIds().addAll(ids);
                    break;
                default:
                    throw new UnsupportedOperationException("The stand-in runs no operation " + operation);
            }
            endOperationTransaction(entity, new EndOperationTransactionArgs(operation, written.toArray(new DynamicObject[0])));
        } catch (RuntimeException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
        if (!errors.getAllErrorInfo().isEmpty()) {
            result.getValidateResult().addValidateError(operation, errors);
            errors.getAllErrorInfo().forEach(error -> result.getValidateResult().getErrorPkIds().add(error.getPkValue()));
        }
        return result;
    }

    private static void endOperationTransaction(String entity, EndOperationTransactionArgs args) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        for (String hook : type == null ? new ArrayList<String>() : type.getEndOperationTransaction()) {
            try {
                Class.forName(hook.substring(0, hook.lastIndexOf('.')))
                        .getMethod(hook.substring(hook.lastIndexOf('.') + 1), EndOperationTransactionArgs.class).invoke(null, args);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No end-of-transaction hook " + hook, e);
            }
        }
    }

    /** Saves an object; a new record of a history model is its own first, current version. */
    private static void save(DynamicObject object) {
        DynamicObjectType type = object.getDataEntityType();
        if (type.getProperty("boid") != null && type.getProperty("iscurrentversion") != null && object.getLong("boid") == 0L) {
            if (Values.isEmpty(object.getPkValue())) {
                object.set("id", Store.nextId());
            }
            object.set("boid", object.getPkValue());
            object.set("iscurrentversion", Boolean.TRUE);
        }
        Store.get().save(object);
    }

    /** The message for the first must-input field that is empty, or null. */
    private static String missingField(DynamicObject object) {
        for (DynamicProperty property : object.getDataEntityType().propertyMap().values()) {
            if (!property.isMustInput()) {
                continue;
            }
            boolean empty = property instanceof EntryProp ? object.getDynamicObjectCollection(property.getName()).isEmpty()
                    : Values.isEmpty(object.get(property.getName()));
            if (empty) {
                return ResManager.loadKDString("请填写“{0}”。", "OperationServiceHelper_0", "bos-entity",
                        property.getDisplayName().getLocaleValue());
            }
        }
        return null;
    }
}
