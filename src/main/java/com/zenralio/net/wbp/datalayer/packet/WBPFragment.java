/*
 * Holds one fragment with its own copy of the header, from which its fragment number is read.
 */
package com.zenralio.net.wbp.datalayer.packet;

public class WBPFragment extends WBPPacket0 {

	public WBPFragment(WBPHeader _header, byte[] _content) {
		super(new WBPHeader(_header), _content);
	}
	
	public int getFragmentNo(){
		return this.getHeader().getFragmentNo();
	}

}
