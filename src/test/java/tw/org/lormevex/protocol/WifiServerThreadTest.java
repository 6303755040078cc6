/*
 * Runs WifiServerThread against a loopback ServerSocket and plain client sockets, each bound to
 * its own 127.0.0.x address as a board. The static fields of WiFiControlActivity and
 * WifiServerThread must be set before start(). The @After step clears the thread flag, closes the
 * server, board and accepted sockets, and empties the shared lists so the next test starts clean.
 * The test reconnects the first board and checks that a command for index 1 still reaches the
 * second board's socket.
 */
package tw.org.lormevex.protocol;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.org.lormevex.control_activity.WiFiControlActivity;

@RunWith(RobolectricTestRunner.class)
public class WifiServerThreadTest {
	private final ArrayList<Socket> boards = new ArrayList<>();

	@After
	public void close() throws IOException {
		WifiServerThread.ThreadStart = false;
		WiFiControlActivity.mServerSocket.close();
		for (Socket s : boards) s.close();
		for (Socket s : WifiServerThread.mClient) s.close();
		WifiServerThread.mClient.clear();
		WifiServerThread.mClientAddress.clear();
		WiFiControlActivity.serverOutput2.clear();
	}

	/** A board connecting from its own loopback address; returns once the server has its slot. */
	private Socket connect(String from) throws Exception {
		Socket s = new Socket();
		// Port 0 binds a free ephemeral port, so the server sees each board only by its loopback
		// source address.
		s.bind(new InetSocketAddress(InetAddress.getByName(from), 0));
		s.connect(WiFiControlActivity.mServerSocket.getLocalSocketAddress());
		boards.add(s);
		// This polls at most 100 × 20 ms, about 2 s, for an accepted socket whose remote port is
		// this socket's local port. It returns even if none appears.
		for (int i = 0; i < 100 && WifiServerThread.mClient.stream().noneMatch(c -> c.getPort() == s.getLocalPort()); i++) Thread.sleep(20);
		return s;
	}

	@Test
	public void aBoardReconnectingFromItsAddressLeavesTheOtherBoardsCommandsWithIt() throws Exception {
		WiFiControlActivity.list_connect_mac = new ArrayList<>(Arrays.asList("00:11:22:33:44:01", "00:11:22:33:44:02"));
		WiFiControlActivity.mServerSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		WiFiControlActivity.exHandler = new Handler(Looper.getMainLooper());
		new WifiServerThread().start();
		connect("127.0.0.2");
		Socket co2 = connect("127.0.0.3");
		connect("127.0.0.2"); // the first board again

		WiFiControlActivity.sendWIFICommand(1, 0, (short) -122);
		// With a 2 s timeout, a missing command fails with a timeout instead of blocking the test.
		co2.setSoTimeout(2000);
		assertEquals(0xA3, co2.getInputStream().read());
		assertEquals(0x86, co2.getInputStream().read());
	}
}
