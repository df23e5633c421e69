package unnamed;

import java.util.ArrayList;

public final class ServiceConfig {
    public final String id;
    public final String name;
    public final String region;
    public final String api;
    public final String baseUrl;
    public final ArrayList models;
    public final boolean keyOptional;
    public final boolean custom;
    public final boolean local;
    public final ArrayList priced;

    public ServiceConfig(String str, String str2, String str3, String str4, String str5, ArrayList arrayList, boolean z, boolean z2, boolean z3, ArrayList arrayList2) {
        this.id = str;
        this.name = str2;
        this.region = str3;
        this.api = str4;
        this.baseUrl = str5;
        this.models = arrayList;
        this.keyOptional = z;
        this.custom = z2;
        this.local = z3;
        this.priced = arrayList2;

    }

    /**
     * Custom services return api; all others return id.
     */
    public final String keyName() {
        if (custom) {
            return api;
        }
        return id;
    }

    /**
     * Finds the first model whose id matches. Its name is used, or its id when the name is empty.
     * With no match, str is returned unchanged.
     */
    public final String getModelLabel(String str) {
        ArrayList models = this.models;
        ModelInfo m = null;
        int i2 = 0;
        while (true) {
            if (i2 >= models.size()) {
                break;
            }
            Object obj = models.get(i2);
            i2++;
            if (((ModelInfo) obj).id.equals(str)) {
                m = (ModelInfo) obj;
                break;
            }
        }
        if (m != null) {
            return m.name.length() == 0 ? m.id : m.name;
        }
        return str;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof ServiceConfig) {
                ServiceConfig service = (ServiceConfig) obj;
                // All ten fields take part. models and priced compare element by element, and only
                // api is compared null-safely.
                if (!id.equals(service.id) || !name.equals(service.name) || !region.equals(service.region) || !CompanionUtils.equalsNullSafe(api, service.api) || !baseUrl.equals(service.baseUrl) || !models.equals(service.models) || keyOptional != service.keyOptional || custom != service.custom || local != service.local || !priced.equals(service.priced)) {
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
        // Standard 31-multiplier hash over the same ten fields, in the same order as equals.
        int hashCode = ((((((((((((((((id.hashCode() * 31) + name.hashCode()) * 31) + region.hashCode()) * 31) + (api == null ? 0 : api.hashCode())) * 31) + baseUrl.hashCode()) * 31) + models.hashCode()) * 31) + Boolean.hashCode(keyOptional)) * 31) + Boolean.hashCode(custom)) * 31) + Boolean.hashCode(local)) * 31;
        return this.priced.hashCode() + hashCode;
    }

    @Override
    public final String toString() {
        return "Service(id=" + id + ", name=" + name + ", region=" + region + ", api=" + api + ", baseUrl=" + baseUrl + ", models=" + models + ", keyOptional=" + keyOptional + ", custom=" + custom + ", local=" + local + ", priced=" + priced + ")";
    }
}
