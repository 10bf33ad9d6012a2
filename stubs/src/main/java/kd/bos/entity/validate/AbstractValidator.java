// Stand-in for the host platform's operation validator base: the entity it validates.
package kd.bos.entity.validate;

public abstract class AbstractValidator {
    private String entityKey;

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public abstract void validate();
}
