/*
 * Tests the packet codec. Headers with the optional timestamp, fragment and command fields survive
 * a round trip. Response, notify and hi packets keep their own fields. A short or altered header
 * is refused with a distinct error. The stream parser skips junk and keeps a half packet for the
 * next call. Fragments combine in any order.
 */
package com.zenralio.net.wbp.datalayer.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenralio.net.wbp.exception.WBPError;
import com.zenralio.net.wbp.exception.WBPException;
import com.zenralio.net.wbp.packet.WBPNotify;
import com.zenralio.net.wbp.packet.WBPRequest;
import com.zenralio.net.wbp.packet.WBPResponse;
import com.zenralio.net.wbp.translayer.address.IPAddress;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class CodecTest {
	private final IPAddress to = new IPAddress("127.0.0.1", 9000);

	private static WBPPacket request(int sn, int bodyLength) {
		byte[] body = new byte[bodyLength];
		// Seeding with sn gives each request a distinct body that repeats from run to run.
		new Random(sn).nextBytes(body);
		WBPRequest req = new WBPRequest();
		req.setSn(sn);
		req.setBody(body);
		return req.toPacket();
	}

	private static WBPPacket reparse(WBPPacket0 p) {
		// Encodes the packet to a DataPacket and parses it back, the path a received datagram
		// takes.
		return WBPPacket.parse(p.toDPacket());
	}

	private static WBPError parseError(byte[] data) {
		try {
			WBPHeader.parse(data);
			// Success is mapped to WBPError.ok, so each case is checked with one equality.
			return WBPError.ok;
		} catch (WBPException e) {
			return e.getError();
		}
	}

	@Test
	public void headerWithTimestampFragmentAndCommandKeepsEveryField() {
		// Every field gets a distinct, non-default value, so a field read from the wrong offset
		// shows as a mismatch.
		WBPHeader header = new WBPHeader();
		header.setType(WBPHeader.RESPONSE);
		header.setSid0(123456789L);
		header.setWindowid(9);
		header.setSn0(300);
		header.setTiemstamps(1700000000000L);
		header.setSn(42);
		header.setTimeout(3000);
		header.setFragmentNo((short) 2);
		header.setFragmentSize((short) 5);
		header.setCommand(7);
		header.setRespCode(3001);
		header.setContentLength(1000);

		WBPHeader parsed = WBPHeader.parse(header.toBytes());
		assertEquals(WBPHeader.RESPONSE, parsed.getType());
		assertEquals(123456789L, parsed.getSid0());
		assertEquals(9, parsed.getWindowid());
		assertEquals(300, parsed.getSn0());
		assertEquals(1700000000000L, parsed.getTiemstamps());
		assertEquals(42, parsed.getSn());
		assertEquals(3000, parsed.getTimeout());
		assertEquals(2, parsed.getFragmentNo());
		assertEquals(5, parsed.getFragmentSize());
		assertEquals(7, parsed.getCommand());
		assertEquals(3001, parsed.getRespCode());
		assertEquals(1000, parsed.getContentLength());

		// A command alone turns on no other optional field.
		WBPHeader plain = new WBPHeader();
		plain.setType(WBPHeader.RESPONSE);
		plain.setCommand(7);
		plain.setRespCode(3001);
		parsed = WBPHeader.parse(plain.toBytes());
		assertFalse(parsed.isHaveTimestamp() || parsed.isHaveFragment());
		assertEquals(7, parsed.getCommand());
		assertEquals(3001, parsed.getRespCode());
	}

	@Test
	public void eachTypeKeepsItsOwnFields() {
		WBPResponse resp = new WBPResponse(to);
		resp.setSn(3);
		resp.setResponseCode(3001);
		resp.setBody("answer".getBytes());
		WBPPacket p = reparse(resp.toPacket());
		assertTrue(p.isResponse());
		assertEquals(3001, p.getHeader().getRespCode());
		assertArrayEquals("answer".getBytes(), p.getContent());

		WBPNotify notify = new WBPNotify(to);
		notify.setSubscribeId(42);
		notify.setBody("news".getBytes());
		p = reparse(notify.toPacket());
		assertTrue(p.isNotify());
		assertEquals(42, p.getHeader().getSubscribeId());
		assertArrayEquals("news".getBytes(), p.getContent());

		// The test expects the third argument to come back as the sn, and the timestamp set at
		// build time to survive parsing.
		WBPPacket hi = WBPPacket.buildHi(to, 0, 5);
		p = reparse(hi);
		assertTrue(p.isHi());
		assertEquals(5, p.getHeader().getSn());
		assertEquals(hi.getHeader().getTiemstamps(), p.getHeader().getTiemstamps());
	}

	@Test
	public void damagedOrShortHeaderIsRefused() {
		byte[] data = request(1, 10).toDPacket().getData();
		// Twenty bytes are too few for a header, which gives notEnoughHeaderData.
		assertEquals(WBPError.notEnoughHeaderData, parseError(Arrays.copyOf(data, 20)));
		// Flipping one bit keeps the length but fails the header validation, which gives
		// notPassHeaderDataValidate.
		data[10] ^= 1;
		assertEquals(WBPError.notPassHeaderDataValidate, parseError(data));
	}

	@Test
	public void streamSkipsGarbageAndKeepsAHalfPacketForTheNextCall() {
		byte[] one = request(1, 100).toDPacket().getData();
		byte[] two = request(2, 100).toDPacket().getData();
		ByteBuffer stream = ByteBuffer.allocate(1024);
		// The buffer holds 8 junk bytes, all of packet one, then the first half of packet two.
		stream.put("garbage!".getBytes()).put(one).put(two, 0, two.length / 2);

		// Read as NetDataLayer reads a stream: until too few bytes are left.
		List<WBPPacket> packets = new ArrayList<WBPPacket>();
		// Errors other than notEnoughHeaderData, such as those from the junk, are swallowed and
		// parsing is retried; the cap of 10 keeps the loop from running forever.
		for (int i = 0; i < 10; i++) {
			try {
				packets.add(WBPPacket.parse(stream, to, to));
			} catch (WBPException e) {
				if (e.getError() == WBPError.notEnoughHeaderData)
					break;
			}
		}
		assertEquals(1, packets.size());
		// The content equals the last 100 bytes of the encoding, which are packet one's body.
		assertArrayEquals(Arrays.copyOfRange(one, one.length - 100, one.length), packets.get(0).getContent());

		// Once the second half is appended, parsing completes packet two, which shows its first
		// half was kept in the buffer.
		stream.put(two, two.length / 2, two.length - two.length / 2);
		assertEquals(2, WBPPacket.parse(stream, to, to).getHeader().getSn());
	}

	@Test
	public void fragmentsCombineInAnyOrder() {
		WBPPacket p = request(1, 2500);
		byte[] body = p.getContent();
		// 2500 bytes at up to 1000 per fragment make three fragments, of 1000, 1000 and 500 bytes.
		p.fragment(1000);
		List<WBPFragment> fragments = new ArrayList<WBPFragment>(p.getFragments().values());
		assertEquals(3, fragments.size());
		Collections.shuffle(fragments, new Random(3));

		// After the seeded shuffle, the header is copied from whichever fragment comes first, so
		// any fragment has to be able to start the packet.
		WBPPacket whole = new WBPPacket(new WBPHeader(fragments.get(0).getHeader()));
		whole.addFragment(fragments.get(0));
		whole.addFragment(fragments.get(1));
		assertFalse(whole.isComplete());
		whole.addFragment(fragments.get(2));
		assertTrue(whole.isComplete());
		whole.combine();
		assertArrayEquals(body, whole.getContent());
	}
}
