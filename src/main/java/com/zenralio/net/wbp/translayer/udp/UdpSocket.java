/*
 * Sends and receives UDP datagrams through one non-blocking DatagramChannel bound to a configured
 * port and polled by a Selector. init must succeed before write, read or setOption, which
 * otherwise raise noInit. uninit closes the channel and the selector and clears the flag so that
 * init can run again.
 */
package com.zenralio.net.wbp.translayer.udp;

import com.zenralio.net.wbp.exception.WBPError;
import com.zenralio.net.wbp.exception.WBPException;
import com.zenralio.net.wbp.log.Logger;
import com.zenralio.net.wbp.translayer.INetSocket;
import com.zenralio.net.wbp.translayer.address.IPAddress;
import com.zenralio.net.wbp.translayer.packet.DataPacket;
import com.zenralio.net.wbp.utils.ParamsUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketOption;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Properties;

/**
 * <p/>
 * 基于 UDP 协议的 socket. 使用 NIO 实现
 * </p>
 */
public class UdpSocket implements INetSocket {
	private Logger logger = Logger.getLogger(UdpSocket.class);
	private DatagramChannel channel;

	/**
	 * Set only at the end of a successful init and cleared by uninit.
	 */
	private boolean bInit = false;
	private Selector selector = null;

	@Override
	public void init(Properties inits) throws WBPException {
		try {
			// A repeated init returns at once and ignores the new properties.
			if (bInit) {
				return;
			}
			// BindPort is required: a missing or non-numeric value throws invalidParam, which is
			// rethrown unchanged.
			int port = ParamsUtils.getInt(inits, Params.BindPort.name());
			try {
				selector = Selector.open();
				channel = DatagramChannel.open();
			} catch (IOException e) {
				throw new WBPException(WBPError.socketChannelOpenFailed, e);
			}

			try {
				// InetSocketAddress(port) uses the wildcard address, so the socket listens on
				// every local interface.
				channel.socket().bind(new InetSocketAddress(port));

				// Each buffer size defaults to 65536 bytes when it is absent or cannot be parsed.
				int recvBufferSize = ParamsUtils.getInt(inits, Params.RecvBufferSize.name(), 1024 * 64);
				int sendBufferSize = ParamsUtils.getInt(inits, Params.SendBufferSize.name(), 1024 * 64);

				channel.socket().setReceiveBufferSize(recvBufferSize);
				channel.socket().setSendBufferSize(sendBufferSize);

				// The channel API requires non-blocking mode before register.
				channel.configureBlocking(false);
				// Every read reuses this 10240-byte direct buffer, and DatagramChannel.receive
				// drops any bytes past that size.
				channel.register(selector, SelectionKey.OP_READ, ByteBuffer.allocateDirect(10240));

				logger.i("init udp socket success.localport=%d", getLocalPort());
			} catch (IOException e) {
				throw new WBPException(WBPError.socketChannelBindFailed, e);
			}

			bInit = true;
		} catch (WBPException e) {
			throw e;
		} catch (Exception e) {
			throw new WBPException(WBPError.unkown, e);
		}
	}

	@Override
	public void uninit() {
		if (channel != null) {
			try {
				channel.close();
				selector.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			channel = null;
		}
		bInit = false;
	}

	@Override
	public int getLocalPort() {
		// Stays -1 when the channel is null or the lookup throws.
		int port = -1;
		try {
			port = channel.socket().getLocalPort();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return port;
	}

	@Override
	public <T> void setOption(SocketOption<T> name, T value) throws WBPException {
		try {
			if (!bInit) {
				throw new WBPException(WBPError.noInit);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int write(DataPacket packet) throws WBPException {
		try {
			if (!bInit) {
				throw new WBPException(WBPError.noInit);
			}

			ByteBuffer buff = ByteBuffer.wrap(packet.getData());

			int len = 0;
			int n = 0;
			// try sending up to 5 times until the whole buffer is written
			while (buff.hasRemaining() && n < 5) {
				// In non-blocking mode send either transmits the whole datagram or returns 0, so
				// len ends as 0 or the full length.
				len += channel.send(buff, new InetSocketAddress(packet.getTo().getAddress(), packet.getTo().getPort()));
				++n;
				if (len != buff.limit()) {
					Thread.sleep(1);
				}
			}

			// After five failed tries len is still 0, and that 0 is returned after a further 5 ms
			// pause.
			if (len != buff.limit()) {
				logger.d("packet send failed.");
				Thread.sleep(5);
			}
			return len;
		} catch (WBPException e) {
			throw e;
		} catch (Exception e) {
			throw new WBPException(WBPError.unkown, e);
		}
	}

	@Override
	public DataPacket read() throws WBPException {
		try {
			if (!bInit) {
				throw new WBPException(WBPError.noInit);
			}
			
			// Waits at most 10 ms, and null means nothing arrived in that time.
			if (selector.select(10) == 0) {
				return null;
			}

			DataPacket p = null;
			Iterator<SelectionKey> iter = selector.selectedKeys().iterator();

			while (iter.hasNext()) {

				SelectionKey key = iter.next();
				// The key must be removed from the selected set, or the next select would report
				// it again.
				iter.remove();

				if (key.isReadable()) {
					DatagramChannel sc = (DatagramChannel) key.channel();
					ByteBuffer buf = (ByteBuffer) key.attachment();

					// When no datagram is waiting, receive returns null and leaves the buffer
					// empty, so no packet is built.
					InetSocketAddress addr = (InetSocketAddress) sc.receive(buf);
					buf.flip();
					if (buf.hasRemaining()) {
						byte[] data = new byte[buf.limit()];
						buf.get(data);
						p = new DataPacket(DataPacket.DataType.Datagram);
						p.setFrom(new IPAddress(addr));
						p.setTo(new IPAddress(sc.socket().getLocalAddress().getHostAddress(), sc.socket().getLocalPort()));
						p.setData(data);
					}

					// Resets position and limit so the shared buffer is ready for the next
					// datagram.
					buf.clear();
				}
			}

			return p;
		} catch (WBPException e) {
			throw e;
		} catch (Exception e) {
			throw new WBPException(WBPError.unkown, e);
		}
	}

}
