package org.jalrenor.type;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementState;

import static java.util.Objects.requireNonNullElseGet;
import static org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders.INVOKE_ARCHIVE_OPERATION;
import static org.jalrenor.type.ArchiveOperationType.INITIATE_RESTORE;
import static org.jalrenor.type.ArchiveOperationType.IS_OBJECT_WARM;
import static org.jalrenor.type.ArtifactStorageType.WARM;

/**
 * Utility class for handling common archive provider logic.
 */
@UtilityClass
public class ArchiveBinaryProviderUtils {

    /**
     * Extracts the cold storage type from the request headers of the given {@link BinaryElement}.
     * <p>
     * This method retrieves the value of the {@link BinaryElementHeaders#STORAGE_TYPE} header from the request headers.
     * If the header is not present, it defaults to {@link ArtifactStorageType#WARM}.
     * </p>
     *
     * @param request The {@link BinaryElement} containing the request headers.
     * @return The cold storage type as an {@link ArtifactStorageType}.If the header is not found, the method returns {@link ArtifactStorageType#WARM}.
     */
    public static ArtifactStorageType getColdStorageType(@Nonnull BinaryElement request) {
        // A missing header defaults to WARM, but a present value that names no constant throws
        // IllegalArgumentException.
        String headerValue = getRequestHeader(request, BinaryElementHeaders.STORAGE_TYPE);
        if (headerValue == null) {
            return WARM;
        }
        // Matches the constant name ignoring case, so "cold" and "COLD" both give COLD.
        return findEnumValueIgnoreCase(ArtifactStorageType.ALL, headerValue);
    }

    /**
     * Retrieves the header value from the request headers of the given {@link BinaryElement}.
     *
     * @param request    The {@link BinaryElement} containing the request headers.
     * @param headerName The {@link BinaryElementHeaders} enum representing the header name.
     * @return The value of the specified header, or {@code null} if the header is not present.
     */
    private static String getRequestHeader(@Nonnull BinaryElement request, @Nonnull BinaryElementHeaders headerName) {
        // Null headers are treated as an empty map, so the result is null rather than an
        // exception.
        return requireNonNullElseGet(request.getHeaders(), Map::<String, String>of).get(headerName.getHeaderName());
    }
    
    /**
     * Determines if the given {@link BinaryElement} request is an initiate restore request.
     *
     * @param request The {@link BinaryElement} to check.
     * @return {@code true} if the request is an initiate restore request else {@code false}.
     */
    public static boolean isRestoreBinaryRequest(@Nonnull BinaryElement request) {
        return isArchiveOperationRequest(request, INITIATE_RESTORE);
    }

    /**
     * Determines if the given {@link BinaryElement} request is an object warmness check request.
     *
     * @param request The {@link BinaryElement} to check.
     * @return {@code true} if the request is an object warmness check request else {@code false}.
     */
    public static boolean isObjectWarmRequest(@Nonnull BinaryElement request) {
        return isArchiveOperationRequest(request, IS_OBJECT_WARM);
    }

    /**
     * Helper method to check for specific archive operation requests
     */
    private static boolean isArchiveOperationRequest(@Nonnull BinaryElement request, @NonNull ArchiveOperationType operationType) {

        // An operation header with an unknown value throws instead of giving false; only a missing
        // header gives false.
        return getArchiveOperationType(request)
                .map(x -> operationType == x)
                .orElse(false);
    }

    /**
     * Attempts to find an enum value of the specified type that matches the provided request, ignoring case.
     *
     * @param enumType     The enum class from which values are to be searched.
     * @param request      The string to match against the enum values, ignoring case.
     * @param <T>          The type of the enum.
     * @return The enum value that matches the request.
     * @throws IllegalArgumentException If no matching enum value is found.
     */
    @Nonnull
    public static <T extends Enum<T>> T findEnumValueIgnoreCase(@Nonnull Class<T> enumType, @Nullable String request) throws IllegalArgumentException {
        // Every constant of the type is a candidate, in declaration order.
        return findEnumValueIgnoreCase(EnumSet.allOf(enumType), request);
    }

    /**
     * Finds an enum value in the provided set of enum values, ignoring case.
     *
     * @param validValues The set of valid enum values.
     * @param request     The string to match against the enum values, ignoring case.
     * @param <T>         The type of the enum.
     * @return The enum value that matches the request.
     * @throws IllegalArgumentException If no matching enum value is found or if the request is {@code null}.
     */
    @Nonnull
    public static <T extends Enum<T>> T findEnumValueIgnoreCase(@Nonnull Set<T> validValues, @Nullable String request) throws IllegalArgumentException {
        if (request == null) {
            // Null gets its own message instead of falling through to ILLEGAL_ENUM_VALUE. The type
            // name comes from the first element of the set, and an empty set reports "UNKNOWN".
            throw new IllegalArgumentException(String.format(ArchiveErrorMessages.ILLEGAL_NULL_ENUM_VALUE, validValues.stream().map(t -> t.getClass().getSimpleName()).findFirst().orElse("UNKNOWN")));
        }
        // Compares toString(), which for the enums here is the constant name. The first match in
        // iteration order wins, which is declaration order for an EnumSet.
        return validValues.stream()
                .filter(t -> StringUtils.equalsIgnoreCase(t.toString(), request))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(String.format(ArchiveErrorMessages.ILLEGAL_ENUM_VALUE,
                        request,
                        validValues.stream()
                                .map(t -> t.getClass().getSimpleName())
                                .findFirst()
                                .orElse("UNKNOWN"))));
    }

    /**
     * Retrieves the archive operation type from the request headers of the given {@link BinaryElement}.
     *
     * @param request The {@link BinaryElement} containing the request headers.
     * @return An {@link Optional} containing the {@link ArchiveOperationType} if the header is present, otherwise {@code Optional.empty()}.
     */
    private static Optional<ArchiveOperationType> getArchiveOperationType(@Nonnull BinaryElement request) {
        // Absence is tested with containsKey, so a key mapped to null is not treated as absent and
        // ends in IllegalArgumentException.
        if (request.getHeaders() == null || !request.getHeaders().containsKey(INVOKE_ARCHIVE_OPERATION.getHeaderName())) {
            return Optional.empty();
        }

        String headerValue = getRequestHeader(request, INVOKE_ARCHIVE_OPERATION);
        ArchiveOperationType operationType = findEnumValueIgnoreCase(ArchiveOperationType.ALL, headerValue);

        return Optional.of(operationType);
    }

    /**
     * Adds a response with specified headers for a given binary element request.
     *
     * @param request       The binary element request containing the response information.
     * @param subProviderId The identifier of the sub-provider.
     * @param state         The state of the binary element.
     * @param headerName    The name of the header.
     * @param headerValue   The value of the header.
     */
    public static void addResponseWithHeader(@Nonnull BinaryElementRequest request,
                                             @Nonnull String subProviderId,
                                             @Nonnull BinaryElementState state,
                                             @Nonnull BinaryElementHeaders headerName,
                                             @Nullable String headerValue) {
        // The sub-provider's response is registered first, and addHeader then reaches it through
        // fromProvider(subProviderId).
        request.response().addResponse(subProviderId, state, request);
        addHeader(request, subProviderId, headerName, headerValue);
    }

    /**
     * Adds a header to the response of the binary element request for the given sub-provider.
     *
     * @param request       The binary element request.
     * @param subProviderId The sub-provider ID.
     * @param headerName    The name of the header.
     * @param headerValue   The value of the header.
     */
    public static void addHeader(@Nonnull BinaryElementRequest request,
                                 @Nonnull String subProviderId,
                                 @Nonnull BinaryElementHeaders headerName,
                                 @Nullable String headerValue) {
        request.response().fromProvider(subProviderId).addHeader(headerName, headerValue);
    }
}
