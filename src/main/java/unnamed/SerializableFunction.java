package unnamed;

import app.pinky.companion.MemoryActivity;

import java.io.Serializable;

/**
 * Callback that runs the activity's validation on a string, with value equality built on the
 * declaring owner.
 */
public final class SerializableFunction implements Callback, Serializable {
    public transient SerializableFunction reflectNew;
    public final int kind;
    public final MemoryActivity activity;
    public final boolean computerSide;
    public final int paramCount;

    public SerializableFunction(MemoryActivity memoryActivity, int i) {
        this.kind = i;
        this.activity = memoryActivity;
        this.computerSide = false;
        this.paramCount = 0;
    }

    /**
     * The constructor leaves computerSide false, so this always returns a ClassOwner.
     */
    public final DeclarationOwner reflect() {
        if (this.computerSide) {
            ReflectSupport.factory.getClass();
            return new PackageOwner();
        }
        ReflectSupport.factory.getClass();
        return new ClassOwner();
    }

    @Override
    public final Object handle(Object obj) {
        switch (this.kind) {
            case 0: {
                String text = (String) obj;
                // Both kinds run the same validation.
                return MemoryActivity.validate(this.activity, text);
            }
            default: {
                String text = (String) obj;
                return MemoryActivity.validate(this.activity, text);
            }
        }
    }

    @Override
    public final boolean equals(Object obj) {
        SerializableFunction kFunction = this;
        if (obj != this) {
            if (obj instanceof SerializableFunction) {
                SerializableFunction serializableFunction = (SerializableFunction) obj;
                if (this.paramCount == serializableFunction.paramCount) {
                    if (this.activity != serializableFunction.activity) {
                        return false;
                    }
                    if (reflect().equals(serializableFunction.reflect())) {
                        return true;
                    }
                }
            } else if (obj instanceof SerializableFunction) {
                SerializableFunction kFunction2 = this.reflectNew;
                if (kFunction2 == null) {
                    ReflectSupport.factory.getClass();
                    this.reflectNew = this;
                } else {
                    kFunction = kFunction2;
                }
                return obj.equals(kFunction);
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Depends on the owner alone, so objects equal under equals() share a hash.
        reflect();
        return (reflect().hashCode() * 31 + 94627080) * 31 - 1039761527;
    }

    @Override
    public final String toString() {
        // reflectNew is transient: after deserialization it is null and is set to this here again.
        SerializableFunction kFunction = this.reflectNew;
        if (kFunction == null) {
            ReflectSupport.factory.getClass();
            this.reflectNew = this;
            kFunction = this;
        }
        if (kFunction != this) {
            return kFunction.toString();
        }
        // Since reflectNew only ever holds this, the fixed text is what gets returned.
        return "function check (Kotlin reflection is not available)";
    }
}
