/*
 * Builds the endpoint URL, the auth headers and the temperature decision for calls to AWS Bedrock,
 * choosing between two wire formats by whether the model id contains "anthropic.". Callers
 * typically get the URL from resolveEndpoint, put the JSON body on an HttpPost, then call
 * authorize. authorize must come after the body is set, because SigV4 signing reads the entity and
 * hashes it into the signature. The region needed for signing is recovered from the endpoint host,
 * falling back to the AWS default region chain. acceptsTemperature is independent and only
 * inspects the model id.
 */
package com.calvitra.llm;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.http.ContentStreamProvider;
import software.amazon.awssdk.http.SdkHttpMethod;
import software.amazon.awssdk.http.SdkHttpRequest;
import software.amazon.awssdk.http.auth.aws.signer.AwsV4FamilyHttpSigner;
import software.amazon.awssdk.http.auth.aws.signer.AwsV4HttpSigner;
import software.amazon.awssdk.http.auth.spi.signer.SignRequest;
import software.amazon.awssdk.http.auth.spi.signer.SignedRequest;
import software.amazon.awssdk.identity.spi.AwsCredentialsIdentity;
import software.amazon.awssdk.regions.providers.DefaultAwsRegionProviderChain;

/**
 * AWS Bedrock integration helpers. Claude models are addressed through the
 * Anthropic Messages path, every other family through the OpenAI Chat
 * Completions path. Requests are authenticated with a Bedrock API key
 * ({@code x-api-key} for Claude, bearer {@code Authorization} otherwise) or,
 * when none is supplied, signed with AWS SigV4 using the default credentials chain.
 */
public final class BedrockSupport {

    /** SigV4 service name for the Bedrock runtime. */
    public static final String SIGNING_NAME = "bedrock";

    /** Path appended for all non-Claude models, which use the Chat Completions wire format. */
    public static final String CHAT_COMPLETIONS_PATH = "/openai/v1/chat/completions";

    /** Path appended for Claude models, which use the native Anthropic Messages wire format. */
    public static final String MESSAGES_PATH = "/anthropic/v1/messages";

    /** Header carrying the Anthropic Messages API version, sent for Claude models. */
    public static final String ANTHROPIC_VERSION_HEADER = "anthropic-version";

    public static final String ANTHROPIC_VERSION = "2023-06-01";

    // Default AWS credentials chain, used when no API key is configured.
    private static final AwsCredentialsProvider DEFAULT_CREDENTIALS_PROVIDER =
            DefaultCredentialsProvider.builder().build();

    /**
     * Accepts ids such as "us-east-1" or "us-gov-west-1": two letters, one or more dash-separated
     * words, then a dash and a number. The possessive group works because the letter words can
     * never consume the digits.
     */
    private static final Pattern REGION = Pattern.compile("^[a-z]{2}(?:-[a-z]+)++-\\d+$");
    /**
     * Group 1 is the region in standard or FIPS runtime and mantle hosts, e.g.
     * "bedrock-runtime.eu-west-2.amazonaws.com" gives "eu-west-2"; any other host yields no match.
     */
    private static final Pattern REGION_IN_HOST =
            Pattern.compile("^bedrock-(?:runtime|mantle)(?:-fips)?\\.([a-z0-9-]+)\\.(?:amazonaws\\.com|api\\.aws)$");

    private static final String ANTHROPIC_PREFIX = "anthropic.";
    private static final String OPENAI_PREFIX = "openai.";
    /**
     * Only the first prefix in list order that matches is stripped. "us." does not swallow
     * "us-gov." because the character after "us" differs.
     */
    private static final List<String> GEOGRAPHIC_PREFIXES =
            List.of("global.", "us.", "us-gov.", "eu.", "apac.", "jp.", "au.");

    /** Claude 3 and Instant models accept temperature. */
    private static final Pattern LEGACY_CLAUDE = Pattern.compile("claude-(?:3|instant).*");
    /** Claude 4.0 up to 4.6 accept temperature; later Claude models do not. */
    private static final Pattern CLAUDE_4_UP_TO_4_6 = Pattern.compile("claude-(?:sonnet|opus|haiku)-4(?:-[1-6])?");
    /** Trailing version bits stripped before the 4.0–4.6 match: -YYYYMMDD, -vN, and/or :N. */
    private static final Pattern MODEL_VERSION_SUFFIX = Pattern.compile("(?:-\\d{8})?(?:-v\\d+)?(?::\\d+)?$");

    /** OpenAI reasoning families that are treated as not accepting temperature. */
    private static final Pattern OPENAI_REASONING_MODELS =
            Pattern.compile("(?:o[134](?:-.*)?|gpt-[56](?:[-.].*)?)");

    private BedrockSupport() {}

    /**
     * Matches "anthropic." anywhere in the id, case-insensitively, so a geographic profile id or
     * an ARN that embeds it also selects the Messages path and Claude headers.
     */
    public static boolean isAnthropicModel(String model) {
        return model != null && model.toLowerCase(Locale.ROOT).contains(ANTHROPIC_PREFIX);
    }

    /**
     * Whether the model accepts a non-default temperature. A model id listed in
     * {@code modelsWithoutTemperature} takes precedence, so list a model there to
     * suppress the temperature. Otherwise the family is inferred: Claude accepts it
     * only for Claude 3/Instant and 4.0–4.6; OpenAI reasoning families do not accept
     * it. ARNs and other provider families can't be inferred, so they always accept
     * temperature.
     */
    public static boolean acceptsTemperature(String model, String modelsWithoutTemperature) {
        // A blank model has no family to check, so temperature is allowed.
        if (StringUtils.isBlank(model)) {
            return true;
        }
        final String id = model.trim().toLowerCase(Locale.ROOT);
        // The suppression list is compared against the whole trimmed, lower-cased id before any
        // prefix is stripped, so an entry must spell out the full id, including any geographic
        // prefix, to take effect.
        if (parseModelList(modelsWithoutTemperature).contains(id)) {
            return false;
        }
        // An ARN carries no reliable family name, so it never reaches family inference.
        if (id.startsWith("arn:")) {
            return true;
        }

        // Strip a geographic inference-profile prefix (e.g. "us.") before family-matching.
        final String name = GEOGRAPHIC_PREFIXES.stream()
                .filter(id::startsWith)
                .findFirst()
                .map(prefix -> id.substring(prefix.length()))
                .orElse(id);

        // Example: "us.anthropic.claude-sonnet-4-5-12345678-v1:0" becomes
        // "anthropic.claude-sonnet-4-5-12345678-v1:0" after the prefix strip, and
        // "claude-sonnet-4-5-12345678-v1:0" is passed on.
        if (name.startsWith(ANTHROPIC_PREFIX)) {
            return claudeAcceptsTemperature(name.substring(ANTHROPIC_PREFIX.length()));
        }
        if (name.startsWith(OPENAI_PREFIX)) {
            // Example: "openai.gpt-5-mini" leaves "gpt-5-mini", which matches the reasoning
            // pattern, so the result is false; "openai.gpt-oss-20b" does not match, so the result
            // is true.
            return !OPENAI_REASONING_MODELS.matcher(name.substring(OPENAI_PREFIX.length())).matches();
        }
        return true;
    }

    /** Within the anthropic. family: Claude 3/Instant and 4.0–4.6 take temperature, all others do not. */
    private static boolean claudeAcceptsTemperature(String claudeModel) {
        // Claude 3 and Instant ids match as they are, whatever follows.
        if (LEGACY_CLAUDE.matcher(claudeModel).matches()) {
            return true;
        }
        // Continuing the example, removing "-12345678-v1:0" leaves "claude-sonnet-4-5", which
        // matches the 4.0–4.6 pattern. "claude-opus-4-7" would not match and would return false.
        final String withoutVersion = MODEL_VERSION_SUFFIX.matcher(claudeModel).replaceFirst("");
        return CLAUDE_4_UP_TO_4_6.matcher(withoutVersion).matches();
    }

    private static Set<String> parseModelList(String models) {
        if (StringUtils.isBlank(models)) {
            return Set.of();
        }
        // Splits on commas, trims each entry, drops empty entries and lower-cases the rest, so "
        // A, ,b " gives {"a", "b"}.
        return Arrays.stream(models.split(","))
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .map(model -> model.toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());
    }

    /**
     * Resolves the configured endpoint into a full URL. The endpoint may be a full
     * URL (used verbatim) or a bare AWS region used to assemble the regional Bedrock
     * runtime URL. Blank falls back to the AWS default-region chain. The path is chosen
     * by the model family: Anthropic models use the native Messages path, everything
     * else the OpenAI-compatible Chat Completions path.
     */
    public static String resolveEndpoint(String regionOrUrl, String model) {
        String value = StringUtils.trimToEmpty(regionOrUrl);
        if (value.isEmpty()) {
            // A blank value goes through the default region chain, which throws
            // IllegalStateException when no region is found.
            value = defaultRegion();
        }
        if (Strings.CI.startsWith(value, "https://") || Strings.CI.startsWith(value, "http://")) {
            // A URL is returned unchanged and no path is appended, so a configured URL must
            // already contain the Messages or Chat Completions path.
            return value;
        }
        // Anything that is neither a URL nor region-shaped is rejected here rather than producing
        // a malformed host.
        if (!REGION.matcher(value).matches()) {
            throw new IllegalArgumentException(
                    "Bedrock endpoint must be an AWS region (e.g. us-east-1) or a URL: " + value);
        }
        final String path = isAnthropicModel(model) ? MESSAGES_PATH : CHAT_COMPLETIONS_PATH;
        return "https://bedrock-runtime." + value + ".amazonaws.com" + path;
    }

    /** Extracts the AWS region from a resolved Bedrock endpoint, or the default region. */
    public static String resolveRegion(URI endpoint) {
        // A URI without a host, or a custom host, uses the default region. As a result, a
        // configured URL only signs correctly when its host has the Bedrock pattern or the default
        // region is the right one.
        final String host = endpoint.getHost() == null ? "" : endpoint.getHost().toLowerCase(Locale.ROOT);
        final Matcher matcher = REGION_IN_HOST.matcher(host);
        return matcher.matches() ? matcher.group(1) : defaultRegion();
    }

    /**
     * Sets the vendor auth headers for a Bedrock request: always the Anthropic version
     * for Claude, and none otherwise. When an API key is configured (bearer-token
     * auth) an authentication header ({@code x-api-key} for Claude, {@code
     * Authorization: Bearer} for others); otherwise the request is SigV4-signed using
     * the default AWS credentials chain.
     */
    public static void authorize(HttpPost httpPost, String apiKey, String model) {
        // Uses the shared default credentials chain. The overload below accepts any provider.
        authorize(httpPost, apiKey, model, DEFAULT_CREDENTIALS_PROVIDER);
    }

    static void authorize(final HttpPost httpPost, final String apiKey, final String model,
                          final AwsCredentialsProvider credentialsProvider) {
        final boolean anthropic = isAnthropicModel(model);
        if (anthropic) {
            // The version header is sent for Claude whether the request uses an API key or SigV4,
            // so it is set before the branch.
            httpPost.setHeader(ANTHROPIC_VERSION_HEADER, ANTHROPIC_VERSION);
        }
        // Keys are trimmed before use, and a whitespace-only key counts as absent and falls
        // through to SigV4.
        if (StringUtils.isNotBlank(apiKey)) {
            if (anthropic) {
                httpPost.setHeader("x-api-key", apiKey.trim());
            } else {
                httpPost.setHeader("Authorization", "Bearer " + apiKey.trim());
            }
            // With an API key, no SigV4 signing happens and the credentials provider is never
            // consulted.
            return;
        }
        // Resolving credentials can throw if the chain finds none, so a missing key and missing
        // AWS credentials fail here.
        sign(httpPost, credentialsProvider.resolveCredentials());
    }

    static void sign(final HttpPost httpPost, final AwsCredentialsIdentity credentials) {
        final URI uri = httpPost.getURI();
        // Only the method and the full URI go into the request being signed. Headers already on
        // the HttpPost are not part of the signature.
        final SdkHttpRequest request =
                SdkHttpRequest.builder().method(SdkHttpMethod.POST).uri(uri).build();

        // The service name "bedrock" and the region taken from the URI host set the signing scope.
        // The payload is the body read as UTF-8, so the body must be final before this call.
        final SignedRequest signed = AwsV4HttpSigner.create().sign(SignRequest.builder(credentials)
                .request(request)
                .payload(ContentStreamProvider.fromUtf8String(readBody(httpPost)))
                .putProperty(AwsV4FamilyHttpSigner.SERVICE_SIGNING_NAME, SIGNING_NAME)
                .putProperty(AwsV4HttpSigner.REGION_NAME, resolveRegion(uri))
                .build());

        // Copy the signature headers onto the request; the client sets Host itself.
        signed.request().headers().forEach((name, values) -> {
            // setHeader replaces any existing header of the same name, and a multi-valued signed
            // header is joined with commas.
            if (!"host".equalsIgnoreCase(name.toString())) {
                httpPost.setHeader(name.toString(), String.join(",", values));
            }
        });
    }

    private static String readBody(final HttpPost httpPost) {
        final HttpEntity entity = httpPost.getEntity();
        // A request with no entity is signed as an empty body.
        if (entity == null) {
            return "";
        }
        try {
            // An IOException while reading the body is rethrown unchecked, so authorize declares
            // no checked exception.
            return EntityUtils.toString(entity, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read request body for SigV4 signing", e);
        }
    }

    private static String defaultRegion() {
        try {
            // Any runtime failure from the provider chain becomes an IllegalStateException that
            // tells the caller how to configure a region.
            return new DefaultAwsRegionProviderChain().getRegion().id();
        } catch (RuntimeException e) {
            throw new IllegalStateException(
                    "No Bedrock region configured: set the endpoint to an AWS region or set AWS_REGION", e);
        }
    }
}
