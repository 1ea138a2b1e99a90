// Stand-in for the TwitPic server: twitter4j takes it as its HTTP client through the system
// property twitter4j.http.httpClient. An upload with a key and a readable media file is stored
// as a new file in STORE_DIR and answered 200 with its id and url; anything else gets 400.
package twitpic;

import twitter4j.internal.http.HttpClient;
import twitter4j.internal.http.HttpClientConfiguration;
import twitter4j.internal.http.HttpParameter;
import twitter4j.internal.http.HttpRequest;
import twitter4j.internal.http.HttpResponse;
import twitter4j.internal.http.RequestMethod;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TwitPicServer implements HttpClient {
	public static final File STORE_DIR = new File(System.getProperty("java.io.tmpdir"), "twitpic-stand-in");
	private final HttpClientConfiguration mConf;

	public TwitPicServer(HttpClientConfiguration conf) {
		mConf = conf;
	}

	public HttpResponse request(HttpRequest req) {
		String key = null;
		File media = null;
		for (HttpParameter param : req.getParameters()) {
			if (param.getName().equals("key"))
				key = param.getValue();
			else if (param.getName().equals("media") && param.isFile())
				media = param.getFile();
		}
		if (req.getMethod() != RequestMethod.POST || !req.getURL().endsWith("/upload.json")
				|| key == null || media == null || !media.canRead())
			return new Response(400, "{\"errors\":[{\"code\":400,\"message\":\"Bad request\"}]}");
		try {
			STORE_DIR.mkdirs();
			File stored = File.createTempFile("pic", media.getName(), STORE_DIR);
			Files.copy(media.toPath(), stored.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			return new Response(200, "{\"id\":\"" + stored.getName() + "\",\"url\":\"" + stored.toURI() + "\"}");
		} catch (IOException e) {
			return new Response(500, "{\"errors\":[{\"code\":500,\"message\":\"Store failed\"}]}");
		}
	}

	/**
	 * Nothing to release, as no connection is ever opened, unlike twitter4j's own client.
	 */
	public void shutdown() {
	}

	class Response extends HttpResponse {
		Response(int status, String body) {
			super(mConf);
			statusCode = status;
			responseAsString = body;
		}

		/**
		 * Every header gives null and the header map is empty, unlike twitter4j's own responses,
		 * which read them from the HTTP connection.
		 */
		public String getResponseHeader(String name) {
			return null;
		}

		public Map<String, List<String>> getResponseHeaderFields() {
			return Collections.emptyMap();
		}

		public void disconnect() {
		}
	}
}
