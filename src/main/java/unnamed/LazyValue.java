package unnamed;

import java.util.function.Supplier;

/** Computes its value once, on the first getValue, and hands the same value to every thread. */
public final class LazyValue {

    private Supplier<?> initializer;
    private volatile Object value;

    public LazyValue(Supplier<?> initializer) {
        this.initializer = initializer;
    }

    public Object getValue() {
        var result = this.value;
        if (result == null) {
            synchronized (this) {
                result = this.value;
                if (result == null) {
                    result = this.initializer.get();
                    this.value = result;
                    this.initializer = null;
                }
            }
        }
        return result;
    }
}
