/*
 * Runs a WireMock server with the transformer registered, stubs GET /route with parameters naming
 * the query keys a and b, a file name and an extension, then sends real HTTP requests and checks
 * status and body. Each test first writes a response file under the server's files directory, then
 * requests it through the transformer.
 */
package nu.jalnorel.nls.wiremock.extensions;

import static com.github.tomakehurst.wiremock.client.WireMock.aResponse;
import static com.github.tomakehurst.wiremock.client.WireMock.get;
import static com.github.tomakehurst.wiremock.client.WireMock.urlPathEqualTo;
import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.options;
import static org.junit.Assert.assertEquals;

import com.github.tomakehurst.wiremock.WireMockServer;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class QueryParamToBodyFileTransformerTest {
    /**
     * A dynamic port avoids clashes between runs, and registering the extension lets the stub name
     * its transformer.
     */
    private final WireMockServer server =
            new WireMockServer(options().dynamicPort().extensions(new QueryParamToBodyFileTransformer()));

    @Before
    public void start() {
        server.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Each call registers the stub again with its own fileName before sending, and the query
     * string is appended as given.
     */
    private HttpResponse<String> request(String fileName, String query) throws Exception {
        server.stubFor(get(urlPathEqualTo("/route")).willReturn(aResponse()
                .withTransformers("query-param-to-body-file-transformer")
                .withTransformerParameters(Map.of("queryParams", "a,b", "fileName", fileName, "extension", ".json"))));
        return HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(server.baseUrl() + "/route?" + query)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static void write(String path, String body) throws Exception {
        // An absolute path, so the test only passes where this directory is writable and is the
        // one the server reads from.
        Path file = Path.of("/home/wiremock/__files/" + path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, body);
    }

    @Test
    public void answersWithFileNamedFromSortedQueryValues() throws Exception {
        // The query gives a=2 and b values y and x; sorted and joined after "route", they name
        // route_2_x_y.json under responses.
        write("responses/route_2_x_y.json", "{\"route\":1}");
        HttpResponse<String> response = request("route", "a=2&b=y&b=x");
        assertEquals(200, response.statusCode());
        assertEquals("{\"route\":1}", response.body());
    }

    @Test
    public void refusesFileOutsideResponsesDirectory() throws Exception {
        // The file sits one level above responses, where "../secret" with a=1 would point; the
        // expected 500 shows the lookup refused to leave the directory.
        write("secret_1_.json", "secret");
        assertEquals(500, request("../secret", "a=1&b=").statusCode());
    }
}
