/*
 * Chooses how a finished query's results are fetched and returns that factory's asynchronous
 * result. Engine V3 and every other version take separate paths. On both, results stored in the
 * customer's bucket are streamed from S3 unless CSE_KMS encryption is set, and an S3 AccessDenied
 * error switches to an API-based fallback. Other queries use the GetQueryResultsStream factory on
 * V3. On other versions they use the Arrow stream when off-heap memory is available, or
 * GetQueryResults otherwise.
 */
package com.amazon.athena.client.results;

import com.amazon.athena.jdbc.AthenaEngineVersion;
import com.amazon.athena.logging.AthenaLogger;

import java.util.concurrent.CompletionStage;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import software.amazon.awssdk.awscore.exception.AwsErrorDetails;
import software.amazon.awssdk.services.athena.model.EncryptionOption;
import software.amazon.awssdk.services.athena.model.QueryExecution;
import software.amazon.awssdk.services.s3.model.S3Exception;

public class AutoQueryResultsFactory implements AsyncQueryResultsFactory {
    private static final AthenaLogger logger = AthenaLogger.of(AutoQueryResultsFactory.class);
    /**
     * API names used only in log messages to say which fallback was taken.
     */
    private static final String GET_QUERY_RESULTS = "GetQueryResults";
    private static final String GET_QUERY_RESULTS_STREAM = "GetQueryResultsStream";

    private final AthenaEngineVersion engineVersion;
    /**
     * Queried on each create call rather than cached.
     */
    private final BooleanSupplier arrowSupported;
    private final S3StreamingQueryResultsFactory s3Factory;
    private final GetQueryResultsQueryResultsFactory getQueryResultsFactory;
    private final GetQueryResultsStreamQueryResultsFactory getQueryResultsStreamFactory;
    private final GetQueryResultStreamQueryResultsFactory getQueryResultStreamFactory;

    public AutoQueryResultsFactory(AthenaEngineVersion engineVersion, BooleanSupplier arrowSupported,
            S3StreamingQueryResultsFactory s3Factory, GetQueryResultsQueryResultsFactory getQueryResultsFactory,
            GetQueryResultsStreamQueryResultsFactory getQueryResultsStreamFactory,
            GetQueryResultStreamQueryResultsFactory getQueryResultStreamFactory) {
        this.engineVersion = engineVersion;
        this.arrowSupported = arrowSupported;
        this.s3Factory = s3Factory;
        this.getQueryResultsFactory = getQueryResultsFactory;
        this.getQueryResultsStreamFactory = getQueryResultsStreamFactory;
        this.getQueryResultStreamFactory = getQueryResultStreamFactory;
    }

    @Override
    public CompletionStage<AsyncQueryResults> create(QueryExecution queryMetadata) {
        // Only results stored in the customer's bucket are eligible for direct S3 streaming.
        boolean customerBucket = ResultStorage.of(queryMetadata) == ResultStorage.CUSTOMER_BUCKET;

        // Every engine version other than V3 takes the V4 path.
        if (engineVersion == AthenaEngineVersion.V3) {
            return createV3QueryResults(queryMetadata, customerBucket);
        } else {
            return createV4QueryResults(queryMetadata, customerBucket);
        }
    }

    private CompletionStage<AsyncQueryResults> createV3QueryResults(
            QueryExecution queryMetadata, boolean customerBucket) {
        if (customerBucket) {
            // Customer bucket on V3: S3 streaming, with GetQueryResultsStream as the fallback.
            return createFromS3(queryMetadata, getQueryResultsStreamFactory, GET_QUERY_RESULTS_STREAM);
        } else {
            return getQueryResultsStreamFactory.create(queryMetadata);
        }
    }

    private CompletionStage<AsyncQueryResults> createV4QueryResults(
            QueryExecution queryMetadata, boolean customerBucket) {
        if (customerBucket) {
            // Customer bucket on V4: S3 streaming, with GetQueryResults as the fallback; the Arrow
            // stream is never the fallback here.
            return createFromS3(queryMetadata, getQueryResultsFactory, GET_QUERY_RESULTS);
        } else if (arrowSupported.getAsBoolean()) {
            return getQueryResultStreamFactory.create(queryMetadata);
        } else {
            logger.info("Falling back on {} because Apache Arrow cannot allocate off-heap memory, usually because the "
                    + "JVM flag {} is not set", GET_QUERY_RESULTS,
                    "--add-opens=java.base/java.nio=ALL-UNNAMED");
            return getQueryResultsFactory.create(queryMetadata);
        }
    }

    private CompletionStage<AsyncQueryResults> createFromS3(QueryExecution queryMetadata,
            AsyncQueryResultsFactory fallback, String fallbackName) {
        // Client-side KMS encrypted results are not read from S3 at all; the fallback is used
        // directly.
        if (usesCseKms(queryMetadata)) {
            logger.info("Falling back on {} because the CSE KMS encryption option was used", fallbackName);
            return fallback.create(queryMetadata);
        }

        logger.debug("Streaming query results from S3");
        CompletionStage<AsyncQueryResults> s3Results = s3Factory.create(queryMetadata);
        // handle sees both outcomes. On AccessDenied it returns the fallback's stage; otherwise it
        // returns the original S3 stage, which still carries the same result or other error.
        // thenCompose then flattens the nested stage, so any other failure reaches the caller
        // unchanged.
        return s3Results.handle((results, error) -> {
            if (error != null && isAccessDeniedError(error)) {
                logger.info("Falling back on {} because S3 returned an AccessDenied error", fallbackName);
                return fallback.create(queryMetadata);
            } else {
                return s3Results;
            }
        }).thenCompose(Function.identity());
    }

    private boolean usesCseKms(QueryExecution queryMetadata) {
        // Null-safe walk down the result configuration; a missing level anywhere means no CSE_KMS.
        return queryMetadata.resultConfiguration() != null
                && queryMetadata.resultConfiguration().encryptionConfiguration() != null
                && queryMetadata.resultConfiguration().encryptionConfiguration().encryptionOption() != null
                && queryMetadata.resultConfiguration().encryptionConfiguration().encryptionOption()
                    .equals(EncryptionOption.CSE_KMS);
    }

    /**
     * Walks the cause chain because the S3 error may arrive wrapped. The first S3Exception found
     * decides the answer: its error code is compared ignoring case, and any other code returns
     * false without looking deeper.
     */
    private boolean isAccessDeniedError(Throwable error) {
        Throwable t = error;
        while (t != null) {
            if (t instanceof S3Exception) {
                AwsErrorDetails errorDetails = ((S3Exception) t).awsErrorDetails();
                return errorDetails.errorCode().equalsIgnoreCase("AccessDenied");
            } else {
                t = t.getCause();
            }
        }

        return false;
    }
}
