package org.jalrenor.storage.binstore.ifc.model;

public interface BinaryElementRequest extends BinaryElement {

    /**
     * The answers of the providers this request went through; one map for the whole life of the request.
     */
    BinaryProvidersResponseMap response();
}
