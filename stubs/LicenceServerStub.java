/*
 * STAND-IN licence (registration) server for trying unity.util.Register on this machine.
 * It is not the real registration server and knows no keys: it ALWAYS REFUSES.
 * Every request, whatever its path or parameters, is answered with the line "1",
 * the result code Register reads as "Invalid key entered."
 *
 * Start:  java stubs/LicenceServerStub.java PORT     (PORT 0 takes a free port)
 * It listens on 127.0.0.1 and prints the port it listens on.
 */
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServerStub
{
  public static void main(String[] args) throws Exception
  {
    HttpServer server = HttpServer.create(
      new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
    server.createContext("/", exchange -> {
      byte[] answer = "1\n".getBytes(StandardCharsets.US_ASCII);
      exchange.sendResponseHeaders(200, answer.length);
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(answer);
      }
    });
    server.start();
    System.out.println("Licence server stub (always refuses) listening on port "
      + server.getAddress().getPort());
  }
}
