package com.zenralio.net.wbp.datalayer.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class CodecTest {

	@Test
	public void headerWithTimestampFragmentAndCommandKeepsEveryField() {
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
}
