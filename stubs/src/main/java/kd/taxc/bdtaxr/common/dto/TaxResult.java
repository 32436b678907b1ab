// Replacement of the tax module's helpers for running this project.
package kd.taxc.bdtaxr.common.dto;

public class TaxResult<T> {
    private final T data;

    private TaxResult(T data) {
        this.data = data;
    }

    public static <T> TaxResult<T> ok(T data) {
        return new TaxResult<>(data);
    }

    public T getData() {
        return data;
    }
}
