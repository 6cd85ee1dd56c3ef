/*
 * Drives both sides of WiFi play against the app's real sockets on 127.0.0.1. send() and answer()
 * act as the other device on the selector's port 4447, where discovery, invitations and answers
 * travel as one comma-separated string per connection. The board tests hold the game connection on
 * port 4448 and exchange counted "n|code#..." messages. Each test seeds the stored settings,
 * starts an activity through Screens and then polls with await(), because the app's threads run on
 * the wall clock and post to the main looper. The @After pause of every started activity stops
 * those threads before the next test binds the same ports.
 */
package com.welnovia.carrom3D;

import static com.welnovia.carrom3D.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// WiFi play: the other device is played by the test, over loopback.
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

	/**
	 * Sent in invitations and checked again in acceptances and in the game connection's first
	 * message; the incompatible case uses a different leading part.
	 */
	static final String TOKEN = "v1.15|42";

	@After
	public void close() {
		closeAll();
	}

	// one message to the selector's UnicastServer, as the other device's UnicastClient sends it
	// a connection to this device's port, once it listens
	static Socket connect(int port) throws Exception {
		// Has no limit of its own: it retries every 20 ms and returns only once something listens
		// on the port.
		while (true) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (ConnectException e) {
				pause(20);
			}
		}
	}

	static void send(String message) throws Exception {
		// Opens a fresh connection for each message and closes it after one write, so each message
		// costs the app's server one accept.
		Socket socket = connect(4447);
		write(socket.getOutputStream(), message);
		socket.close();
	}

	// the other device, listening where this one answers an invitation
	static String answer(GameSelectorActivity.PlaceholderFragment fragment, Runnable action) throws Exception {
		// Closing the fragment's listener frees port 4447, so the test can bind it and receive the
		// answer this device sends to 127.0.0.1. Binding before action runs means the answer's
		// connection already finds a listener, with a backlog of one.
		fragment.unicastServer.closeMe();
		ServerSocket peer = null;
		while (peer == null) {
			try {
				// the listener's socket is closed by its own thread, once it leaves accept()
				peer = new ServerSocket(4447, 1, InetAddress.getByName("127.0.0.1"));
			} catch (BindException e) {
				pause(20);
			}
		}
		action.run();
		Socket socket = peer.accept();
		String message = read(socket.getInputStream());
		socket.close();
		peer.close();
		return message;
	}

	// the client's first message, after any ping it sent while connecting
	static String token(ObjectInputStream in) throws Exception {
		String message;
		do {
			message = (String) in.readObject();
		} while (message.endsWith("|ignore"));
		return message;
	}

	// the client's next ping
	static void ping(ObjectInputStream in) throws Exception {
		// Reads one object and drops it; it returns only after the client has sent that object.
		in.readObject();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	static boolean shown(String message) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Only AlertDialogs that are still showing count, and their message must match
			// exactly; other dialogs are passed over.
			if (dialog.isShowing() && dialog instanceof AlertDialog && message.equals(shadowOf((AlertDialog) dialog).getMessage())) {
				return true;
			}
		}
		return false;
	}

	GameSelectorActivity.PlaceholderFragment chooseNetwork(GameSelectorActivity activity) {
		// Index 5 is Network in the seat list. idle() runs the selection listener, which opens the
		// network dialog that the callers read.
		SelectorTest.seat(activity, 1).setSelection(5);
		idle();
		return SelectorTest.fragment(activity);
	}

	void invite(String ip) {
		AlertDialog network = dialog();
		((EditText) network.findViewById(R.id.edit_ip)).setText(ip);
		network.findViewById(R.id.button_invite).performClick();
		idle();
	}

	@Test
	public void networkDialogDiscoversInvitesWaitsAndTakesTheAnswers() throws Exception {
		played("Ann");
		ActivityController<GameSelectorActivity> controller = start(GameSelectorActivity.class);
		GameSelectorActivity activity = controller.get();
		GameSelectorActivity.PlaceholderFragment fragment = chooseNetwork(activity);
		AlertDialog network = dialog();
		// Under Robolectric the device reports loopback as its own address.
		assertEquals("127.0.0.1", text(network, R.id.ip_textview));

		// A discovery message of type 1 carries an ip, a name and a model. The list shows the
		// model, and the ip field is filled in with the ip.
		send("1,127.0.0.2,Eve,Pixel");
		ListView list = (ListView) network.findViewById(R.id.filled_list);
		await("the discovered device", () -> list.isShown() && list.getCount() == 1);
		assertEquals("127.0.0.2", text(network, R.id.edit_ip));
		assertEquals("Pixel", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.network_device)).getText().toString());

		// A blank address is refused with a toast, and nothing is sent.
		invite(" ");
		assertEquals("Select or entery valid IP to invite.", ShadowToast.getTextOfLatestToast());

		// an invitation to this device itself reaches its own server: the accept dialog shows what was sent
		invite("127.0.0.1");
		await("the invitation", () -> dialog() != null && dialog().findViewById(R.id.text_message) != null);
		assertEquals("Human(@127.0.0.1-" + Build.MODEL + ") is inviting you to play Carrom 2017 Pro. You will be playing for black.",
				text(dialog(), R.id.text_message));
		Dialog waiting = null;
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			// Keeps the last shown dialog that holds the countdown view.
			if (shown.findViewById(R.id.wating_message) != null) waiting = shown;
		}
		// An effectively final copy, because the lambda below cannot capture waiting, which is
		// assigned inside the loop.
		final Dialog waitingDialog = waiting;
		await("the countdown", () -> text(waitingDialog, R.id.wating_message).startsWith("Waiting 5"));

		// Answer 4 is a rejection: a toast appears, and the second seat no longer has the network
		// type 4.
		send("4");
		await("the rejection", () -> "Network player has rejected your invitation to play Carrom 2017 Pro.".equals(ShadowToast.getTextOfLatestToast()));
		assertNotEquals("the network seat is reset", 4, fragment.gameConfig.getPlayerType(1));
		// Held in a local so the await watches this countdown even if the field is replaced later.
		// The next invitation starts only after this countdown has ended.
		WaitingThread rejected = fragment.waitingThread;
		await("the countdown's end", () -> !rejected.isAlive());

		chooseNetwork(activity);
		invite("127.0.0.1");
		// Answer 5 reports incompatible apps with an alert instead of a toast.
		send("5");
		await("the version answer", () -> shown("Carrom 2017 Pro apps running in the two devices are not compatible."
				+ " Update both the devices to the latest version to play in the network."));
		WaitingThread incompatible = fragment.waitingThread;
		await("the countdown's end", () -> !incompatible.isAlive());

		// leaving the screen ends the waiting and closes its dialog
		chooseNetwork(activity);
		invite("127.0.0.1");
		AlertDialog left = fragment.waitingDialog;
		// Pausing ends the waiting, so the dialog is already dismissed when resume returns.
		controller.pause().resume();
		assertFalse(left.isShowing());

		chooseNetwork(activity);
		invite("127.0.0.1");
		// An acceptance with a wrong token goes first. The game as host then follows the
		// acceptance that carries the fragment's own networkToken.
		send("3,wrong");
		send("3," + fragment.gameConfig.networkToken);
		// peek leaves the intent in place, so next() can take it on the following line.
		await("the game as host", () -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(GameActivity.class.getName(), next(activity).getComponent().getClassName());
		assertTrue(fragment.gameConfig.isNetwokHost && fragment.gameConfig.isPlayingNetwok);
	}

	@Test
	public void invitationIsAcceptedRejectedOrAnsweredAsIncompatible() throws Exception {
		played("Ann");
		ActivityController<GameSelectorActivity> controller = start(GameSelectorActivity.class);
		GameSelectorActivity.PlaceholderFragment fragment = SelectorTest.fragment(controller.get());

		// An invitation of type 2 carries an ip, a name, a 1, a model and the token; the dialog
		// text shows the name, ip and model.
		send("2,127.0.0.1,Eve,1,Pixel," + TOKEN);
		await("the invitation", () -> dialog() != null && dialog().findViewById(R.id.text_message) != null);
		assertEquals("Eve(@127.0.0.1-Pixel) is inviting you to play Carrom 2017 Pro. You will be playing for black.",
				text(dialog(), R.id.text_message));
		assertEquals("4", answer(fragment, () -> click(dialog(), AlertDialog.BUTTON_NEGATIVE)));

		// answer() closed the fragment's listener, so a pause and resume come before each further
		// invitation.
		controller.pause().resume();
		send("2,127.0.0.1,Eve,1,Pixel," + TOKEN);
		await("the invitation", () -> dialog().isShowing() && dialog().findViewById(R.id.text_message) != null);
		// Accepting sends 3 with the invitation's token, starts the game as client, and stores the
		// inviter's ip and token.
		assertEquals("3," + TOKEN, answer(fragment, () -> click(dialog(), AlertDialog.BUTTON_POSITIVE)));
		assertEquals(GameActivity.class.getName(), next(controller.get()).getComponent().getClassName());
		GameConfig config = fragment.gameConfig;
		assertTrue(config.isPlayingNetwok && !config.isNetwokHost);
		assertEquals("127.0.0.1", config.remoteIp);
		assertEquals(TOKEN, config.networkToken);

		controller.pause().resume();
		// Calls the listener directly with an invitation whose token differs in its leading part;
		// the reply is 5.
		assertEquals("5", answer(fragment, () -> fragment.unicastServer.listener.listen("2,127.0.0.1,Eve,1,Pixel,v1.14|7", null)));
	}

	@Test
	public void aTakenPortEndsTheSelectorsListener() throws Exception {
		played("Ann");
		// Bound before the activity starts and released only after the join, so the selector's
		// listener cannot bind 4447 and its thread ends within the 5 s wait.
		ServerSocket taken = new ServerSocket(4447);
		GameSelectorActivity.PlaceholderFragment fragment = SelectorTest.fragment(start(GameSelectorActivity.class).get());
		fragment.unicastServer.join(5000);
		taken.close();
		assertFalse(fragment.unicastServer.isAlive());
	}

	@Test
	public void invitationSeatsThePlayerAddedAtTheFirstStart() throws Exception {
		// No named players are stored, and the start shows the add-player dialog that the next
		// lines fill with Ann.
		played();
		ActivityController<GameSelectorActivity> controller = start(GameSelectorActivity.class);
		GameSelectorActivity.PlaceholderFragment fragment = SelectorTest.fragment(controller.get());
		((EditText) dialog().findViewById(R.id.username)).setText("Ann");
		click(dialog(), AlertDialog.BUTTON_POSITIVE);

		send("2,127.0.0.1,Eve,1,Pixel," + TOKEN);
		await("the invitation", () -> dialog().findViewById(R.id.text_message) != null);
		assertEquals("3," + TOKEN, answer(fragment, () -> click(dialog(), AlertDialog.BUTTON_POSITIVE)));
		// Accepting puts the network player in the first seat and the local player in the second.
		assertEquals("Network", fragment.gameConfig.getPlayerName(0));
		assertEquals("Ann", fragment.gameConfig.getPlayerName(1));
	}

	// a board seen by both devices: seat 0 plays here, seat 1 is the peer
	GameActivity.PlaceholderFragment board(boolean host, int player0, int player1) {
		// The settings are saved before the start, so the new activity finds them.
		GameConfig config = played("Ann");
		config.player[0] = player0;
		config.player[1] = player1;
		config.isPlayingNetwok = true;
		config.isNetwokHost = host;
		config.remoteIp = "127.0.0.1";
		config.networkToken = TOKEN;
		config.saveConfigs();
		GameActivity activity = start(GameActivity.class).get();
		// Callers use engine.controller, so the board is returned only once the controller is set.
		await("the board", () -> activity.childFragment.engine.controller != null);
		return activity.childFragment;
	}

	// the numbers the host sends read the same in a locale that writes a decimal comma
	@Test
	@Config(qualifiers = "de-rDE")
	public void hostSendsItsBoardAndShotsAndPlaysThePeersMovesShotsAndNextGame() throws Exception {
		GameActivity.PlaceholderFragment host = board(true, -1, -5);
		// a pause while the host waits for its peer ends the listening, and the resume listens again
		Thread listening = host.socketThread;
		// started.get(0) is this test's GameActivity controller, the only activity started since
		// the last closeAll().
		started.get(0).pause();
		listening.join(5000);
		assertFalse(listening.isAlive());
		started.get(0).resume();
		await("the board", () -> host.engine.controller != null);
		GameEngine engine = host.engine;
		Socket socket = connect(4448);
		// Each ObjectOutputStream writes a header when it is built, and each ObjectInputStream
		// blocks until it reads the other side's header. Building and flushing the output side
		// first keeps both ends from waiting on each other.
		ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
		out.flush();
		ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
		// The token is the peer's first message; the host replies with counter 1 and its full
		// board from remoteDump().
		out.writeObject("token|" + TOKEN);
		out.flush();
		assertEquals("1|" + engine.remoteDump(), in.readObject());

		// the host's shot reaches the peer
		engine.notPlayed = false;
		engine.renderer.shootingX = 0.1f;
		engine.renderer.shootingY = -0.1f;
		engine.diskMoving = false;
		engine.renderer.readyToShoot = true;
		engine.renderer.shootingMode = true;
		String message;
		// Reading goes on past any other message until one carries the shot's code 10.
		do {
			message = (String) in.readObject();
		} while (!message.contains("|10#"));
		// The counter is the text before the first bar; the bar is escaped because split takes a
		// regex.
		int counter = Integer.parseInt(message.split("\\|")[0]);
		// Floats go out with eight decimals and a dot even under de-DE: -0.619f prints as
		// -0.61900002 and 0.1f as 0.10000000.
		assertTrue(message, message.startsWith(counter + "|10#0.00000000,-0.61900002,0.10000000,-0.10000000#0#0,"));
		await("the peer's turn", () -> engine.currentPlayer == 1 && !engine.piecesMoving);

		// the peer turns the pieces a quarter round, moves its striker, then shoots: it counts its own messages
		int sent = 0;
		float x19 = engine.renderer.xposPieces[19];
		float y19 = engine.renderer.yposPieces[19];
		float x2 = engine.renderer.xposPieces[2];
		// Code 1 sends one piece's turned position (-y, x), so a piece at (0.3, 0.1) goes to
		// (-0.1, 0.3). The host turns the other pieces too, as piece 2's new y, equal to its old
		// x, shows.
		out.writeObject(++sent + "|1#" + (-y19) + "," + x19);
		out.flush();
		await("the turned pieces", () -> Math.abs(engine.renderer.xposPieces[19] + y19) < 1e-5f);
		assertEquals(x2, engine.renderer.yposPieces[2], 1e-5f);
		// Code 2 places the peer's striker, which the host then shows at x 0.2.
		out.writeObject(++sent + "|2#0.20000000,0.61900000");
		out.flush();
		await("the peer's striker", () -> engine.renderer.xposPieces[0] == 0.2f);
		// Code 10 carries the position, the aim and the peer's board; the shot must move the
		// striker with a negative y speed.
		out.writeObject(++sent + "|10#0.25000000,0.61900000,-0.05000000,0.20000000#" + engine.remoteDump());
		out.flush();
		await("the peer's shot", () -> engine.shootingProgress);
		assertTrue("towards the centre", engine.speedy[0] < 0);
		await("the host's turn", () -> engine.currentPlayer == 0 && !engine.piecesMoving);

		// the peer starts the next game: the seats are swapped here too
		out.writeObject(++sent + "|20#0");
		out.flush();
		await("the next game", () -> "Human".equals(host.player2Label.getText().toString()));
		assertEquals(4, host.gameConfig.getPlayerType(0));

		// Code 30 says the peer left, and the host shows it as an alert.
		out.writeObject(++sent + "|30#NULL");
		out.flush();
		await("the peer left", () -> shown("The network player has left the board..."));
		socket.close();
	}

	@Test
	public void clientConnectsWithItsTokenAndTakesTheHostsBoardAndMoves() throws Exception {
		// setReuseAddress takes effect only before bind. It lets 4448 be bound again while an
		// earlier test's connection on that port is still closing.
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", 4448));
		// The client connects out to 4448; the server is closed after that one accept.
		GameActivity.PlaceholderFragment client = board(false, -5, -1);
		Socket socket = server.accept();
		server.close();
		ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
		out.flush();
		ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
		assertEquals("token|" + TOKEN, token(in));
		// the client has sent a ping of its own: the host counts its messages apart
		ping(in);
		int counter = 0;

		// The host's board is the client's own dump with one entry set to 0. The awaits show that
		// this clears piece 16 and puts 1 on the black score.
		String[] dump = client.engine.remoteDump().split(",");
		dump[7 + 16 * 3 + 2] = "0";
		out.writeObject(++counter + "|" + String.join(",", dump));
		out.flush();
		await("the host's board", () -> client.engine.renderer.presents[16] == 0);
		await("the score panel", () -> "1".equals(client.blackScoreView.getText().toString()));

		// Code 2 moves the host's striker; code 3 carries its aim and turns on shooting mode here.
		out.writeObject(++counter + "|2#0.30000000,-0.61900000");
		out.flush();
		await("the host's striker", () -> client.engine.renderer.xposPieces[0] == 0.3f);
		out.writeObject(++counter + "|3#0.10000000,-0.20000000");
		out.flush();
		await("the host's aim", () -> client.engine.renderer.shootingMode && client.engine.renderer.shootingY == -0.2f);
		socket.close();
	}
}
