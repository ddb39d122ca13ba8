/*
 * Models one packet of the WBP data layer: a header plus an optional content array, with the
 * addresses it came from and goes to. Static builders make the handshake packets; hi/hello and
 * feedback/ack are made in pairs, where the reply goes back to the sender with the same sid0, sn
 * and timestamp. Two parse methods decode a datagram or a stream buffer. Large content is split by
 * fragment into a number-ordered map of fragments. On the receiving side fragments are collected
 * with addFragment, checked with isComplete and joined back into content with combine.
 */
package com.zenralio.net.wbp.datalayer.packet;

import com.zenralio.net.wbp.exception.WBPError;
import com.zenralio.net.wbp.exception.WBPException;
import com.zenralio.net.wbp.translayer.address.IAddress;
import com.zenralio.net.wbp.translayer.packet.DataPacket;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class WBPPacket extends WBPPacket0{
	private IAddress from;
	private IAddress to;
	/**
	 * Keyed by fragment number; the TreeMap keeps keys ascending, so iteration follows fragment
	 * order. Stays null until the first addFragment call.
	 */
	private Map<Integer,WBPFragment> fragments = null;
	/**
	 * Set to the wall-clock time in milliseconds when the packet object is built, not when it was
	 * sent.
	 */
	private long createTime;
	private int cacheTime;
	
	public WBPPacket(WBPHeader header, byte[] content) {
		super(header, content);
		from = null;
		to = null;		
		this.setCreateTime(System.currentTimeMillis());
	}

	public WBPPacket(WBPHeader header) {
		this(header,null);		
	}
	
	/**
	 * Every built packet has sn0 set to 0 and no content; callers add content afterwards.
	 */
	public static WBPPacket buildPacket(IAddress to,long sid0,int sn,int type){
		WBPHeader header = new WBPHeader();
		header.setSid0(sid0);
		header.setSn0(0);
		header.setSn(sn);
		header.setType((byte) type);
		WBPPacket p = new WBPPacket(header);
		p.setTo(to);
		return p;
	}
	
	public static WBPPacket buildFeedback(IAddress to, long sid0, int sn){
		WBPPacket feedback = buildPacket(to,sid0,sn,WBPHeader.FEEDBACK);
		feedback.getHeader().setTiemstamps(System.currentTimeMillis());
		return feedback;
	}
	
	/**
	 * The ack goes to the feedback's sender and reuses its timestamp unchanged, so the timestamp
	 * set in buildFeedback makes the round trip.
	 */
	public static WBPPacket buildAck(WBPPacket feedback){
		WBPPacket ack = buildPacket(feedback.getFrom(), feedback.getHeader().getSid0(), feedback.getHeader().getSn(),WBPHeader.ACK);
		ack.getHeader().setTiemstamps(feedback.getHeader().getTiemstamps());
		return ack;
	}
	
	public static WBPPacket buildHi(IAddress to, long sid0, int sn){
		WBPPacket hi = buildPacket(to,sid0,sn,WBPHeader.HI);
		hi.getHeader().setTiemstamps(System.currentTimeMillis());
		return hi;
	}
	
	public static WBPPacket buildHello(WBPPacket hi){
		WBPPacket hello = buildPacket(hi.getFrom(), hi.getHeader().getSid0(), hi.getHeader().getSn(),WBPHeader.HELLO);
		hello.getHeader().setTiemstamps(hi.getHeader().getTiemstamps());
		return hello;
	}
	
	/**
	 * Returns null for non-datagram packets or when the header parser returns null. The content is
	 * every byte after the header to the end of the data array.
	 */
	public static WBPPacket parse(DataPacket packet) {
		if (packet.getType() != DataPacket.DataType.Datagram) {
			return null;
		}

		byte[] data = packet.getData();
		WBPHeader header = WBPHeader.parse(data);
		if (header == null) {
			return null;
		}
		WBPPacket p = null;

		if (header.getContentLength() > 0) {

			p = new WBPPacket(header, Arrays.copyOfRange(data, header.getHeaderLength(), data.length));
		} else {
			p = new WBPPacket(header);
		}
		p.setFrom(packet.getFrom());
		p.setTo(packet.getTo());
		return p;
	}
	
	/**
	 * The buffer must arrive in write mode. It is flipped for reading and compacted back to write
	 * mode in the finally block, so unread bytes stay at its start for the next call.
	 */
	public static WBPPacket parse(ByteBuffer data, IAddress from,IAddress to) throws WBPException {
		try {
			data.flip();
			
			if (data.limit() < WBPHeader.MIN_HEADER_LEN){
				throw new WBPException(WBPError.notEnoughHeaderData);
			}
			// Copies at most MAX_HEADER_LEN bytes with absolute gets, which leave the buffer
			// position unchanged, so a failed header parse consumes nothing unless the catch below
			// reads the start flag.
			int headerLen = WBPHeader.MAX_HEADER_LEN;
			if (data.limit() < headerLen){
				headerLen = data.limit();
			}
			byte[] headerData = new byte[headerLen];

			for (int i = 0; i < headerLen; i++) {
				headerData[i] = data.get(i);
			}
			
			WBPHeader header = null;
			try {
				header = WBPHeader.parse(headerData);
			} catch (WBPException e) {
				// skip past the start flag so the next parse can resync
				switch (e.getError()) {
				case noHeaderStartFlag:
				case notPassHeaderDataValidate:
					data.get(headerData,0,WBPHeader.START_FLAG.length);
					break;
				default:
					break;
				}
				
				throw e;
			}
			WBPPacket p = null;

			if (header.getContentLength() > 0) {
				// Summed as long so a large content length cannot overflow int. If too few bytes
				// have arrived, nothing is consumed and compact keeps the partial packet.
				long len = (long) header.getHeaderLength() + (long) header.getContentLength();
				if (data.limit() < len){
					throw new WBPException(WBPError.notEnoughHeaderData);
				}
				byte[] content = new byte[header.getContentLength()];
				// These relative reads move the position past this packet, so compact drops it and
				// keeps any following bytes.
				data.get(headerData,0,header.getHeaderLength());
				data.get(content, 0, header.getContentLength());
				p = new WBPPacket(header, content);
			} else {
				data.get(headerData,0,header.getHeaderLength());
				p = new WBPPacket(header);
			}
			p.setFrom(from);
			p.setTo(to);
			
			return p;
		} finally {
			data.compact();
		}
	}
	/**
	 * True for unfragmented packets; a fragmented one is complete once the map holds as many
	 * fragments as the header's fragment size.
	 */
	public boolean isComplete(){
		if(isFragment()){
			if(getHeader().getFragmentSize() != fragments.size()){
				return false;
			}
		}
		return true;
	}
	
	public IAddress getFrom() {
		return from;
	}

	public void setFrom(IAddress from) {
		this.from = from;
	}

	public IAddress getTo() {
		return to;
	}

	public void setTo(IAddress to) {
		this.to = to;
	}
	
	public void addFragment(WBPFragment fragment){
		if(fragments==null){
			fragments = new TreeMap<Integer,WBPFragment>( );
		}
		fragments.put(fragment.getFragmentNo(), fragment);
	}
	
	public void combine(){
		if(fragments == null){
			return;
		}
		if(getHeader().getFragmentSize()!=fragments.size() && !fragments.isEmpty()){
			return;
		}
		
		// The buffer size is the sum of each fragment's header content length, and the contents
		// are put in ascending fragment number order.
		int contentLength = 0;
		for(Iterator<Integer> it = fragments.keySet().iterator();it.hasNext();){
			WBPFragment fragment = fragments.get(it.next());
			contentLength += fragment.getHeader().getContentLength();
		}
		
		ByteBuffer buff = ByteBuffer.allocate(contentLength);
		for(Iterator<Integer> it = fragments.keySet().iterator();it.hasNext();){
			WBPFragment fragment = fragments.get(it.next());
			buff.put(fragment.getContent());
		}
		buff.flip();
		// setContent copies the joined array and sets the header content length to its size.
		setContent(buff.array());
	}
	
	public boolean isFragment(){
		if(getHeader().getFragmentSize()>1){
			return true;
		}
		return false;
	}
	
	/**
	 * Fragment count is content length divided by fragmentMaxBytes, rounded up. For example, 2500
	 * bytes with a max of 1000 gives 3 fragments covering 0 to 1000, 1000 to 2000 and 2000 to
	 * 2500. With a count of 1 or less nothing is split. fragmentMaxBytes must be positive.
	 */
	public void fragment(int fragmentMaxBytes){
		int contentLength = getContentLength();
		short fragmentSize = (short) (contentLength/fragmentMaxBytes + (contentLength%fragmentMaxBytes==0?0:1));
		if(fragmentSize>1 && contentLength >0){
			for(short i=1;i<=fragmentSize;i++){
				// Every fragment copies this packet's header, so its fragment size and number are
				// its own.
				WBPFragment fragment = new WBPFragment(getHeader(),null);
				fragment.getHeader().setFragmentSize(fragmentSize);
				fragment.getHeader().setFragmentNo(i);
				byte[] contents = null;
				if(i==fragmentSize){
					contents = Arrays.copyOfRange(getContent(), (i-1)*fragmentMaxBytes, contentLength);
				}else{
					contents = Arrays.copyOfRange(getContent(), (i-1)*fragmentMaxBytes, i*fragmentMaxBytes);
				}
				fragment.setContent(contents);
				addFragment(fragment);
			}
			// This packet's own header gets the fragment size only after all fragments exist, and
			// its content is kept.
			getHeader().setFragmentSize(fragmentSize);
		}
		
	}

	public Map<Integer,WBPFragment> getFragments() {
		return fragments;
	}

	/**
	 * Requests and notifies are keyed by sn and sender URL, responses by sn and receiver URL. This
	 * lets a response match its request as long as the response's receiver is the original
	 * requester.
	 */
	public String getId() {

		if (isRequest() || isNotify()) {
			return String.format("%d.%s", getHeader().getSn(), getFrom().getUrl());
		} else if (isResponse()) {
			return  String.format("%d.%s", getHeader().getSn(), getTo().getUrl());

		}
		return "0.000.000.000.000";
	}
	
	public long getCid() {
		return getHeader().getSid0();
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
		

	public int getCacheTime() {
		return cacheTime;
	}

	public void setCacheTime(int cacheTime) {
		this.cacheTime = cacheTime;
	}
}
