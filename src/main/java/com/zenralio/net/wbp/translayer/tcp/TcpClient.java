/*
 * Non-blocking TCP client bound to one server. init stores the server address, opens and binds the
 * channel, and starts a connect without waiting for it. write and read call finishConnect each
 * time, so they refuse or return null until the handshake completes. read reopens and reconnects a
 * channel that was closed after end of stream or an I/O error, and these methods share bOpened,
 * bConnected and socketChannel as state.
 */
package com.zenralio.net.wbp.translayer.tcp;

import com.zenralio.net.wbp.exception.WBPError;
import com.zenralio.net.wbp.exception.WBPException;
import com.zenralio.net.wbp.log.Logger;
import com.zenralio.net.wbp.translayer.address.IPAddress;
import com.zenralio.net.wbp.translayer.packet.DataPacket;
import com.zenralio.net.wbp.utils.ParamsUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketOption;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Properties;

public class TcpClient extends TcpSocket {
	private Logger logger = Logger.getLogger(TcpClient.class);
	private SocketChannel socketChannel = null;
	/**
	 * Receive buffer reused by every read call, which caps one returned packet at 10240 bytes.
	 */
	private ByteBuffer buffer = ByteBuffer.allocate(10*1024);
	private String serverIP;
	private int serverPort;
	private boolean bOpened = false;
	private boolean bConnected = false;
	
	public TcpClient() {
	}

	@Override
	public void init(Properties params) throws WBPException {
		try {
			// A second init on an initialised client returns at once and keeps the existing
			// channel and settings.
			if (this.isbInit())
				return;
			// Must run first: it sets bindPort and the buffer sizes that openSocketChannel uses,
			// and serverIP and serverPort must be set before that call connects.
			super.init(params);
			this.serverIP = ParamsUtils.getString(params, Params.ServerIP.name());
			this.serverPort = ParamsUtils.getInt(params, Params.ServerPort.name());
			this.openSocketChannel();
			this.setbInit(true);
			logger.i("init tcp client success."
					+ "localport=%d, sendBufferSize=%d, recvBufferSize=%d, serverIP=%s, serverPort=%d",
					this.getLocalPort(), sendBufferSize, recvBufferSize, serverIP, serverPort);
		} catch (WBPException e) {
			throw e;
		} catch (Exception e) {
			throw new WBPException(WBPError.unkown);
		}
	}

	@Override
	public void uninit() {
		// Clears bOpened and the connected state, so a later init opens a fresh channel.
		this.closeSocketChannel();
		// Also closes a channel that openSocketChannel created but could not bind or size; bOpened
		// stayed false in that case, so closeSocketChannel skipped it.
		if (socketChannel != null) {
			try {
				socketChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socketChannel = null;
		}
		this.setbInit(false);
	}
	
	@Override
	public int getLocalPort() {
		int port = -1;
		try {
			// Yields -1 when no channel exists, for example after uninit, because the failed
			// access is caught here.
			port = socketChannel.socket().getLocalPort();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return port;
	}

	public void openSocketChannel() throws WBPException {
		if (bOpened)
			return;
		try {
			if (socketChannel == null)
				socketChannel = SocketChannel.open();
			socketChannel.socket().bind(new InetSocketAddress(bindPort));
			socketChannel.socket().setReceiveBufferSize(recvBufferSize);
			socketChannel.socket().setSendBufferSize(sendBufferSize);
		} catch (IOException e) {
			throw new WBPException(WBPError.socketChannelOpenFailed, e);
		}
		this.bOpened = true;
		
		try {
			socketChannel.configureBlocking(false);
		} catch (IOException e) {
			throw new WBPException(WBPError.socketChannelConfigFailed, e);
		}
		try {
			// In non-blocking mode connect usually returns before the handshake ends;
			// finishConnect in write and read completes it or reports the failure.
			socketChannel.connect(new InetSocketAddress(serverIP, serverPort));
		} catch (IOException e) {
			// no problem, process in finish connect
		}
	}

	public void closeSocketChannel() {
		if (!bOpened)
			return;
		this.bOpened = false;
		if (socketChannel != null) {
			if (this.isConnected())
				this.setConnected(false);
			try {
				socketChannel.close();
			} catch (IOException e) {
			}
			socketChannel = null;
		}
	}

	public boolean isOpen() {
		return bOpened;
	}
	public void setConnected(boolean connected) {
		if (bConnected != connected)
			System.out.println((connected?"connected:":"disconnected:") + String.format("%s:%d", serverIP, serverPort));
		bConnected = connected;
	}
	public boolean isConnected() {
		return bConnected;
	}

	@Override
	public <T> void setOption(SocketOption<T> name, T value) throws WBPException {
		try {
			if (!this.isbInit())
				throw new WBPException(WBPError.noInit);
			socketChannel.setOption(name, value);
		} catch (Exception e) {
			
		}
	}
	
	@Override
	public int write(DataPacket packet) throws WBPException{
		try {
			if (!this.isbInit())
				throw new WBPException(WBPError.noInit);
			try {
				// finishConnect returns false while the handshake is pending, so a write made
				// before the connection completes fails with socketChannelConnecting instead of
				// blocking.
				if (!socketChannel.finishConnect())
					throw new WBPException(WBPError.socketChannelConnecting);
			} catch (IOException e1) {
				throw new WBPException(WBPError.socketChannelConnecting, e1);
			}
			ByteBuffer buffer = ByteBuffer.wrap(packet.getData());
			int len = 0, n=0;
			// Allows up to five write attempts, pausing 1 ms after each partial one. For example,
			// 10 bytes sent as 6 and then 4 bring len to 10, equal to the limit, so the loop stops
			// after two tries. A short final count is returned as it is.
			while (buffer.hasRemaining() && n < 5) {
				try {
					len += socketChannel.write(buffer);
				} catch (IOException e) {
				}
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

			// check open
			try {
				// A channel closed after end of stream or an error is reopened here, which binds
				// bindPort again and starts a new connect.
				if (!this.isOpen())
					this.openSocketChannel();
				if (!socketChannel.finishConnect()) {
					throw new WBPException(WBPError.socketChannelConnecting);
				}
				this.setConnected(true);
			} catch (IOException e1) {
				// A failed connect closes the channel so the next call reopens it; a pending
				// connect is caught below, and both cases return null so callers poll again
				// instead of getting an exception.
				this.closeSocketChannel();
				return null;
			} catch (WBPException e) {
				return null;
			}
			DataPacket p = null;
			buffer.clear();
			int readbytes = 0;
			try {
				readbytes = socketChannel.read(buffer);
			} catch (IOException e) {
				this.closeSocketChannel();
			}
			if (readbytes > 0) {
				InetSocketAddress addr = (InetSocketAddress)socketChannel.getRemoteAddress();
				buffer.flip();
				if (buffer.hasRemaining()) {
					byte[] data = new byte[buffer.limit()];
					buffer.get(data);
					p = new DataPacket(DataPacket.DataType.DataStream);
					p.setFrom(new IPAddress(addr.getAddress().getHostAddress(), addr.getPort()));
					p.setTo(new IPAddress(socketChannel.socket().getLocalAddress().getHostAddress(), socketChannel.socket().getLocalPort()));
					p.setData(data);
				}
			}
			if (readbytes < 0) {
				// End of stream closes the channel, and the next read reopens it through
				// openSocketChannel.
				this.closeSocketChannel();
			}
			return p;
		} catch (WBPException e) {
			throw e;
		} catch (Exception e){
			throw new WBPException(WBPError.unkown, e);
		}
	}

}
