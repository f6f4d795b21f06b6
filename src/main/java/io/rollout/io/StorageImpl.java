/*
 * Persists the last configuration response as a file entry named "configuration" in the factory's
 * directory. ResponseSerializer is what turns a Response into a map and back for that entry.
 * fillMap and fromMap must agree on the same four keys.
 */
package io.rollout.io;

import io.rollout.internal.MapSerializer;
import io.rollout.networking.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Storage kept in files made by a FileStorageEntryFactory.
 */
public class StorageImpl implements Storage {
    private static final String CONFIGURATION = "configuration";

    private final FileStorageEntryFactory factory;

    public StorageImpl(FileStorageEntryFactory factory) {
        this.factory = factory;
    }

    @Override
    public StorageEntry<Response> getConfigurationStorage() {
        // Each call builds a new entry and serializer, but all of them point at the same file
        // name.
        return factory.createEntry(CONFIGURATION, new ResponseSerializer());
    }

    /**
     * Keeps only java-serializable values in the map: the headers are copied into a HashMap of
     * ArrayLists, or left out when there are none.
     */
    static class ResponseSerializer extends MapSerializer<Response> {
        /**
         * These keys are shared by fillMap and fromMap; renaming one makes responses that are
         * already stored unreadable.
         */
        private static final String STATUS_CODE = "statusCode";
        private static final String BODY = "body";
        private static final String ROXY_MODE = "roxyMode";
        private static final String HEADERS = "headers";

        @Override
        public void fillMap(@Nonnull Response data, @Nonnull Map<String, Object> result) {
            result.put(STATUS_CODE, data.getStatusCode());
            result.put(BODY, data.getBody());
            // roxyMode is stored so a restored response keeps it, since Response.equals compares
            // it against fresh answers.
            result.put(ROXY_MODE, data.isRoxyMode());
            if (data.getHeaders() != null) {
                HashMap<String, ArrayList<String>> headers = new HashMap<>();
                for (Map.Entry<String, List<String>> header : data.getHeaders().entrySet()) {
                    headers.put(header.getKey(), new ArrayList<>(header.getValue()));
                }
                result.put(HEADERS, headers);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public Response fromMap(@Nonnull Map<String, Object> result) {
            // A map stored without headers gives null here, so the rebuilt Response has null
            // headers.
            Map<String, List<String>> headers = (Map<String, List<String>>) result.get(HEADERS);
            // statusCode and roxyMode must be present, because a null in either would fail when
            // unboxed into the constructor's int and boolean.
            return new Response(
                    (Integer) result.get(STATUS_CODE),
                    headers,
                    (byte[]) result.get(BODY),
                    (Boolean) result.get(ROXY_MODE));
        }
    }
}
