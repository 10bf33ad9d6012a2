// Stand-in for the host platform's operation result: the saved pks and the validation errors.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

/**
 * Gathers saved pks, a bill count and validation errors; isSuccess is not stored but derived, true
 * only when the validation results hold no error info, including when they are null.
 */
public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private ValidateResultCollection validateResult = new ValidateResultCollection();
    private int billCount;
    private String message;

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public boolean isSuccess() {
        return getAllErrorOrValidateInfo().isEmpty();
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(ValidateResultCollection validateResult) {
        this.validateResult = validateResult;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public String getMessage() {
        return message;
    }

    /** Adds the other result's saved pks, validation errors and bill count to this one. */
    public void mergeOperateResult(OperationResult other) {
        if (other == null) {
            return;
        }
        successPkIds.addAll(other.successPkIds);
        billCount += other.billCount;
        if (other.validateResult != null) {
            other.validateResult.getValidateErrors().forEach(error -> validateResult.addValidateError("", error));
            validateResult.getErrorPkIds().addAll(other.validateResult.getErrorPkIds());
        }
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> infos = new ArrayList<>();
        if (validateResult != null) {
            for (ValidateResult result : validateResult.getValidateErrors()) {
                if (result.getAllErrorInfo() != null) {
                    infos.addAll(result.getAllErrorInfo());
                }
            }
        }
        return infos;
    }
}
