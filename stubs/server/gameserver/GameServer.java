// Stand-in for the game's server: it answers each line it receives with the same line (an echo),
// on 127.0.0.1:8080. Run it with: java stubs/server/gameserver/GameServer.java
package gameserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class GameServer
{
	public static void main(String[] args) throws IOException
	{
		serve(new ServerSocket(8080, 50, InetAddress.getLoopbackAddress()));
	}

	// Accepts clients until the socket is closed, each on a thread of its own
	public static void serve(ServerSocket server)
	{
		while (!server.isClosed())
		{
			try
			{
				final Socket client = server.accept();
				new Thread(() -> echo(client)).start();
			}
			catch (IOException e)
			{
				// the socket was closed
			}
		}
	}

	private static void echo(Socket client)
	{
		try (Socket socket = client)
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream out = socket.getOutputStream();
			String line;
			while ((line = in.readLine()) != null)
			{
				out.write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			}
		}
		catch (IOException e)
		{
			// the client went away
		}
	}
}
