package unnamed;

import app.pinky.companion.MemoryActivity;

public final class ActivityClassKey implements Reflective {
    @Override
    public final boolean equals(Object obj) {
        // Every instance is equal to every other and shares MemoryActivity's hash, so any one of
        // them works as the same key.
        return (obj instanceof ActivityClassKey) && MemoryActivity.class.equals(MemoryActivity.class);
    }

    @Override
    public final int hashCode() {
        return MemoryActivity.class.hashCode();
    }

    @Override
    public final String toString() {
        return MemoryActivity.class + " (Kotlin reflection is not available)";
    }
}
