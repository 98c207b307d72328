/*
 * Drives RitzioBoard against ShadowRitzioBoard under Robolectric. Before each test a board is
 * plugged in and opened with a permission PendingIntent. The tests then check key and lamp masks
 * from end to end, and how the board judges replies queued on the shadow. The shadow keeps the
 * held keys, the last lamp mask and the next reply, so a test sets these before the board call
 * that reads them.
 */
package com.example.user.ritziokeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RitzioBoardTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final UsbManager manager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
	private UsbDevice device;
	private RitzioBoard board;

	private boolean open(RitzioBoard board) {
		return board.openBoard(PendingIntent.getBroadcast(app, 0, new Intent("permission"), PendingIntent.FLAG_IMMUTABLE));
	}

	@Before
	public void open() {
		device = ShadowRitzioBoard.plugIn(app);
		board = new RitzioBoard(manager);
		assertTrue(open(board));
	}

	/**
	 * Cuts each int to its low byte, so values above 0x7F need no cast, and queues the result as
	 * the shadow's next answer. Returns what recvData makes of it in a buffer of capacity bytes.
	 */
	private int receive(int capacity, int... reply) {
		byte[] raw = new byte[reply.length];
		for (int i = 0; i < reply.length; i++) {
			raw[i] = (byte) reply[i];
		}
		ShadowRitzioBoard.answerNext(raw);
		return board.recvData(new byte[capacity]);
	}

	@Test
	public void dleBytesAreDoubledOnTheWireBothWays() {
		// Both masks contain 0x10 and 0x03 bytes, the same values as the frame markers, so the
		// round trip holds only if both ends escape and unescape them alike.
		ShadowRitzioBoard.holdKeys(0x10031010L);
		assertEquals(0x10031010L, board.getAllKeys());
		assertTrue(board.setAllLamps(0x0A0B1003L));
		assertEquals(0x0A0B1003L, ShadowRitzioBoard.lamps());
	}

	@Test
	public void aBoardStillAwaitingPermissionStaysClosed() {
		// With the permission taken back, openBoard fails and the board then answers -1 to a key
		// read instead of a mask.
		shadowOf(manager).revokePermission(device, app.getPackageName());
		RitzioBoard waiting = new RitzioBoard(manager);
		assertFalse(open(waiting));
		assertEquals(-1, waiting.getAllKeys());
	}

	@Test
	public void repliesAreCheckedByTheFrameRules() {
		assertEquals(1, receive(100, RitzioBoard.ACK));

		assertEquals(RitzioBoard.ERROR, receive(100, RitzioBoard.NAK));
		assertEquals("NAK received", board.getError());
		assertEquals(RitzioBoard.ERROR, receive(100, 0x10, 0x02, 2, 0x11, 0x07, 0x15, 0x10, 0x03));
		assertEquals("incorrect checksum", board.getError());
		// The length byte says 5, but only two data bytes follow and there is no end marker.
		assertEquals(RitzioBoard.ERROR, receive(100, 0x10, 0x02, 5, 0x11, 0x07));
		assertEquals("packet is too short", board.getError());
		// Three data bytes arrive for a 2-byte buffer.
		assertEquals(RitzioBoard.ERROR, receive(2, 0x10, 0x02, 3, 0x11, 0x07, 0x01, 0x17, 0x10, 0x03));
		assertEquals("incorrect data length", board.getError());
	}
}
