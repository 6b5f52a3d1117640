/*
 * Replaces a stub's response body with the contents of a file chosen by the request's query
 * values. The transformer parameters `fileName`, `queryParams` and `extension` build a file name.
 * That name is resolved under a fixed responses directory and read as UTF-8. The result is the
 * original response with only its body swapped.
 */
package nu.jalnorel.nls.wiremock.extensions;

import com.github.tomakehurst.wiremock.extension.Parameters;
import com.github.tomakehurst.wiremock.extension.ResponseTransformerV2;
import com.github.tomakehurst.wiremock.http.QueryParameter;
import com.github.tomakehurst.wiremock.http.Response;
import com.github.tomakehurst.wiremock.stubbing.ServeEvent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

public class QueryParamToBodyFileTransformer implements ResponseTransformerV2 {
    @Override
    public Response transform(Response response, ServeEvent serveEvent) {
        final Parameters parameters = serveEvent.getTransformerParameters();
        final String queryParams = parameters.getString("queryParams");
        final String baseFileName = parameters.getString("fileName");
        final String extension = parameters.getString("extension");
        final StringBuffer filenameBuffer = new StringBuffer();
        filenameBuffer.append(baseFileName);
        // Each comma-separated name adds "_" plus that parameter's values. For example, fileName
        // "user", queryParams "id,type" and request ?id=7&type=b&type=a give user_7_a_b before the
        // extension.
        Arrays.stream(queryParams.split(",")).forEach(param -> {
            System.out.println(param);
            filenameBuffer.append("_");
            // A listed parameter missing from the request yields null here, so the next line
            // throws.
            final QueryParameter queryParam = serveEvent.getRequest().getQueryParams().get(param);
            // Values are sorted so that the order of repeated values in the URL does not change
            // the file name.
            filenameBuffer.append(queryParam.getValues().stream().sorted().collect(Collectors.joining("_")));
        });
        // Appended with no separator, so the configured extension must include its own dot.
        filenameBuffer.append(extension);
        System.out.println(filenameBuffer);
        final String filePath = "/home/wiremock/__files/responses/" + filenameBuffer;
        final File file = new File(filePath);
        // Query values become part of the path, so the resolved file must stay inside the responses directory
        final Path responsesDirectory = Paths.get("/home/wiremock/__files/responses/").normalize();
        if (!file.toPath().normalize().startsWith(responsesDirectory)) {
            throw new IllegalArgumentException("Requested file is outside the responses directory");
        }
        try {
            String body = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
            // The status and headers of the stubbed response are kept.
            return Response.Builder
                    .like(response)
                    .but()
                    .body(body)
                    .build();
        } catch (IOException e) {
            // A missing or unreadable file surfaces as an unchecked exception, because transform
            // cannot declare IOException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getName() {
        // Stubs refer to the transformer by this name.
        return "query-param-to-body-file-transformer";
    }

    @Override
    public boolean applyGlobally() {
        // Runs only for stubs that list this transformer by name.
        return false;
    }
}
