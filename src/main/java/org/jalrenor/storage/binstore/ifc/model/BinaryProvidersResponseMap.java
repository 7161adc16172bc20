/*
 * Collects, for one request, a state and a checksum snapshot per provider id in insertion-ordered
 * synchronized maps. exists() decides from the states and getHeaders() merges the snapshots'
 * headers, while the checksum getters and addHeader delegate to the wrapped request. Readers get
 * copies taken under the map's lock, so iterating them does not clash with concurrent addResponse
 * calls.
 */
package org.jalrenor.storage.binstore.ifc.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jalrenor.storage.binstore.common.BinaryElementImpl;

/**
 * What each provider of a chain answered for one request: its state and the headers it added, by provider id.
 */
public class BinaryProvidersResponseMap implements BinaryElement {
    private final BinaryElement request;
    private final Map<String, BinaryElementState> states = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, BinaryElementImpl> responses = Collections.synchronizedMap(new LinkedHashMap<>());

    public BinaryProvidersResponseMap(BinaryElement request) {
        this.request = request;
    }

    /**
     * A repeated provider id replaces its earlier state and snapshot but keeps its first position,
     * since re-inserting a key does not change a LinkedHashMap's order.
     */
    public void addResponse(String providerId, BinaryElementState state, BinaryElementRequest request) {
        states.put(providerId, state);
        responses.put(providerId, new BinaryElementImpl(request.getSha1(), request.getSha2(), request.getMd5(),
                request.getLength()));
    }

    public BinaryElementImpl fromProvider(String providerId) {
        return responses.get(providerId);
    }

    public Map<String, BinaryElementState> getStates() {
        synchronized (states) {
            return new LinkedHashMap<>(states);
        }
    }

    /**
     * A binary exists when some provider has it and none is about to delete it.
     */
    @Override
    public boolean exists() {
        Map<String, BinaryElementState> current = getStates();
        // Example: states {a=PRESENT, b=NOT_PRESENT} give true; adding c=DELETING makes it false;
        // an empty map gives false.
        return current.containsValue(BinaryElementState.PRESENT) && !current.containsValue(BinaryElementState.DELETING);
    }

    @Override
    public String getSha1() {
        return request.getSha1();
    }

    @Override
    public String getSha2() {
        return request.getSha2();
    }

    @Override
    public String getMd5() {
        return request.getMd5();
    }

    @Override
    public long getLength() {
        return request.getLength();
    }

    /**
     * The headers the providers added to their answers, merged in chain order.
     */
    @Override
    public Map<String, String> getHeaders() {
        // Later providers overwrite earlier ones on the same header name, since putAll runs in
        // insertion order; the lock is held because iterating a view of a synchronized map
        // requires it.
        Map<String, String> headers = new HashMap<>();
        synchronized (responses) {
            responses.values().forEach(response -> headers.putAll(response.getHeaders()));
        }
        return headers;
    }

    @Override
    public void addHeader(BinaryElementHeaders header, String value) {
        request.addHeader(header, value);
    }

    @Override
    public String toString() {
        return "BinaryProvidersResponseMap{sha1=" + getSha1() + ", states=" + getStates() + "}";
    }
}
