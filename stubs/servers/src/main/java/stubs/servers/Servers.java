/*
 * Launcher only, for a local run of the web app (001_com): it starts served servers from Maven Central,
 * it stands in for none of their work. ElasticMQ (SQS, port 9324) with the scan-by-email queue,
 * S3Proxy over an in-memory jclouds "transient" blobstore (S3, port 9090, key/secret local/local) with
 * the inbound-mail bucket, and GreenMail (SMTP 3025, IMAP 3143, POP3 3110) with the scan-by-email user.
 * Names come from system properties: servers.queue, servers.bucket, servers.user, servers.password.
 */
package stubs.servers;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.elasticmq.rest.sqs.SQSRestServerBuilder;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

public class Servers {

	public static void main(String[] args) throws Exception {
		String queue = System.getProperty("servers.queue", "readability-email-queue");
		String bucket = System.getProperty("servers.bucket", "readability-inbound-email");
		String user = System.getProperty("servers.user", "scan@localhost");
		String password = System.getProperty("servers.password", "password");

		SQSRestServerBuilder.withInterface("localhost").withPort(9324).withAWSRegion("us-east-1").start().waitUntilStarted();
		String created = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
				"http://localhost:9324/?Action=CreateQueue&QueueName=" + URLEncoder.encode(queue, StandardCharsets.UTF_8))).build(),
				HttpResponse.BodyHandlers.ofString()).body();
		System.out.println("ElasticMQ on 9324, queue " + queue + (created.contains(queue) ? "" : ": " + created));

		BlobStore blobStore = ContextBuilder.newBuilder("transient").credentials("local", "local")
				.build(BlobStoreContext.class).getBlobStore();
		blobStore.createContainerInLocation(null, bucket);
		// AWS SDK 2 clients send checksum headers (x-amz-checksum-*) that S3Proxy would otherwise answer with 501.
		S3Proxy s3Proxy = S3Proxy.builder().blobStore(blobStore).endpoint(URI.create("http://127.0.0.1:9090"))
				.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "local", "local").ignoreUnknownHeaders(true).build();
		s3Proxy.start();
		System.out.println("S3Proxy on 9090, bucket " + bucket);

		GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP_POP3_IMAP);
		greenMail.start();
		greenMail.setUser(user, password);
		System.out.println("GreenMail on SMTP 3025, POP3 3110, IMAP 3143, user " + user);

		Thread.currentThread().join();
	}
}
