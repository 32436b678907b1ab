// Replacement of the tax module's helpers for running this project.
package kd.taxc.bdtaxr.common.dto;

public class TaxResult<T> {
    private final boolean success;
    private final String message;
    private final T data;

    public TaxResult(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static <T> TaxResult<T> ok(T data) {
        return new TaxResult<>(true, "", data);
    }

    public T getData() {
        return data;
    }
}
