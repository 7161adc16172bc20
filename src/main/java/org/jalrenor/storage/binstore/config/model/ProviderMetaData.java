/*
 * Models one provider's configuration as a mutable tree. Each node keeps its params and properties
 * in insertion-ordered sets and links to one provider below it, a list of sub providers and a
 * dynamic template. The add and lookup methods rely on Param and Property being equal by name
 * only.
 */
package org.jalrenor.storage.binstore.config.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * The configuration of one provider: its id, type, params and properties, the provider below it, its sub
 * providers and the template of the providers it creates at run time.
 */
@Getter
@Setter
public class ProviderMetaData {
    private String id;
    private String type;
    private Set<Param> params = new LinkedHashSet<>();
    private Set<Property> properties = new LinkedHashSet<>();
    private ProviderMetaData providerMetaData;
    private List<ProviderMetaData> subProviderMetaData = new ArrayList<>();
    private ProviderMetaData dynamicProviderMetaData;

    public ProviderMetaData(String id, String type) {
        this.id = id;
        this.type = type;
    }

    /**
     * Deep copy: every nested metadata node is rebuilt recursively, while the Param and Property
     * objects are shared, which they can be since both have only final fields and no setters.
     */
    public ProviderMetaData(ProviderMetaData template) {
        this(template.id, template.type);
        params.addAll(template.params);
        properties.addAll(template.properties);
        providerMetaData = template.providerMetaData == null ? null : new ProviderMetaData(template.providerMetaData);
        template.subProviderMetaData.forEach(sub -> subProviderMetaData.add(new ProviderMetaData(sub)));
        dynamicProviderMetaData = template.dynamicProviderMetaData == null ? null :
                new ProviderMetaData(template.dynamicProviderMetaData);
    }

    /**
     * Sets the param, replacing a param of the same name.
     */
    public void addParam(Param param) {
        // Removing first is needed because Set.add keeps the element already present when an equal
        // one with the same name exists, so the old value would survive; re-adding also moves the
        // param to the end of the iteration order.
        params.remove(param);
        params.add(param);
    }

    public void addProperty(Property property) {
        properties.remove(property);
        properties.add(property);
    }

    public String getParamValue(String name) {
        return params.stream().filter(param -> param.getName().equals(name)).map(Param::getValue).findFirst()
                .orElse(null);
    }

    public String getPropertyValue(String name) {
        return properties.stream().filter(property -> property.getName().equals(name)).map(Property::getValue)
                .findFirst().orElse(null);
    }

    @Override
    public String toString() {
        return "ProviderMetaData{id=" + id + ", type=" + type + ", params=" + params + "}";
    }
}
