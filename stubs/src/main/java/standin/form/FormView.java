// Stand-in for the host's open form (the view behind IFormView): it keeps the form's data model,
// controls, visibility, shown forms, confirms and notifications in memory, where a try or a test reads them.
package standin.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

public class FormView implements IFormView {
    /** A confirm dialog as it was asked. */
    public record Confirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
    }

    private final AbstractFormDataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<String> tips = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    /** An open form of this entity, with a new empty data object. */
    public FormView(String entityNumber) {
        this.model = new AbstractFormDataModel(entityNumber) {
        };
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    /** Every key of the form is a field editor here. */
    @Override
    public Control getControl(String key) {
        return controls.computeIfAbsent(key, k -> new FieldEdit(k, this));
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    /** True or false once set, null while the form's own setting stands. */
    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener) {
        confirms.add(new Confirm(message, detail, options, confirmType, listener));
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        errors.add(message);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    public List<String> getTips() {
        return tips;
    }

    public List<String> getErrors() {
        return errors;
    }
}
