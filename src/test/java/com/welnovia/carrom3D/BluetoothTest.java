/*
 * Runs the Bluetooth invitation and game-session paths under Robolectric, with a shadow adapter
 * that has one bonded device. Messages this device sends are read back from the shadow socket's
 * output sink. Messages from the peer are written into a shadow socket's input feeder once the
 * shadow server socket reports the device as connected. Each test pairs in pair and stops
 * everything in close.
 */
package com.welnovia.carrom3D;

import static com.welnovia.carrom3D.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Build;
import android.widget.ListView;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

// Bluetooth play: the adapter, the paired device and the sockets are Robolectric's Bluetooth shadows.
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

	static final String EVE = "00:11:22:33:44:55";
	/**
	 * Has the same shape as the tokens the selector makes, so messages carrying it look like ones
	 * this device would send.
	 */
	static final String TOKEN = "v1.15|42";
	BluetoothDevice eve;

	@Before
	public void pair() {
		// The connect permission is granted first, for platform levels that check it on adapter
		// and device calls.
		shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		eve = ShadowBluetoothDevice.newInstance(EVE);
		shadowOf(eve).setName("Eve");
		// A single bonded device, so the paired list is expected to have one row.
		shadowOf(adapter).setBondedDevices(Collections.singleton(eve));
	}

	@After
	public void close() {
		closeAll();
	}

	GameConfig bluetooth() {
		GameConfig config = played("Ann");
		// With this set, the screens are expected to use the Bluetooth listener and sockets
		// instead of the WiFi ones.
		config.useBluetooth = true;
		return config;
	}

	// the one message this device sent to Eve's invitation service
	String sentToEve() throws Exception {
		BluetoothSocket socket = eve.createRfcommSocketToServiceRecord(BTUnicastServer.SERVICE_UUID);
		// Reads what was written for this device and service UUID, then resets the shadow device
		// state so that the next call sees only the next message.
		String message = read(shadowOf(socket).getOutputStreamSink());
		ShadowBluetoothDevice.reset();
		return message;
	}

	// Eve connects to the selector's Bluetooth listener and sends one message
	void fromEve(GameSelectorActivity.PlaceholderFragment fragment, String message) throws Exception {
		// A connection can be offered only once the listener thread runs and owns its server
		// socket.
		await("the listener", () -> fragment.btunicastServer != null && fragment.btunicastServer.isAlive());
		BluetoothSocket socket = shadowOf(fragment.btunicastServer.serverSocket).deviceConnected(eve);
		write(shadowOf(socket).getInputStreamFeeder(), message);
	}

	@Test
	public void selectorTakesAndSendsInvitationsAndAnswersOverBluetooth() throws Exception {
		bluetooth().saveConfigs();
		GameSelectorActivity activity = start(GameSelectorActivity.class).get();
		GameSelectorActivity.PlaceholderFragment fragment = SelectorTest.fragment(activity);
		// Bluetooth play must start only the Bluetooth listener.
		assertNull("no WiFi listener", fragment.unicastServer);

		// the dialog of paired devices
		SelectorTest.seat(activity, 1).setSelection(5);
		idle();
		AlertDialog paired = dialog();
		ListView list = (ListView) paired.findViewById(R.id.filled_list);
		assertEquals(1, list.getCount());
		list.performItemClick(null, 0, 0);
		// Picking the row fills the address field with the device's address.
		assertEquals(EVE, NetworkTest.text(paired, R.id.edit_ip));
		paired.findViewById(R.id.button_invite).performClick();
		idle();
		String invitation = sentToEve();
		// Only the shape is checked: code 2, then fields ending in this device's model and a token
		// whose number changes from run to run.
		assertTrue(invitation, invitation.matches("2,.*,Human,1," + Build.MODEL + ",v1\\.15\\|-?\\d+"));
		// The token after the last comma is the one the selector keeps for matching the answer.
		assertEquals(invitation.substring(invitation.indexOf(",v1.15|") + 1), fragment.gameConfig.networkToken);
		assertTrue(fragment.networkWaitingState);

		// The peer's answer, code 3 with our own token, is expected to make this device the host
		// and start the game.
		fromEve(fragment, "3," + fragment.gameConfig.networkToken);
		await("the game as host", () -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(GameActivity.class.getName(), next(activity).getComponent().getClassName());
		assertTrue(fragment.gameConfig.isNetwokHost);

		fromEve(fragment, "2,0.0.0.0,Eve,1,Pixel," + TOKEN);
		await("the invitation", () -> dialog() != null && dialog().findViewById(R.id.text_message) != null);
		assertEquals("Eve(@" + EVE + "-Pixel) is inviting you to play Carrom 2017 Pro. You will be playing for black.",
				NetworkTest.text(dialog(), R.id.text_message));
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		// Declining answers with the bare code 4.
		assertEquals("4", sentToEve());

		fromEve(fragment, "2,0.0.0.0,Eve,1,Pixel," + TOKEN);
		await("the invitation", () -> dialog().isShowing());
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		// Accepting answers code 3 with the peer's token, not our own.
		assertEquals("3," + TOKEN, sentToEve());
		assertEquals(GameActivity.class.getName(), next(activity).getComponent().getClassName());
		assertEquals("the session looks Eve up by it", EVE, fragment.gameConfig.remoteIp);

		// the connection to Eve fails: the user is told that the answer was not sent
		fromEve(fragment, "2,0.0.0.0,Eve,1,Pixel," + TOKEN);
		await("the invitation", () -> dialog().isShowing());
		// The shadow socket is closed before the answer, so the send is expected to fail and show
		// the failure toast.
		eve.createRfcommSocketToServiceRecord(BTUnicastServer.SERVICE_UUID).close();
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		await("the failure", () -> "The message could not be sent to the remote bluetooth device.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void sessionSocketsConnectTheHostAndTheClientOverBluetooth() throws Exception {
		GameConfig config = bluetooth();
		// The host waits on its own server socket, so the test plays the peer by connecting to it.
		config.player[1] = -5;
		config.isPlayingNetwok = true;
		config.isNetwokHost = true;
		config.networkToken = TOKEN;
		config.saveConfigs();
		GameActivity host = start(GameActivity.class).get();
		await("the host's service", () -> host.childFragment.btserverSocket != null);
		BluetoothSocket socket = shadowOf(host.childFragment.btserverSocket).deviceConnected(eve);
		// The peer's first message is the session token; the host replies with counter 1 and its
		// board dump.
		ObjectOutputStream out = new ObjectOutputStream(shadowOf(socket).getInputStreamFeeder());
		out.writeObject("token|" + TOKEN);
		out.flush();
		// Built after the host has had the chance to write, because the ObjectInputStream
		// constructor reads the stream header.
		ObjectInputStream in = new ObjectInputStream(shadowOf(socket).getOutputStreamSink());
		assertEquals("1|" + host.childFragment.engine.remoteDump(), in.readObject());
		// Stops the host before the same config is saved again as a client.
		closeAll();

		config = bluetooth();
		config.player[0] = -5;
		config.isPlayingNetwok = true;
		config.isNetwokHost = false;
		config.remoteIp = EVE;
		config.networkToken = TOKEN;
		config.saveConfigs();
		GameActivity client = start(GameActivity.class).get();
		// The client connects out to the peer's service, so the test reads the client's writes
		// from this socket.
		socket = eve.createRfcommSocketToServiceRecord(BTUnicastServer.SERVICE_UUID);
		out = new ObjectOutputStream(shadowOf(socket).getInputStreamFeeder());
		// The header is flushed first so that the client's ObjectInputStream constructor, which
		// blocks until it reads one, can finish.
		out.flush();
		in = new ObjectInputStream(shadowOf(socket).getOutputStreamSink());
		// The client speaks first with its token, then a ping, and after that takes numbered board
		// messages.
		assertEquals("token|" + TOKEN, NetworkTest.token(in));
		NetworkTest.ping(in);
		int counter = 0;
		String[] dump = client.childFragment.engine.remoteDump().split(",");
		// Index 7 + 5 * 3 + 2 = 24; the await below confirms that setting it to 0 removes piece 5.
		dump[7 + 5 * 3 + 2] = "0";
		out.writeObject(++counter + "|" + String.join(",", dump));
		out.flush();
		await("the host's board", () -> client.childFragment.engine.renderer.presents[5] == 0);
	}

	@Test
	public void turningBluetoothOnShowsThePairedDevicesAndRestartsTheListener() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		bluetooth().saveConfigs();
		GameSelectorActivity activity = start(GameSelectorActivity.class).get();
		GameSelectorActivity.PlaceholderFragment fragment = SelectorTest.fragment(activity);
		BTUnicastServer listener = fragment.btunicastServer;

		SelectorTest.seat(activity, 1).setSelection(5);
		idle();
		// With the adapter off, choosing the Bluetooth seat asks the user to enable it instead of
		// showing the dialog.
		Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		shadowOf(adapter).setEnabled(true);
		shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
		idle();
		assertEquals(1, ((ListView) dialog().findViewById(R.id.filled_list)).getCount());
		// A new listener thread replaces the one started while Bluetooth was off, which has ended
		// by now.
		assertFalse(listener.isAlive());
		assertTrue(fragment.btunicastServer.isAlive());
	}
}
