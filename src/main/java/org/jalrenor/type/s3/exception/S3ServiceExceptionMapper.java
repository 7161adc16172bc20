/*
 * Serves as a reflective invocation handler around an S3StorageService. Each call is forwarded to
 * the real service, and any exception it throws is translated. SDK v1 exceptions are checked
 * first, then SDK v2 ones, after unwrapping a CompletionException. Service errors become
 * S3ServiceException with the HTTP status, and the restore-in-progress error code becomes
 * RestoreAlreadyInProgressException. Other SDK errors become S3SdkException. Exceptions of neither
 * SDK are rethrown unchanged.
 */
package org.jalrenor.type.s3.exception;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkBaseException;
import com.amazonaws.services.s3.model.AmazonS3Exception;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CompletionException;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.type.s3.S3StorageService;

import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.core.exception.SdkServiceException;
import software.amazon.awssdk.services.s3.model.S3Exception;

@Slf4j
@AllArgsConstructor
public class S3ServiceExceptionMapper implements InvocationHandler {
    private S3StorageService realService;

    private static final String RESTORE_ALREADY_IN_PROGRESS_ERROR_CODE = "RestoreAlreadyInProgress";

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(realService, args);
        } catch (InvocationTargetException e) {
            // InvocationTargetException only wraps what the target method threw; peeling it off
            // hands callers the real exception instead of the reflection wrapper.
            Throwable peeledException = e.getCause();
            log.debug(peeledException.getMessage());
            log.trace("", peeledException);
            // Each mapper either throws a translated exception or returns, so reaching the throw
            // below means no mapping applied.
            mapSdkV1Exceptions(peeledException);
            mapSdkV2Exceptions(peeledException);
            // If the exception is not mapped to a new exception type, rethrow the original exception.
            throw peeledException;
        }
    }

    // AWS SDK V1
    private void mapSdkV1Exceptions(Throwable peeledException) {
        if (peeledException instanceof SdkBaseException sdkException) {
            if (sdkException instanceof AmazonServiceException se) {
                if (se instanceof AmazonS3Exception as3e
                        && RESTORE_ALREADY_IN_PROGRESS_ERROR_CODE.equals(as3e.getErrorCode())) {
                    throw new RestoreAlreadyInProgressException(as3e);
                }
                throw new S3ServiceException(se.getMessage(), se.getStatusCode(), se);
            } else {
                throw new S3SdkException(sdkException.getMessage(), sdkException);
            }
        }
    }

    // AWS SDK V2
    private void mapSdkV2Exceptions(Throwable peeledException) {
        // Reassigning the local parameter only affects matching here. If the unwrapped cause is
        // not an SDK v2 exception, invoke still rethrows the original CompletionException.
        if (peeledException instanceof CompletionException ce) {
            peeledException = ce.getCause();
        }
        // Not an else if because we may have unwrapped the CompletionException
        if (peeledException instanceof SdkServiceException se) {
            if (se instanceof S3Exception s3e) {
                if (RESTORE_ALREADY_IN_PROGRESS_ERROR_CODE.equals(s3e.awsErrorDetails().errorCode())) {
                    throw new RestoreAlreadyInProgressException(s3e);
                }
                // For S3 errors, the AWS error code is used as the message instead of the full
                // error text.
                throw new S3ServiceException(s3e.awsErrorDetails().errorCode(), se.statusCode(), se);
            }
            throw new S3ServiceException(se.getMessage(), se.statusCode(), se);
        } else if (peeledException instanceof SdkException sdkException) {
            // A client-side SDK exception whose direct cause is a service error still reports that
            // service's HTTP status code.
            if (sdkException.getCause() instanceof SdkServiceException cause) {
                throw new S3ServiceException(sdkException.getMessage(), cause.statusCode(), sdkException);
            }
            throw new S3SdkException(sdkException.getMessage(), sdkException);
        }
    }
}
