// Stand-in of the platform for running this project.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel, AbortRetryIgnore, RetryCancel
}
