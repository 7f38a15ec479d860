/*
 * Adds an EngineVersion member to the JSON body of each StartQueryExecution request after the SDK
 * has marshalled it, and leaves every other request untouched. The constructor builds the JSON
 * fragment once. modifyHttpRequest then drops the Content-Length header, and modifyHttpContent
 * splices the fragment into the body. Both hooks test the same request type, so the header is
 * removed for exactly the requests whose body length changes.
 */
package com.amazon.athena.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import software.amazon.awssdk.core.interceptor.Context;
import software.amazon.awssdk.core.interceptor.ExecutionAttributes;
import software.amazon.awssdk.core.interceptor.ExecutionInterceptor;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.http.SdkHttpRequest;
import software.amazon.awssdk.protocols.jsoncore.JsonWriter;
import software.amazon.awssdk.services.athena.model.StartQueryExecutionRequest;
import software.amazon.awssdk.utils.IoUtils;

/**
 * Injects the Athena {@code EngineVersion} member into {@code StartQueryExecution} requests.
 *
 * <p>The {@code Content-Length} header of those requests is removed because the body is rewritten.
 */
public final class EngineVersionInterceptor implements ExecutionInterceptor {

    private final String engineVersionMember;

    public EngineVersionInterceptor(String engineVersion) {
        // JsonWriter renders the version as a quoted, escaped JSON string, so a value abc yields
        // the fragment ,"EngineVersion":"abc", whose leading comma lets it follow an existing
        // member.
        try (JsonWriter writer = JsonWriter.create()) {
            writer.writeValue(engineVersion);
            this.engineVersionMember =
                    ",\"EngineVersion\":" + new String(writer.getBytes(), StandardCharsets.UTF_8);
        }
    }

    @Override
    public SdkHttpRequest modifyHttpRequest(Context.ModifyHttpRequest context, ExecutionAttributes executionAttributes) {
        if (!(context.request() instanceof StartQueryExecutionRequest)) {
            return context.httpRequest();
        }

        return context.httpRequest().toBuilder()
                .removeHeader("Content-Length")
                .build();
    }

    @Override
    public Optional<RequestBody> modifyHttpContent(Context.ModifyHttpRequest context, ExecutionAttributes executionAttributes) {
        if (!(context.request() instanceof StartQueryExecutionRequest)) {
            return context.requestBody();
        }

        // Reads the whole marshalled body into memory; Optional.get throws if the request carries
        // no body.
        String marshalled = read(context.requestBody().get());
        // The last closing brace ends the top-level object, so the fragment goes just before it:
        // {"QueryString":"q"} becomes {"QueryString":"q","EngineVersion":"abc"}.
        int end = marshalled.lastIndexOf('}');
        return Optional.of(RequestBody.fromBytes(
                (marshalled.substring(0, end) + engineVersionMember + "}").getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Opens a fresh stream from the body's provider, decodes it as UTF-8 and rethrows any
     * IOException unchecked, since the interceptor hooks declare no checked exceptions.
     */
    private static String read(RequestBody body) {
        try (InputStream in = body.contentStreamProvider().newStream()) {
            return IoUtils.toUtf8String(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
