/*
 * Stand-in for S3: serves getObject and headObject of <root>/<bucket>/<key> from the local disk.
 */
package com.amazon.athena.stubs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import software.amazon.awssdk.awscore.exception.AwsErrorDetails;
import software.amazon.awssdk.core.async.AsyncRequestBody;
import software.amazon.awssdk.core.async.AsyncResponseTransformer;
import software.amazon.awssdk.core.async.SdkPublisher;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.S3Exception;

public class LocalS3Client implements S3AsyncClient {

    private final Path root;

    public LocalS3Client(Path root) {
        this.root = root;
    }

    @Override
    public <T> CompletableFuture<T> getObject(GetObjectRequest request,
            AsyncResponseTransformer<GetObjectResponse, T> transformer) {
        Path file = root.resolve(request.bucket()).resolve(request.key());
        if (!Files.isRegularFile(file)) {
            return CompletableFuture.failedFuture(accessDenied());
        }
        CompletableFuture<T> result = transformer.prepare();
        // The response is empty, without the content length or ETag that S3 sends, and any range
        // or version in the request is ignored.
        transformer.onResponse(GetObjectResponse.builder().build());
        transformer.onStream(SdkPublisher.adapt(AsyncRequestBody.fromFile(file)));
        return result;
    }

    @Override
    public CompletableFuture<HeadObjectResponse> headObject(HeadObjectRequest request) {
        if (!Files.isRegularFile(root.resolve(request.bucket()).resolve(request.key()))) {
            return CompletableFuture.failedFuture(accessDenied());
        }
        // Also empty, where S3 returns the object's length and other headers.
        return CompletableFuture.completedFuture(HeadObjectResponse.builder().build());
    }

    /**
     * S3 answers a missing object with 403 AccessDenied when the caller may not list the bucket.
     */
    private static S3Exception accessDenied() {
        return (S3Exception) S3Exception.builder()
            .statusCode(403)
            .message("Access Denied")
            .awsErrorDetails(AwsErrorDetails.builder().errorCode("AccessDenied").serviceName("S3").build())
            .build();
    }

    @Override
    public String serviceName() {
        return SERVICE_NAME;
    }

    @Override
    public void close() {
    }
}
