// Stand-in of the platform for running this project.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
