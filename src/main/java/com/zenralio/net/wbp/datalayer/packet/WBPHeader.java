/*
 * Models a WBP packet header and converts it to and from bytes. The wire layout is a four-byte
 * start marker, three flag bytes and a type byte, then fixed fields. Optional fields follow,
 * chosen by bits in flag[0] and by the type, then the content length and a trailing CRC32 over all
 * preceding header bytes. guessHeaderLength derives the size from those bits, and parse and
 * toBytes both rely on it, so a field added in one of the three has to be added in all. The
 * setters for timestamp, fragment size and command keep flag[0] in step with their values.
 */
package com.zenralio.net.wbp.datalayer.packet;

import com.zenralio.net.wbp.exception.WBPError;
import com.zenralio.net.wbp.exception.WBPException;
import com.zenralio.net.wbp.utils.NumberUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;

public class WBPHeader {
	public static final byte[] START_FLAG = { '$', '#', '!', '>' }; // 起始标志

	/**
	 * Bits in flag[0] marking optional fields, one bit each.
	 */
	public static final byte TIMESTAMP_FLAG = 0x1;
	public static final byte FRAGMENT_FLAG = 0x2;
	public static final byte COMMAND_FLAG = 0x4;
	/**
	 * Type byte values; RESPONSE adds a four-byte response code and NOTIFY a four-byte
	 * subscription id to the header.
	 */
	public static final byte REQUEST = 0x01;
	public static final byte RESPONSE = 0x02;
	public static final byte NOTIFY = 0x03;
	public static final byte FEEDBACK = 0x04;
	public static final byte ACK = 0x05;
	public static final byte HI = 0x07;
	public static final byte HELLO = 0x08;
	/**
	 * Size with no optional fields: 4 marker + 3 flag + 1 type + 8 sid0 + 2 windowid + 2 sn0 + 2
	 * sn + 2 timeout + 4 content length + 4 CRC = 32.
	 */
	public static final int MIN_HEADER_LEN = 32;
	public static final int MAX_HEADER_LEN = 48;

	private byte[] flag = new byte[3]; // 包头标志，3个字节
	private byte type = REQUEST; // 类型，1个字节，其中类型:消息类型，1请求，2响应，3通知,4反馈
	private long sid0 = 0;
	private int windowid = 0;
	private int sn0 = 0; // 流水号1
	private long tiemstamps = -1; // 消息发送时间戳，8个字节
	private int sn = 0; // 包序号，流水号2，2个字节
	private int timeout = 0; //超时时间
	private short fragmentSize = -1;
	private short fragmentNo = -1;
	private int command = -1; // 数据类型commandType，4个字节
	private int contentType = -1;
	private int contentLength = 0; // 内容长度，4个字节
	private int respCode = 0;
	private int subscribeId = 0; // 订阅id,整型
	private int crc32; // 冗余校验,4个字节。占4个字节

	public WBPHeader() {

	}

	/**
	 * Copies field by field; crc32 stays 0 until toBytes computes it. setFlag runs first, and the
	 * later setters for timestamp, fragment size and command then re-derive their bits from the
	 * copied values.
	 */
	public WBPHeader(WBPHeader packet) {
		this.setFlag(packet.getFlag());
		this.setType(packet.getType());
		this.setSid0(packet.getSid0());
		this.setWindowid(packet.getWindowid());
		this.setSn0(packet.getSn0());
		this.setTiemstamps(packet.getTiemstamps());
		this.setSn(packet.getSn());
		this.setTimeout(packet.getTimeout());
		this.setFragmentNo(packet.getFragmentNo());
		this.setFragmentSize(packet.getFragmentSize());
		this.setCommand(packet.getCommand());
		this.setContentLength(packet.getContentLength());
		this.setContentType(packet.getContentType());
		this.setRespCode(packet.getRespCode());
		this.setSubscribeId(packet.getSubscribeId());
	}

	/**
	 * The marker is checked first: input shorter than four bytes is zero-padded by Arrays.copyOf
	 * and fails that check instead of throwing. The data then has to hold 32 bytes, and then the
	 * full length sized from flag and type.
	 */
	public static WBPHeader parse(byte[] data) throws WBPException {
		byte[] startFlag = Arrays.copyOf(data, START_FLAG.length);
		if (!isStartFlag(startFlag)) {
			throw new WBPException(WBPError.noHeaderStartFlag);
		}
		if (data.length < WBPHeader.MIN_HEADER_LEN) {
			throw new WBPException(WBPError.notEnoughHeaderData);
		}
		byte[] flag = Arrays.copyOfRange(data, 4, 7);
		byte type = data[7];
		int headerLength = WBPHeader.guessHeaderLength(flag, type);
		if (data.length < headerLength) {
			throw new WBPException(WBPError.notEnoughHeaderData);
		}
		// The last four header bytes hold the checksum, compared with the CRC32 of every byte
		// before them, so a corrupt header is rejected before any field is read.
		int crc32 = NumberUtils.byte4ToInt(data, (headerLength - 4));
		byte[] headerData = Arrays.copyOf(data, (headerLength - 4));
		CRC32 headerCRC32 = new CRC32();
		headerCRC32.update(headerData);
		if (crc32 != (int) headerCRC32.getValue()) {
			throw new WBPException(WBPError.notPassHeaderDataValidate);
		}
		WBPHeader header = new WBPHeader();
		header.setFlag(flag);
		header.setType(headerData[7]);
		// Fields are read in the order toBytes writes them, each optional one only when its flag
		// bit or the type says it is present; offset 8 is just past marker, flag and type.
		int index = 8;
		header.setSid0(NumberUtils.byte8ToLong(headerData, index));
		index += 8;
		header.setWindowid(NumberUtils.byte2ToShort(headerData, index));
		index += 2;
		header.setSn0(NumberUtils.byte2ToShort(headerData, index));
		index += 2;
		if (header.isHaveTimestamp()) {
			// A decoded timestamp of 0 or less clears the timestamp bit again through
			// setTiemstamps.
			header.setTiemstamps(NumberUtils.byte8ToLong(headerData, index));
			index += 8;
		}
		header.setSn(NumberUtils.byte2ToShort(headerData, index));
		index += 2;
		header.setTimeout(NumberUtils.byte2ToShort(headerData, index));
		index += 2;
		if (header.isHaveFragment()) {
			header.setFragmentSize(NumberUtils.byte2ToShort(headerData, index));
			index += 2;
			header.setFragmentNo(NumberUtils.byte2ToShort(headerData, index));
			index += 2;
		}
		if (header.isHaveCommand()) {
			header.setCommand(NumberUtils.byte4ToInt(headerData, index));
			index += 4;
		}
		if (header.getType() == WBPHeader.RESPONSE) {
			header.setRespCode(NumberUtils.byte4ToInt(headerData, index));
			index += 4;
		} else if (header.getType() == WBPHeader.NOTIFY) {
			header.setSubscribeId(NumberUtils.byte4ToInt(headerData, index));
			index += 4;
		}
		header.setContentLength(NumberUtils.byte4ToInt(headerData, index));
		index += 4;
		header.setCrc32(crc32);
		return header;
	}

	public static boolean isStartFlag(byte[] flag) {
		return Arrays.equals(flag, WBPHeader.START_FLAG);
	}

	/**
	 * Example: flag[0] = 0x5 (timestamp and command) with type RESPONSE gives 32 + 8 + 4 + 4 = 48
	 * bytes.
	 */
	public static int guessHeaderLength(byte[] _flag, int type) {
		int result = WBPHeader.MIN_HEADER_LEN;
		byte flag1 = _flag[0];
		if (WBPHeader.isHaveTimestamp(flag1)) {
			result += 8;
		}
		if (WBPHeader.isHaveFragment(flag1)) {
			result += 4;
		}
		if (WBPHeader.isHaveCommand(flag1)) {
			result += 4;
		}
		if (type == WBPHeader.RESPONSE) {
			result += 4;
		} else if (type == WBPHeader.NOTIFY) {
			result += 4;
		}
		return result;
	}

	public static boolean isHaveTimestamp(byte flag) {
		return (flag & WBPHeader.TIMESTAMP_FLAG) == WBPHeader.TIMESTAMP_FLAG;
	}

	public static boolean isHaveFragment(byte flag) {
		return (flag & WBPHeader.FRAGMENT_FLAG) == WBPHeader.FRAGMENT_FLAG;
	}

	public static boolean isHaveCommand(byte flag) {
		return (flag & WBPHeader.COMMAND_FLAG) == WBPHeader.COMMAND_FLAG;
	}

	public int getHeaderLength() {
		return WBPHeader.guessHeaderLength(this.flag, this.type);
	}

	/**
	 * Returns the live array, so changing it changes which optional fields toBytes writes.
	 */
	public byte[] getFlag() {
		return flag;
	}

	public void setFlag(byte[] flag) {
		// Stores a three-byte copy, so later changes to the caller's array leave this header
		// alone; a shorter input is zero-padded.
		this.flag = Arrays.copyOfRange(flag, 0, 3);
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public long getTiemstamps() {
		return tiemstamps;
	}

	/**
	 * A value of 0 or less, including the default -1, clears the bit, and the eight timestamp
	 * bytes are then left out.
	 */
	public void setTiemstamps(long tiemstamps) {
		this.tiemstamps = tiemstamps;
		if (this.tiemstamps > 0) {
			flag[0] |= WBPHeader.TIMESTAMP_FLAG;
		} else {
			flag[0] &= ~WBPHeader.TIMESTAMP_FLAG;
		}
	}

	public int getSn() {
		return sn;
	}

	public void setSn(int sn) {
		this.sn = sn;
	}

	public short getFragmentSize() {
		return fragmentSize;
	}

	/**
	 * Only a positive size sets the fragment bit; fragmentNo is written alongside it but has no
	 * bit of its own.
	 */
	public void setFragmentSize(short fragmentSize) {
		this.fragmentSize = fragmentSize;
		if (this.fragmentSize > 0) {
			this.flag[0] |= WBPHeader.FRAGMENT_FLAG;
		} else {
			this.flag[0] &= ~WBPHeader.FRAGMENT_FLAG;
		}
	}

	public short getFragmentNo() {
		return fragmentNo;
	}

	public void setFragmentNo(short fragmentNo) {
		this.fragmentNo = fragmentNo;
	}

	public int getCommand() {
		return command;
	}

	/**
	 * Any command other than -1 sets the command bit, so the field is written.
	 */
	public void setCommand(int command) {
		this.command = command;
		if (this.command != -1) {
			this.flag[0] |= WBPHeader.COMMAND_FLAG;
		} else {
			this.flag[0] &= (~WBPHeader.COMMAND_FLAG);
		}
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public int getContentLength() {
		return contentLength;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	public int getCrc32() {
		return crc32;
	}

	public void setCrc32(int crc32) {
		this.crc32 = crc32;
	}

	public int getSn0() {
		return sn0;
	}

	public void setSn0(int sn0) {
		this.sn0 = sn0;
	}

	public boolean isHaveTimestamp() {
		return WBPHeader.isHaveTimestamp(this.getFlag()[0]);
	}

	public boolean isHaveFragment() {
		return WBPHeader.isHaveFragment(this.getFlag()[0]);
	}

	public boolean isHaveCommand() {
		return WBPHeader.isHaveCommand(this.getFlag()[0]);
	}

	/**
	 * Sizes the buffer with getHeaderLength, so the returned backing array is exactly the header
	 * length.
	 */
	public byte[] toBytes() {
		ByteBuffer byteBuffer = ByteBuffer.allocate(this.getHeaderLength());
		byteBuffer.clear();
		byteBuffer.put(WBPHeader.START_FLAG);
		byteBuffer.put(this.getFlag());
		byteBuffer.put(this.getType());
		byteBuffer.put(NumberUtils.longTobyte8(this.getSid0()));
		// windowid, sn0, sn and timeout are cast to short and sent as two bytes each, so only
		// their low 16 bits survive.
		byteBuffer.put(NumberUtils.shortToByte2((short)this.getWindowid()));
		byteBuffer.put(NumberUtils.shortToByte2((short) this.getSn0()));
		if (this.isHaveTimestamp()) {
			byteBuffer.put(NumberUtils.longTobyte8(this.getTiemstamps()));
		}
		byteBuffer.put(NumberUtils.shortToByte2((short) this.getSn()));
		byteBuffer.put(NumberUtils.shortToByte2((short)this.getTimeout()));
		if (this.isHaveFragment()) {
			byteBuffer.put(NumberUtils.shortToByte2(this.getFragmentSize()));
			byteBuffer.put(NumberUtils.shortToByte2(this.getFragmentNo()));
		}
		if (this.isHaveCommand()) {
			byteBuffer.put(NumberUtils.intToByte4(this.getCommand()));
		}
		if (this.getType() == WBPHeader.RESPONSE) {
			byteBuffer.put(NumberUtils.intToByte4(this.getRespCode()));
		} else if (this.getType() == WBPHeader.NOTIFY) {
			byteBuffer.put(NumberUtils.intToByte4(this.getSubscribeId()));
		}
		byteBuffer.put(NumberUtils.intToByte4(this.getContentLength()));
		// Copies everything written so far, all but the last four bytes, to compute the CRC; the
		// result is also stored in crc32.
		byte[] data = new byte[byteBuffer.position()];
		for (int i = 0; i < byteBuffer.position(); i++) {
			data[i] = byteBuffer.get(i);
		}
		CRC32 headerCRC32 = new CRC32();
		headerCRC32.update(data);
		this.setCrc32((int) headerCRC32.getValue());
		byteBuffer.put(NumberUtils.intToByte4(this.getCrc32()));
		byteBuffer.flip();
		return byteBuffer.array();
	}
	
	/**
	 * Encodes a default header, type REQUEST with no optional bits set, into 32 bytes and parses
	 * them back.
	 */
	public static void main(String[] args){
		WBPHeader header = new WBPHeader();
		header.setSn0(100);
		header.setSn(1);
		WBPHeader.parse(header.toBytes());
	}

	public int getRespCode() {
		return respCode;
	}

	public void setRespCode(int respCode) {
		this.respCode = respCode;
	}

	public int getSubscribeId() {
		return subscribeId;
	}

	public void setSubscribeId(int subscribeId) {
		this.subscribeId = subscribeId;
	}

	public long getSid0() {
		return sid0;
	}

	public void setSid0(long sid0) {
		this.sid0 = sid0;
	}

	public int getWindowid() {
		return windowid;
	}

	public void setWindowid(int windowid) {
		this.windowid = windowid;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}	
}
