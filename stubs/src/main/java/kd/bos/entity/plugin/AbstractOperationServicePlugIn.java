// Stand-in of the platform for running this project.
package kd.bos.entity.plugin;

public abstract class AbstractOperationServicePlugIn {
    public void setOperationKey(String operationKey) {
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }
}
