// Stand-in for the host platform's operation service, for the operations the code runs:
// "save", "submit" and "confirmchange" check must-input fields and save the objects that pass;
// "savenovalidate" saves without the check; "delete" and "donothing_delete" remove the rows.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import standin.data.Store;
import standin.data.Values;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operation, String entity, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        result.setBillCount(objects.length);
        ValidateResult errors = new ValidateResult();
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
                    Store.get().save(object);
                    result.getSuccessPkIds().add(object.getPkValue());
                }
                break;
            case "delete":
            case "donothing_delete":
                List<Object> ids = new ArrayList<>();
                for (DynamicObject object : objects) {
                    ids.add(object.getPkValue());
                }
                Store.get().delete(entity, ids);
                result.getSuccessPkIds().addAll(ids);
                break;
            default:
                throw new UnsupportedOperationException("The stand-in runs no operation " + operation);
        }
        if (!errors.getAllErrorInfo().isEmpty()) {
            result.getValidateResult().addValidateError(operation, errors);
            errors.getAllErrorInfo().forEach(error -> result.getValidateResult().getErrorPkIds().add(error.getPkValue()));
        }
        return result;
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
