/*
 * Immutable pair of a model's id and display name. Equality and hashing use both fields, so lists
 * of models, such as ServiceConfig.models, compare by value.
 */
package unnamed;

public final class ModelInfo {
    public final String id;
    public final String name;

    public ModelInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof ModelInfo) {
                ModelInfo model = (ModelInfo) obj;
                // Both fields must be non-null, since equals and hashCode call methods on them
                // directly.
                if (!this.id.equals(model.id) || !this.name.equals(model.name)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The standard 31-multiplier combination over the same two fields that equals compares.
        return (this.id.hashCode() * 31) + this.name.hashCode();
    }

    @Override
    public final String toString() {
        return "Model(id=" + this.id + ", name=" + this.name + ")";
    }
}
