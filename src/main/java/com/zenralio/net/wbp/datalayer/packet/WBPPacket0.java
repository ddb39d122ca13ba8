/*
 * Holds the header and content shared by data-layer packets and answers type questions by
 * comparing the header's type byte. toDPacket serializes the header bytes followed by the content
 * into a transport DataPacket, copying sn0, sn, sid0 and window id across.
 */
package com.zenralio.net.wbp.datalayer.packet;

import com.zenralio.net.wbp.translayer.packet.DataPacket;

import java.nio.ByteBuffer;
import java.util.Arrays;

public abstract class WBPPacket0 {
	private WBPHeader header ;
	private byte[] content;
	
	/**
	 * Stores the given array reference as is and does not touch the header's content length,
	 * unlike setContent.
	 */
	public WBPPacket0(WBPHeader header, byte[] content){
		this.header = header;
		this.content = content;

	}
	
	public WBPHeader getHeader() {
		return header;
	}

	public void setHeader(WBPHeader header) {
		this.header = header;
	}
	
	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		// A null content sets the header length to 0. Otherwise the array is copied, so later
		// changes to the caller's array do not reach the packet.
		this.content = content == null ? null : Arrays.copyOf(content, content.length);
		if(this.content==null){
			getHeader().setContentLength(0);
		}else{
			getHeader().setContentLength( this.content.length);
		}
	}

	public int getContentLength() {
		return getHeader().getContentLength();
	}	
	
	public boolean isRequest(){
		if(getHeader().getType() == WBPHeader.REQUEST){
			return true;
		}
		return false;
	}

	public boolean isResponse(){
		if(getHeader().getType() == WBPHeader.RESPONSE){
			return true;
		}
		return false;
	}
	
	public boolean isNotify(){
		if(getHeader().getType() == WBPHeader.NOTIFY){
			return true;
		}
		return false;
	}
	
	public boolean isFeedback(){
		if(getHeader().getType() == WBPHeader.FEEDBACK){
			return true;
		}
		return false;
	}
	
	public boolean isAck(){
		if(getHeader().getType() == WBPHeader.ACK){
			return true;
		}
		return false;
	}
	
	public boolean isHi(){
		if(getHeader().getType() == WBPHeader.HI){
			return true;
		}
		return false;
	}
	
	public boolean isHello(){
		if(getHeader().getType() == WBPHeader.HELLO){
			return true;
		}
		return false;
	}
	
	public DataPacket toDPacket(){
		// The buffer size is the header length plus the header's content length. array() returns
		// the whole backing array, which is exactly that size.
		ByteBuffer buff = ByteBuffer.allocate(getHeader().getHeaderLength()+getContentLength());
		byte[] header = getHeader().toBytes();
		buff.put(header);
		if(getContent()!=null){
			buff.put(getContent());
		}
		buff.flip();
		DataPacket p = new DataPacket();
		p.setData(buff.array());
		p.setSn0(getHeader().getSn0());
		p.setSn(getHeader().getSn());
		p.setCid(getHeader().getSid0());
		p.setWindowId(getHeader().getWindowid());
		return p;
	}
}
