/*
 * Non-blocking TCP server that accepts clients and exchanges DataPackets with them through one
 * Selector. init binds the listening channel and registers it for accepts. Each read call waits up
 * to 10 ms, adds newly accepted clients to the clients map under "host:port" keys, and returns
 * data from at most one readable client. write finds the target channel in that map by the
 * packet's destination URL, and every access to the map holds its lock.
 */
package com.zenralio.net.wbp.translayer.tcp;

import com.zenralio.net.wbp.exception.WBPError;
import com.zenralio.net.wbp.exception.WBPException;
import com.zenralio.net.wbp.log.Logger;
import com.zenralio.net.wbp.translayer.address.IPAddress;
import com.zenralio.net.wbp.translayer.packet.DataPacket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketOption;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class TcpServer extends TcpSocket {
	private Logger logger = Logger.getLogger(TcpServer.class);
	private Selector selector = null;
	private ServerSocketChannel ssc = null;
	/**
	 * Keys are the "host:port" text of each client's remote address; entries are added on accept
	 * and removed in closeSocketChannel.
	 */
	private Map<String, SocketChannel> clients;
	public TcpServer() {
	}

	@Override
	public void init(Properties params) throws WBPException {
		try {
			super.init(params);

			// open selector
			try {
				// Order matters here: the selector must exist before the server channel registers
				// with it, and the channel must be non-blocking before it can register.
				selector = Selector.open();
			} catch (IOException e) {
				throw new WBPException(WBPError.selectorOpenFailed, e);
			}

			// open server socket channel
			try {
				ssc = ServerSocketChannel.open();
			} catch (IOException e) {
				throw new WBPException(WBPError.socketChannelOpenFailed, e);
			}

			// bind port for socket
			try {
				ssc.socket().bind(new InetSocketAddress(bindPort));
			} catch (IOException e) {
				throw new WBPException(WBPError.socketChannelBindFailed, e);
			}
			
			// set nio
			try {
				ssc.configureBlocking(false);
			} catch (IOException e) {
				throw new WBPException(WBPError.socketChannelConfigFailed, e);
			}
			
			// register selector
			try {
				ssc.register(selector, SelectionKey.OP_ACCEPT);
			} catch (ClosedChannelException e) {
				throw new WBPException(WBPError.socketChannelRegisterFailed, e);
			}
			
			// setbInit(true) runs only after every step above succeeds; if any step fails, the
			// server stays uninitialised and read and write throw noInit.
			clients = new HashMap<String, SocketChannel>();
			this.setbInit(true);
			logger.i("init tcp client success."
					+ "localport=%d, sendBufferSize=%d, recvBufferSize=%d", this.getLocalPort(), sendBufferSize, recvBufferSize);
		} catch (WBPException e) {
			throw e;
		} catch (Exception e) {
			throw new WBPException(WBPError.unkown);
		}
	}

	@Override
	public void uninit() {
		if (ssc != null) {
			try {
				ssc.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			ssc = null;
		}
		
		if (selector != null){
			try {
				selector.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			selector = null;
		}
		this.setbInit(false);
	}

	@Override
	public int getLocalPort() {
		int port = -1;
		try {
			port = ssc.socket().getLocalPort();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return port;
	}

	@Override
	public <T> void setOption(SocketOption<T> name, T value) throws WBPException {
		try {
			if (!this.isbInit())
				throw new WBPException(WBPError.noInit);
			ssc.setOption(name, value);
		} catch (Exception e) {
			
		}
	}
	
	@Override
	public int write(DataPacket packet) throws WBPException{
		try {
			if (!this.isbInit())
				throw new WBPException(WBPError.noInit);
			SocketChannel sc = null;
			synchronized (clients) {
				// This finds a channel only when getUrl on the destination returns the same
				// "host:port" text that read stored when the client was accepted.
				sc = clients.get(packet.getTo().getUrl());
			}
			if (sc == null)
				throw new WBPException(WBPError.notFoundSocketChannel);
			ByteBuffer buffer = ByteBuffer.wrap(packet.getData());
			int len = 0, n =0;
			// Same bounded loop as the client uses: five tries with a 1 ms pause after a partial
			// write, returning the byte count reached; here an IOException from write ends the
			// call as an unkown WBPException.
			while (buffer.hasRemaining() && n < 5) {
				len += sc.write(buffer);
				n++;
				if (len != buffer.limit())
					Thread.sleep(1);
			}
			if (len != buffer.limit()) {
				System.out.println("send failed!");
			}
			return len;
		} catch (WBPException e) {
			throw e;
		} catch (Exception e){
			throw new WBPException(WBPError.unkown);
		}
	}

	@Override
	public DataPacket read() throws WBPException{
		try {
			if (!this.isbInit())
				throw new WBPException(WBPError.noInit);


			// time-out for 10 ms
			if (0 == selector.select(10))
				return null;
			
			DataPacket p = null;
	        // Each key is removed from the selected set as it is handled; otherwise the selector
	        // would report it again on the next select.
	        Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
			while (iter.hasNext()) {
				SelectionKey key = iter.next();
				iter.remove();
	            if(key.isAcceptable()) {
	                ServerSocketChannel ssChannel = (ServerSocketChannel)key.channel();
	                SocketChannel sc = ssChannel.accept();
                    sc.configureBlocking(false);
                    // Each client gets its own 10240-byte direct buffer as the key attachment, so
                    // data from different clients never shares a buffer.
                    sc.register(key.selector(), SelectionKey.OP_READ, ByteBuffer.allocateDirect( 10240 ));
                    synchronized (clients) {
						InetSocketAddress addr = (InetSocketAddress)sc.getRemoteAddress();
						// This key format must match what write looks up and what
						// closeSocketChannel removes: a client on port 53211 is stored under its
						// host text followed by ":53211".
						clients.put(String.format("%s:%d", addr.getAddress().getHostAddress(), addr.getPort()), sc);
					}
                    System.out.println("come in:" + sc.getRemoteAddress().toString());
                }
	            // Once one client's data is in p, the others are left unread for the next select,
	            // which reports them again.
	            if(key.isReadable() && p == null) {
	                SocketChannel sc = (SocketChannel) key.channel();
					InetSocketAddress addr = (InetSocketAddress)sc.getRemoteAddress();
	                ByteBuffer buf = (ByteBuffer) key.attachment();
	                long bytesRead = 0;
	                try {
	                	// An I/O error closes and unregisters the client; bytesRead stays 0, so no
	                	// packet is built from it.
	                	bytesRead = sc.read(buf);
					} catch (IOException e) {
						this.closeSocketChannel(sc);
					}
	                if(bytesRead > 0) {
						buf.flip();
						if (buf.hasRemaining()) {
							byte[] data = new byte[buf.limit()];
							buf.get(data);
							p = new DataPacket(DataPacket.DataType.DataStream);
							p.setFrom(new IPAddress(addr.getAddress().getHostAddress(), addr.getPort()));
							p.setTo(new IPAddress(sc.socket().getLocalAddress().getHostAddress(), sc.socket().getLocalPort()));
							p.setData(data);
						}
	                    buf.clear();
	                }

	                if(bytesRead < 0) {
	                    // End of stream means the client closed; its channel is removed from the
	                    // map and closed, which also cancels its selection key.
	                    this.closeSocketChannel(sc);
	                }
	            }
	        }
			return p;
		} catch (WBPException e) {
			throw e;
		} catch (Exception e){
			throw new WBPException(WBPError.unkown);
		}
	}
	/**
	 * The map key is built from the remote address before closing, because getRemoteAddress only
	 * works while the channel is still open.
	 */
	public void closeSocketChannel(SocketChannel sc) {
		try {
			System.out.println("go out:" + sc.getRemoteAddress().toString());
			InetSocketAddress addr = (InetSocketAddress)sc.getRemoteAddress();
			synchronized (clients) {
				clients.remove(String.format("%s:%d", addr.getAddress().getHostAddress(), addr.getPort()));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			sc.close();
		} catch (IOException e) {
		}
	}
}
