/*
 * Immutable description of one service entry: id, name, region, api, base URL, model list, pricing
 * list and three flags. keyName returns api for custom entries and id otherwise. getModelLabel
 * maps a model id to a display label. Equality and hashing cover all ten fields.
 */
package unnamed;

import java.util.ArrayList;

public final class ServiceConfig {
    public final String id;
    public final String name;
    public final String region;
    public final String api;
    public final String baseUrl;
    /**
     * Raw list whose items getModelLabel casts to ModelInfo; an element of any other type fails
     * there.
     */
    public final ArrayList models;
    public final boolean keyOptional;
    public final boolean custom;
    public final boolean local;
    public final ArrayList priced;

    public ServiceConfig(String id, String name, String region, String api, String baseUrl, ArrayList models, boolean keyOptional, boolean custom, boolean local, ArrayList priced) {
        this.id = id;
        this.name = name;
        this.region = region;
        this.api = api;
        this.baseUrl = baseUrl;
        this.models = models;
        this.keyOptional = keyOptional;
        this.custom = custom;
        this.local = local;
        this.priced = priced;

    }

    /**
     * Custom entries return api and the others return id; api may be null, as equals and hashCode
     * allow, so a custom entry can return null.
     */
    public final String keyName() {
        if (custom) {
            return api;
        }
        return id;
    }

    /**
     * Finds the first model whose id matches. Its name is used, or its id when the name is empty.
     * With no match, modelId is returned unchanged.
     */
    public final String getModelLabel(String modelId) {
        ArrayList models = this.models;
        ModelInfo match = null;
        int index = 0;
        while (true) {
            // Linear scan in list order; when ids repeat, the first match wins.
            if (index >= models.size()) {
                break;
            }
            Object item = models.get(index);
            index++;
            if (((ModelInfo) item).id.equals(modelId)) {
                match = (ModelInfo) item;
                break;
            }
        }
        if (match != null) {
            // For example, a match with id x and an empty name gives x; an empty list or no match
            // returns modelId itself.
            return match.name.length() == 0 ? match.id : match.name;
        }
        return modelId;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof ServiceConfig) {
                ServiceConfig service = (ServiceConfig) other;
                // api is the only field compared null-safely; every other object field must be
                // non-null.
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
        // 31-multiplier chain in the same field order as equals, with a null api hashing to 0;
        // priced is added last, after the final multiply.
        int hashCode = ((((((((((((((((id.hashCode() * 31) + name.hashCode()) * 31) + region.hashCode()) * 31) + (api == null ? 0 : api.hashCode())) * 31) + baseUrl.hashCode()) * 31) + models.hashCode()) * 31) + Boolean.hashCode(keyOptional)) * 31) + Boolean.hashCode(custom)) * 31) + Boolean.hashCode(local)) * 31;
        return this.priced.hashCode() + hashCode;
    }

    @Override
    public final String toString() {
        return "Service(id=" + id + ", name=" + name + ", region=" + region + ", api=" + api + ", baseUrl=" + baseUrl + ", models=" + models + ", keyOptional=" + keyOptional + ", custom=" + custom + ", local=" + local + ", priced=" + priced + ")";
    }
}
