package unnamed;

import java.io.Serializable;

public final class a8 implements Serializable {
    public j2 a;
    public volatile Object b;
    public final Object c;

    public a8(j2 a) {
        this.a = a;
        // THIRD marks "not computed", so any computed value, null included, differs from it.
        this.b = ModelCatalog.THIRD;
        this.c = this;
    }

    // Computes the value on first use; double-checked under the lock so the initializer runs once.
    public final Object a() {
        Object current = this.b;
        if (current != ModelCatalog.THIRD) {
            return current;
        }
        Object value;
        synchronized (this.c) {
            value = this.b;
            if (value == ModelCatalog.THIRD) {
                j2 initializer = this.a;
                value = initializer.a();
                this.b = value;
                // The initializer is dropped after its one run; later calls never read it.
                this.a = null;
            }
        }
        return value;
    }

    @Override
    public final String toString() {
        // Printing never forces the computation.
        return this.b != ModelCatalog.THIRD ? String.valueOf(a()) : "Lazy value not initialized yet.";
    }
}
