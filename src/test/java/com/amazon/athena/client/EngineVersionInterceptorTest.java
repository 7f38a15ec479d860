/*
 * Checks that EngineVersionInterceptor writes the given engine version into the JSON body of
 * StartQueryExecution requests and leaves other Athena calls without it. A synchronous Athena
 * client is built over an HTTP client that records the body of each request and answers 200 with a
 * fixed query execution id, so no network call is made. Each assertion parses the recorded body
 * with the SDK's JSON parser.
 */
package com.amazon.athena.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.http.AbortableInputStream;
import software.amazon.awssdk.http.ExecutableHttpRequest;
import software.amazon.awssdk.http.HttpExecuteRequest;
import software.amazon.awssdk.http.HttpExecuteResponse;
import software.amazon.awssdk.http.SdkHttpClient;
import software.amazon.awssdk.http.SdkHttpResponse;
import software.amazon.awssdk.protocols.jsoncore.JsonNode;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.athena.AthenaClient;
import software.amazon.awssdk.utils.IoUtils;

class EngineVersionInterceptorTest {

    /**
     * Keeps the body of the last request and answers with a query execution id.
     */
    private static class RecordingHttpClient implements SdkHttpClient {
        /**
         * Overwritten by each request, so every check sees only the latest call.
         */
        String body;

        @Override
        public ExecutableHttpRequest prepareRequest(HttpExecuteRequest request) {
            try {
                // Read when the request reaches the HTTP client, so the body is the one the SDK
                // sends after its interceptors have run.
                body = IoUtils.toUtf8String(request.contentStreamProvider().get().newStream());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Every call gets the same answer, which is enough since only the requests are
            // checked.
            return new ExecutableHttpRequest() {
                @Override
                public HttpExecuteResponse call() {
                    return HttpExecuteResponse.builder()
                        .response(SdkHttpResponse.builder().statusCode(200).build())
                        .responseBody(AbortableInputStream.create(
                            new ByteArrayInputStream("{\"QueryExecutionId\":\"q\"}".getBytes(StandardCharsets.UTF_8))))
                        .build();
                }

                @Override
                public void abort() {
                }
            };
        }

        @Override
        public void close() {
        }
    }

    @Test
    void startQueryExecutionGainsTheEngineVersionAndOtherCallsStayAsTheyAre() {
        RecordingHttpClient http = new RecordingHttpClient();
        try (AthenaClient athena = AthenaClient.builder()
                .region(Region.US_EAST_1)
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("id", "secret")))
                .httpClient(http)
                .overrideConfiguration(configuration -> configuration
                    .addExecutionInterceptor(new EngineVersionInterceptor("Athena \"v3\"")))
                .build()) {
            athena.startQueryExecution(request -> request.queryString("SELECT 1"));
            Map<String, JsonNode> started = JsonNode.parser().parse(http.body).asObject();
            assertEquals("Athena \"v3\"", started.get("EngineVersion").asString());
            // The query string stays as given, so the interceptor adds a field without dropping
            // others.
            assertEquals("SELECT 1", started.get("QueryString").asString());

            // This call replaces the recorded body, so the null check below concerns
            // GetQueryExecution alone.
            athena.getQueryExecution(request -> request.queryExecutionId("q"));
            assertNull(JsonNode.parser().parse(http.body).asObject().get("EngineVersion"));
        }
    }
}
